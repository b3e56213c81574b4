package app.lock.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * All fields are nullable; an absent key stays null, and nothing here orders startDate before
 * endDate.
 */
class FingerprintData : Serializable {
    @Expose
    @SerializedName("fingerprintNumber")
    var fingerprintNumber: String? = null

    @Expose
    @SerializedName("label")
    var label: String? = null

    @Expose
    @SerializedName("startDate")
    var startDate: Long? = null

    @Expose
    @SerializedName("endDate")
    var endDate: Long? = null

    // The key is spelled this way by the server
    @Expose
    @SerializedName("unavaibleCode")
    var unavaibleCode: ArrayList<NoopListener>? = null
}
