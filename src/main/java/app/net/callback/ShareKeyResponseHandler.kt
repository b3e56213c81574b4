/*
 * Screens a key-sharing reply for error code 422 before delivering it. The code comes from the
 * body's top-level errCode, defaulting to 0, and is replaced by the status block's code, parsed to
 * Int, when a status block exists. A 422 becomes an SdkException saying that the user already
 * holds a shared key or that the email is taken. Other codes let the body go to postToMainThread,
 * and error replies go to reportErrorMessage.
 */
package app.net.callback

import app.api.BaseResponse
import app.api.KeyIdResponse
import app.error.SdkException
import app.net.callback.base.ForceLogoutCallback
import app.network.callback.ResponseCallback
import app.util.AppUtils
import retrofit2.Response

internal class ShareKeyResponseHandler(callback: ResponseCallback<KeyIdResponse>) : ForceLogoutCallback<KeyIdResponse>(callback) {

    override fun onErrorMessage(code: Int, errorMessage: String) {
        reportErrorMessage(code, errorMessage)
    }

    override fun onSuccessBody(response: Response<KeyIdResponse>) {
        val response1 = response.body()
        var errCode = 0
        try {
            val appResponse = response.body() as BaseResponse
            errCode = appResponse.errCode ?: 0
            // The code in the status block takes precedence; an unparsable one counts as 0
            if (appResponse.status != null) {
                val statusCode = appResponse.status!!.errCode
                errCode = try {
                    statusCode!!.toInt()
                } catch (error: Exception) {
                    0
                }
            }
        }catch (error: Exception) {
            AppUtils.Logger.logThrowable(error)
        }

        // A status code of "422" parses to 422 and triggers this branch; a status code of "abc"
        // gives 0, so the body is posted even if the top-level errCode was 422.
        if (errCode == 422){
            dispatchError(SdkException(errCode, "This user already have shared key or the email is already in use", null))
        }else {
            response1?.let { postToMainThread(it) }
        }
    }
}
