package app.api

/** No extra fields; status only. */
class ConfirmResponse : BaseResponse()
