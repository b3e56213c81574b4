/*
 * Forwards a login body to the main thread for the shared status check. onTokenError is
 * overridden, so a 401 or a message mentioning a token reaches the caller as code 999 instead of
 * clearing stored credentials and reopening the splash screen.
 */
package app.net.callback

import app.api.LoginResponse
import app.error.SdkException
import app.net.callback.base.ForceLogoutCallback
import app.network.callback.ResponseCallback
import retrofit2.Response

class SocialLoginCallback(callback: ResponseCallback<in LoginResponse>?) : ForceLogoutCallback<LoginResponse>(callback) {

  override fun onSuccessBody(response: Response<LoginResponse>) {
    response.body()?.run {
      postToMainThread(this)
    }
  }

  override fun onTokenError(errorMessage: String) {
    dispatchError(SdkException(999, "Your social login token is invalid, please try again latter", null))
  }

  /** A 401 has already been reported as 999 by onTokenError. */
  override fun onErrorMessage(code: Int, errorMessage: String) {
    if (code != 401) reportErrorMessage(code, errorMessage)
  }
}
