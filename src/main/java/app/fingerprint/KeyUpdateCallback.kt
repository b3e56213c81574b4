/*
 * Replaces the local key records with the key list from a key-list response, and tags each saved
 * key with the stored hub_token preference. A response whose list is null leaves the records as
 * they were, and both cases log the same debug line.
 */
package app.fingerprint

import app.network.callback.ResponseCallback
import app.lock.data.KeyRepository
import app.error.SdkException
import app.api.KeyListResponse2
import app.util.AppUtils
import app.util.PrefsUtils
import co.sybera.app.App

class KeyUpdateCallback : ResponseCallback<KeyListResponse2> {
    override fun onSuccess(response: KeyListResponse2) {
        var tokenId = PrefsUtils.getStringPref(App.getAppContext(), "hub_token")

        val keyList = response.keyList
        if (keyList != null) {

            // The marking runs before any save, so the new list is applied on top of a fully
            // marked set of records.
            KeyRepository.markAllKeysDeleted()

            for (key: KeyListResponse2.LockInfo in keyList) {
                KeyRepository.saveKeyFromResponse(key, tokenId)
            }
        }

        AppUtils.getInstance().logDebug("Update key database successfull")
    }

    override fun onError(error: SdkException) {
    }
}
