/*
 * Handles the answer to the passcode list request on top of ForceLogoutCallback. Error codes and
 * messages are passed to reportErrorMessage as they are, and a present body is posted unchanged to
 * the main thread.
 */
package app.net.callback

import app.api.PasscodeListResponse
import app.net.callback.base.ForceLogoutCallback
import app.network.callback.ResponseCallback
import retrofit2.Response

internal class PasscodeListResponseHandler(callback: ResponseCallback<PasscodeListResponse>) : ForceLogoutCallback<PasscodeListResponse>(callback) {

    override fun onErrorMessage(code: Int, errorMessage: String) {
        reportErrorMessage(code, errorMessage)
    }

    /**
     * Passes the passcode list to the main thread untouched; this method posts nothing when the
     * body is null.
     */
    override fun onSuccessBody(response: Response<PasscodeListResponse>) {
        response.body()?.let { postToMainThread(it) }
    }
}
