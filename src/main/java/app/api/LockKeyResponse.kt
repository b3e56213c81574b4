/*
 * Holds two numeric ids, keyId and lockId, each null when the body omits it; getters only, no
 * setters.
 */
package app.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LockKeyResponse : BaseResponse() {
    @Expose
    @SerializedName("keyId")
    @JvmField
    var keyId: Int? = null

    @Expose
    @SerializedName("lockId")
    @JvmField
    var lockId: Int? = null

    fun getKeyId(): Int? {
        return keyId
    }

    fun getLockId(): Int? {
        return lockId
    }
}
