/*
 * Receives the outcome of a request whose EmptyResponse the hub does not need, and discards both
 * success and error without logging.
 */
package co.sybera.app.service

import app.network.callback.ResponseCallback
import app.error.SdkException
import app.api.EmptyResponse

class EmptyCallback: ResponseCallback<EmptyResponse> {
    override fun onSuccess(response: EmptyResponse) {
    }

    override fun onError(error: SdkException) {
    }
}
