/*
 * Gson-mapped model for one fingerprint entry: its number, label, validity window and a list read
 * from the server's unavaibleCode key. The fields are public through @JvmField, and the explicit
 * getters and setters reach the same fields for callers that use accessor methods.
 */
package app.lock.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class FingerprintData : Serializable {
    @Expose
    @SerializedName("fingerprintNumber")
    @JvmField
    var fingerprintNumber: String? = null

    @Expose
    @SerializedName("label")
    @JvmField
    var label: String? = null

    @Expose
    @SerializedName("startDate")
    @JvmField
    var startDate: Long? = null

    @Expose
    @SerializedName("endDate")
    @JvmField
    var endDate: Long? = null

    // The key is spelled this way by the server
    @Expose
    @SerializedName("unavaibleCode")
    @JvmField
    var unavaibleCode: ArrayList<NoopListener>? = null

    fun getFingerprintNumber(): String? {
        return fingerprintNumber
    }

    fun getLabel(): String? {
        return label
    }

    fun getStartDate(): Long? {
        return startDate
    }

    fun getEndDate(): Long? {
        return endDate
    }

    /**
     * Returns the stored list itself, so changes made through it change this object.
     */
    fun getUnavaibleCode(): ArrayList<NoopListener>? {
        return unavaibleCode
    }

    fun setFingerprintNumber(value: String?) {
        fingerprintNumber = value
    }

    fun setLabel(value: String?) {
        label = value
    }

    fun setStartDate(value: Long?) {
        startDate = value
    }

    fun setEndDate(value: Long?) {
        endDate = value
    }

    fun setUnavaibleCode(value: ArrayList<NoopListener>?) {
        unavaibleCode = value
    }
}
