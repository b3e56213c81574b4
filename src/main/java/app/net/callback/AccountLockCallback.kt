/*
 * Handles the reply to an account-lock request. A successful HTTP reply whose body carries status
 * 422 fails at once with an SdkException. Any other body goes through postToMainThread to
 * BaseApiCallback's status check. HTTP and transport errors are passed to reportErrorMessage
 * unchanged.
 */
package app.net.callback

import app.api.BaseResponse
import app.api.EmptyResponse
import app.error.SdkException
import app.net.callback.base.ForceLogoutCallback
import app.network.callback.ResponseCallback
import app.util.AppUtils
import retrofit2.Response

class AccountLockCallback(callback: ResponseCallback<in EmptyResponse>?) : ForceLogoutCallback<EmptyResponse>(callback) {

  override fun onSuccessBody(response: Response<EmptyResponse>) {
    // A missing code counts as 0; for example, a nested status of "422" overrides the top-level
    // code and reaches the early return below.
    val status = responseCode(response) ?: 0
    if (status == 422) {
      dispatchError(SdkException(status, "You tried to access other's lock", null))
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
    reportErrorMessage(code, errorMessage)
  }
}
