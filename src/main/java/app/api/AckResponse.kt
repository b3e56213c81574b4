/*
 * A response with no fields of its own; only the inherited status and error fields apply.
 */
package app.api

class AckResponse : BaseResponse()
