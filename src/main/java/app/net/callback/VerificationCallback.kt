/*
 * Handles the reply to a verification-code request. A successful HTTP reply whose body status is
 * 422 fails with an SdkException carrying that status. Other bodies go to the shared status check
 * on the main thread. An HTTP 422 error is reported with the same invalid-code message.
 */
package app.net.callback

import app.api.BaseResponse
import app.error.SdkException
import app.net.callback.base.ForceLogoutCallback
import app.network.callback.ResponseCallback
import app.util.AppUtils
import retrofit2.Response

class VerificationCallback(callback: ResponseCallback<in BaseResponse>?) : ForceLogoutCallback<BaseResponse>(callback) {

  override fun onSuccessBody(response: Response<BaseResponse>) {
    val status = responseCode(response) ?: 0
    if (status == 422) {
      dispatchError(SdkException(status, "Invalid verification code", null))
      return
    }
    response.body()?.run {
      postToMainThread(this)
    }
  }

  // The nested status code, when present, replaces the top-level one; unparsable codes become 0.
  private fun <T : BaseResponse> responseCode(response: Response<T>): Int? {
    var code: Int? = 0
    try {
      val resp = response.body() as BaseResponse
      code = resp.errCode
      resp.status?.let {
        code = try {
          it.errCode!!.toInt()
        } catch (e: Exception) {
          0
        }
      }
    } catch (e: Exception) {
      AppUtils.instance.logThrowable(e)
    }
    return code
  }

  override fun onErrorMessage(code: Int, errorMessage: String) {
    // Only 422 gets the fixed text; other codes keep the server message, and reportErrorMessage
    // wraps both.
    var message = errorMessage
    if (code == 422) {
      message = "Invalid verification code"
    }
    reportErrorMessage(code, message)
  }
}
