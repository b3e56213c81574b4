/*
 * Rebuilds the local key store from the server's key list when a key-list request succeeds,
 * tagging each saved key with the stored hub token. Errors are ignored, so the store keeps its
 * previous contents.
 */
package co.sybera.app.service

import co.sybera.app.App
import app.network.callback.ResponseCallback
import app.error.SdkException
import app.api.KeyListResponse2
import app.lock.data.KeyRepository
import app.util.AppUtils
import app.util.PrefsUtils

class KeyUpdateCallback: ResponseCallback<KeyListResponse2> {
    override fun onSuccess(response: KeyListResponse2) {
        val hubToken = PrefsUtils.getStringPref(App.sessionController.context, PrefsUtils.HUB_TOKEN)
        val keyList = response.keyList
        if(keyList != null) {
            // Every key is marked deleted before the listed ones are saved, so a key the server no
            // longer returns is not just left as it was. A null list skips both steps and keeps
            // the store unchanged.
            KeyRepository.markAllKeysDeleted()
            for (keyItem in keyList) {
                KeyRepository.saveKeyFromResponse(keyItem, hubToken)
            }
        }
        AppUtils.instance.logDebug("Update key database success")
    }

    override fun onError(error: SdkException) {
    }
}
