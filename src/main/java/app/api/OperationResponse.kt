package app.api

/** For endpoints that return only status. */
class OperationResponse : BaseResponse()
