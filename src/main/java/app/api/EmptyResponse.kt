package app.api

/** For endpoints whose answer carries nothing but the inherited status fields. */
class EmptyResponse : BaseResponse()
