/*
 * Handles the server's answer to a lock-record upload. On success it clears the cached
 * "lock_records" preference, so uploadLockRecords will not send the same records again. On failure
 * it only logs and keeps the cache for a later upload.
 */
package co.sybera.app.service

import android.util.Log
import co.sybera.app.App
import app.network.callback.ResponseCallback
import app.error.SdkException
import app.api.BaseResponse
import app.util.AppUtils
import app.util.PrefsUtils

class RecordUploadCallback: ResponseCallback<BaseResponse> {
    override fun onSuccess(response: BaseResponse) {
        PrefsUtils.putStringPref(App.sessionController.context, "lock_records", "")
        AppUtils.instance.logMessage(Log.ERROR, "UPLOAD OPERATE LOG");
        AppUtils.instance.logMessage(Log.ERROR, response.toString())
    }

    override fun onError(error: SdkException) {
        AppUtils.instance.logMessage(Log.ERROR, "failed uploading")
        AppUtils.instance.logMessage(Log.ERROR, error.toString())
    }
}
