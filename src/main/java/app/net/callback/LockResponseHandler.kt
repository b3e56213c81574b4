/*
 * Checks a lock reply for error code 422 before delivering it. The code starts as the body's
 * top-level errCode, defaulting to 0, and is replaced by the status block's code when a status
 * block exists. A 422 becomes an SdkException saying the lock belongs to another user. Any other
 * code lets the body go to postToMainThread, while error replies go to reportErrorMessage.
 */
package app.net.callback

import app.api.BaseResponse
import app.api.SimpleResponse
import app.error.SdkException
import app.net.callback.base.ForceLogoutCallback
import app.network.callback.ResponseCallback
import app.util.AppUtils
import retrofit2.Response

internal class LockResponseHandler(callback: ResponseCallback<SimpleResponse>) : ForceLogoutCallback<SimpleResponse>(callback) {

    override fun onErrorMessage(code: Int, errorMessage: String) {
        reportErrorMessage(code, errorMessage)
    }

    override fun onSuccessBody(response: Response<SimpleResponse>) {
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

        // A top-level 422 with a status code of "200" yields 200, so the body is posted; a null
        // status code makes !! throw and also counts as 0.
        if (errCode == 422){
            dispatchError(SdkException(errCode, "You tried to access other's lock", null))
        }else {
            response1?.let { postToMainThread(it) }
        }
    }
}
