/*
 * Models one page of lock records. list holds the records, and pages carries the count the body
 * sends. Each LockRecord has the lock id, record type and success as Int, a password string, a
 * Long lockDate, and a fullName and avatar. LockRecord is inner but, unlike the item classes in
 * the other list responses, not Serializable.
 */
package app.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** Response for record list */
class LockRecordResponse : BaseResponse() {
    @Expose
    @SerializedName("list")
    @JvmField
    var list: List<LockRecord>? = null

    /**
     * Null when the key is absent, so a loop over pages must check for null before unboxing.
     */
    @Expose
    @SerializedName("pages")
    @JvmField
    var pages: Int? = null

    fun getList(): List<LockRecord>? {
        return list
    }

    fun getPages(): Int? {
        return pages
    }

    inner class LockRecord {
        @Expose
        @SerializedName("lockId")
        @JvmField
        var lockId: Int? = null

        @Expose
        @SerializedName("recordType")
        @JvmField
        var recordType: Int? = null

        /**
         * success is an Int, not a Boolean, so callers test it against numeric values. It is null
         * when the key is missing.
         */
        @Expose
        @SerializedName("success")
        @JvmField
        var success: Int? = null

        @Expose
        @SerializedName("password")
        @JvmField
        var password: String? = null

        /**
         * Nullable Long with no unit fixed by this class; it is passed on exactly as decoded.
         */
        @Expose
        @SerializedName("lockDate")
        @JvmField
        var lockDate: Long? = null

        @Expose
        @SerializedName("fullName")
        @JvmField
        var fullName: String? = null

        @Expose
        @SerializedName("avatar")
        @JvmField
        var avatar: String? = null

        fun getAvatar(): String? {
            return avatar
        }

        fun getPassword(): String? {
            return password
        }

        fun getLockDate(): Long? {
            return lockDate
        }

        fun getLockId(): Int? {
            return lockId
        }

        fun getRecordType(): Int? {
            return recordType
        }

        fun getSuccess(): Int? {
            return success
        }

        fun getFullName(): String? {
            return fullName
        }
    }
}
