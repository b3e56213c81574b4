/*
 * Base for the callbacks in this package. It takes its Context from the current activity and
 * treats a token error as a forced logout, which clears stored credentials and restarts at the
 * splash screen.
 */
package app.net.callback.base

import app.api.BaseResponse
import app.network.callback.ResponseCallback
import app.util.AppUtils
import app.util.PrefsUtils
import co.sybera.app.App
import co.sybera.app.activity.SplashActivity

abstract class ForceLogoutCallback<RESPONSE : BaseResponse>(callback: ResponseCallback<in RESPONSE>?) :
    BaseApiCallback<RESPONSE>(App.getCurrentActivity()!!, callback) {


  override fun handleStatusError(code: Int, errorMessage: String) {
    when (code) {
      401 -> onTokenError(errorMessage)
    }
  }

  /**
   * The callback is not notified here; on the HTTP 401 path, onErrorMessage reports the error
   * after this runs.
   */
  override fun onTokenError(errorMessage: String) {
    AppUtils.instance.dismissProgress()
    PrefsUtils.putStringPref(App.getCurrentActivity(), "token", "")
    PrefsUtils.putStringPref(App.getCurrentActivity(), "old_token", "")
    PrefsUtils.putStringPref(App.getCurrentActivity(), "hub_id", "")
    PrefsUtils.putStringPref(App.getCurrentActivity(), "hub_token", "")
    PrefsUtils.putIntPref(App.getCurrentActivity(), "open_id", 0)
    PrefsUtils.putStringPref(App.getCurrentActivity(), "refresh_token", "")
    PrefsUtils.putBooleanPref(App.getCurrentActivity(), "force_logout", true)
    PrefsUtils.clearUserData(App.getCurrentActivity())
    SplashActivity.start(App.getCurrentActivity()!!)
  }
}
