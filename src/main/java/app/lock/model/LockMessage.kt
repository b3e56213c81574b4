/*
 * Gson-mapped message tied to a lock and a key. It carries a date, the lock alias, a numeric type,
 * the text and a sending flag.
 */
package app.lock.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class LockMessage : Serializable {
    @Expose
    @SerializedName("date")
    var date: Long? = null

    @Expose
    @SerializedName("lock_alias")
    var lockAlias: String? = null

    @Expose
    @SerializedName("key_id")
    var keyId: Int? = null

    @Expose
    @SerializedName("lock_id")
    var lockId: Int? = null

    /**
     * The Kotlin name messageType maps to the JSON key type, and sending below maps to isSending.
     */
    @Expose
    @SerializedName("type")
    var messageType: Int? = null

    @Expose
    @SerializedName("message")
    var message: String? = null

    @Expose
    @SerializedName("isSending")
    var sending: Boolean? = null

    /**
     * The two state values are 0 for pending and 1 for sent. They are not const, so Java callers
     * reach them through getters on the companion.
     */
    companion object {
        val STATE_PENDING = 0
        val STATE_SENT = 1
    }
}
