/*
 * Turns the reply to a smartcard-deleting request into either a delivered body or an error. The
 * body's error message is read from its status block when one exists, or else from the top-level
 * field. A message containing "cardid", in any case, becomes SdkException 999. Otherwise the body
 * goes to postToMainThread, and error replies go to reportErrorMessage.
 */
package app.net.callback

import app.api.ConfirmResponse
import app.error.SdkException
import app.net.callback.base.ForceLogoutCallback
import app.network.callback.ResponseCallback
import app.util.AppUtils
import java.util.Locale
import retrofit2.Response

internal class DeleteSmartcardResponseHandler(callback: ResponseCallback<ConfirmResponse>) : ForceLogoutCallback<ConfirmResponse>(callback) {

    override fun onErrorMessage(code: Int, errorMessage: String) {
        reportErrorMessage(code, errorMessage)
    }

    override fun onSuccessBody(response: Response<ConfirmResponse>) {
        val response1 = response.body()
        var errMsg: String? = null
        try {
            // A null body makes this cast throw; the exception is only logged, message ends up
            // empty and response1 is null, so nothing is posted or dispatched.
            val confirmResponse = response.body() as ConfirmResponse
            errMsg = confirmResponse.errMsg
            if (confirmResponse.status != null) {
                errMsg = confirmResponse.status!!.errMsg
            }
        }catch (error: Exception) {
            AppUtils.Logger.logThrowable(error)
        }

        val message = errMsg ?: ""
        if (message.toLowerCase(Locale.ROOT).contains("cardid")){
            dispatchError(SdkException(999, message, null))
        }else {
            response1?.let { postToMainThread(it) }
        }
    }
}
