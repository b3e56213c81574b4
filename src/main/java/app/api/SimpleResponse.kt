package app.api

/** Response shape for endpoints that return only status fields. */
class SimpleResponse : BaseResponse()
