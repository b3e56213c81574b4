/*
 * Links a Retrofit reply holding a FingerprintListResponse to its ResponseCallback through the
 * ForceLogoutCallback base. Failures pass their code and message unchanged to reportErrorMessage,
 * and a delivered body is forwarded without inspection.
 */
package app.net.callback

import app.api.FingerprintListResponse
import app.net.callback.base.ForceLogoutCallback
import app.network.callback.ResponseCallback
import retrofit2.Response

internal class FingerprintListResponseHandler(callback: ResponseCallback<FingerprintListResponse>) : ForceLogoutCallback<FingerprintListResponse>(callback) {

    override fun onErrorMessage(code: Int, errorMessage: String) {
        reportErrorMessage(code, errorMessage)
    }

    /**
     * Passes the fingerprint list to the main thread untouched; this method posts nothing when the
     * body is null.
     */
    override fun onSuccessBody(response: Response<FingerprintListResponse>) {
        response.body()?.let { postToMainThread(it) }
    }
}
