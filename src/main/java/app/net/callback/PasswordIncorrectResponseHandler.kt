/*
 * Delivers login bodies and error replies in the usual way, but replaces any token error with a
 * fixed incorrect-password SdkException.
 */
package app.net.callback

import app.api.LoginResponse
import app.error.SdkException
import app.net.callback.base.ForceLogoutCallback
import app.network.callback.ResponseCallback
import retrofit2.Response

internal class PasswordIncorrectResponseHandler(callback: ResponseCallback<LoginResponse>) : ForceLogoutCallback<LoginResponse>(callback) {

    override fun onErrorMessage(code: Int, errorMessage: String) {
        reportErrorMessage(code, errorMessage)
    }

    override fun onSuccessBody(response: Response<LoginResponse>) {
        response.body()?.let { postToMainThread(it) }
    }

    override fun onTokenError(errorMessage: String) {
        // The incoming errorMessage is discarded, so callers always see code 999 with the same
        // re-enter prompt, whatever the server said.
        dispatchError(SdkException(999, "Password is incorrect. Please re-enter the correct password.", null))
    }
}
