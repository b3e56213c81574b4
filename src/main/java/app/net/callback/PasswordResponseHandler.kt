/*
 * Checks a generic successful reply for a password-related error message and raises it as a
 * passcode error. The status block's message wins over the top-level one. A message containing
 * "password", in lowercase form, is rewritten and dispatched as SdkException 999. Anything else is
 * posted through postToMainThread, and error replies go to reportErrorMessage.
 */
package app.net.callback

import app.api.BaseResponse
import app.error.SdkException
import app.net.callback.base.ForceLogoutCallback
import app.network.callback.ResponseCallback
import app.util.AppUtils
import java.util.Locale
import retrofit2.Response

internal class PasswordResponseHandler(callback: ResponseCallback<BaseResponse>) : ForceLogoutCallback<BaseResponse>(callback) {

    override fun onErrorMessage(code: Int, errorMessage: String) {
        reportErrorMessage(code, errorMessage)
    }

    override fun onSuccessBody(response: Response<BaseResponse>) {
        val response1 = response.body()
        var errMsg: String? = null
        try {
            val appResponse = response.body() as BaseResponse
            errMsg = appResponse.errMsg
            if (appResponse.status != null) {
                errMsg = appResponse.status!!.errMsg
            }
        }catch (error: Exception) {
            AppUtils.Logger.logThrowable(error)
        }

        val message = errMsg ?: ""
        if (message.toLowerCase(Locale.getDefault()).contains("password")){
            // "Invalid password" turns into "Invalid passcode" before it is dispatched.
            val errMsgConverted = message.replace("password", "passcode")
            dispatchError(SdkException(999, errMsgConverted, null))
        }else {
            response1?.let { postToMainThread(it) }
        }
    }
}
