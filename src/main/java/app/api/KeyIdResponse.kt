/*
 * keyId arrives as a String here, unlike the Int keyId in LockKeyResponse and
 * KeyListResponse.KeyItem.
 */
package app.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** Generic keyId response. */
class KeyIdResponse : BaseResponse() {
    @Expose
    @SerializedName("keyId")
    @JvmField
    var keyId: String? = null

    fun getKeyId(): String? {
        return keyId
    }
}
