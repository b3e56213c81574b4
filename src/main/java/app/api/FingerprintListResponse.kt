/*
 * Models a list reply whose list key holds fingerprint entries. Each entry has a string id, an Int
 * lock id, a label, a fingerprint number and Long start and end dates. Gson fills the list, and
 * setList replaces it with whatever list the caller passes, null included. FingerprintItem is an
 * inner class, so every item keeps a reference to its enclosing response. Since both are
 * Serializable, serializing one item also writes that response and its whole list.
 */
package app.api

import app.lock.model.NoopListener
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class FingerprintListResponse : BaseResponse(), Serializable {
    @Expose
    @SerializedName("list")
    @JvmField
    var list: List<FingerprintItem>? = null

    fun getList(): List<FingerprintItem>? {
        return list
    }

    fun setList(value: List<FingerprintItem>?) {
        list = value
    }

    inner class FingerprintItem : Serializable {
        @Expose
        @SerializedName("fpId")
        @JvmField
        var fpId: String? = null

        /**
         * The lock id is an Int while fpId is a String, so code comparing the two ids must convert
         * one of them.
         */
        @Expose
        @SerializedName("lockId")
        @JvmField
        var lockId: Int? = null

        @Expose
        @SerializedName("label")
        @JvmField
        var label: String? = null

        @Expose
        @SerializedName("fingerprintNumber")
        @JvmField
        var fingerprintNumber: String? = null

        /**
         * Nullable Long; a Java caller unboxing getStartDate or getEndDate when the value is null
         * gets a NullPointerException.
         */
        @Expose
        @SerializedName("startDate")
        @JvmField
        var startDate: Long? = null

        @Expose
        @SerializedName("endDate")
        @JvmField
        var endDate: Long? = null

        /**
         * The annotation spells the key unavaibleCode; changing that string changes which JSON key
         * Gson reads. Gson builds the ArrayList of NoopListener from the array.
         */
        @Expose
        @SerializedName("unavaibleCode")
        @JvmField
        var unavaibleCode: ArrayList<NoopListener>? = null

        fun getEndDate(): Long? {
            return endDate
        }

        fun getFingerprintNumber(): String? {
            return fingerprintNumber
        }

        fun getFpId(): String? {
            return fpId
        }

        fun getLabel(): String? {
            return label
        }

        fun getLockId(): Int? {
            return lockId
        }

        fun getStartDate(): Long? {
            return startDate
        }

        fun getUnavaibleCode(): ArrayList<NoopListener>? {
            return unavaibleCode
        }

        fun setEndDate(value: Long?) {
            endDate = value
        }

        fun setFingerprintNumber(value: String?) {
            fingerprintNumber = value
        }

        fun setFpId(value: String?) {
            fpId = value
        }

        fun setLabel(value: String?) {
            label = value
        }

        fun setLockId(value: Int?) {
            lockId = value
        }

        fun setStartDate(value: Long?) {
            startDate = value
        }

        fun setUnavaibleCode(value: ArrayList<NoopListener>?) {
            unavaibleCode = value
        }
    }
}
