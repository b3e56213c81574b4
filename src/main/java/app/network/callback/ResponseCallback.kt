/*
 * Receives a parsed reply on success or an SdkException on failure.
 */
package app.network.callback

import app.error.SdkException

interface ResponseCallback<in RESPONSE> {

    fun onSuccess(response: RESPONSE)

    fun onError(error: SdkException)
}
