/*
 * Delivers a key-list body to postToMainThread when it is not null, and hands error replies to
 * reportErrorMessage as they arrive.
 */
package app.net.callback

import app.api.KeyListResponse
import app.net.callback.base.ForceLogoutCallback
import app.network.callback.ResponseCallback
import retrofit2.Response

internal class KeyResponseHandler(callback: ResponseCallback<KeyListResponse>) : ForceLogoutCallback<KeyListResponse>(callback) {

    override fun onErrorMessage(code: Int, errorMessage: String) {
        reportErrorMessage(code, errorMessage)
    }

    override fun onSuccessBody(response: Response<KeyListResponse>) {
        response.body()?.let { postToMainThread(it) }
    }
}
