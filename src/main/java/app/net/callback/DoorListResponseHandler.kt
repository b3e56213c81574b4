/*
 * Connects a Retrofit reply carrying KeyListResponse2 to its ResponseCallback through
 * ForceLogoutCallback. onErrorMessage passes the code and message unchanged to reportErrorMessage,
 * and the body is forwarded as it is.
 */
package app.net.callback

import app.api.KeyListResponse2
import app.net.callback.base.ForceLogoutCallback
import app.network.callback.ResponseCallback
import retrofit2.Response

internal class DoorListResponseHandler(callback: ResponseCallback<KeyListResponse2>) : ForceLogoutCallback<KeyListResponse2>(callback) {

    override fun onErrorMessage(code: Int, errorMessage: String) {
        reportErrorMessage(code, errorMessage)
    }

    /**
     * Passes the body to the main thread untouched; this method posts nothing when the body is
     * null.
     */
    override fun onSuccessBody(response: Response<KeyListResponse2>) {
        response.body()?.let { postToMainThread(it) }
    }
}
