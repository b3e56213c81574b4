/*
 * Gson-mapped passcode with a code, a label and a validity window, plus a list of PasscodeEntry
 * objects read from the unavaibleCode key. Every field is nullable and stays null when its key is
 * absent.
 */
package app.lock.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class PasscodeInfo : Serializable {
    @Expose
    @SerializedName("code")
    var code: String? = null

    @Expose
    @SerializedName("startDate")
    var startDate: Long? = null

    @Expose
    @SerializedName("endDate")
    var endDate: Long? = null

    @Expose
    @SerializedName("labelPasscode")
    var labelPasscode: String? = null

    // The key is spelled this way by the server
    @Expose
    @SerializedName("unavaibleCode")
    var unavaibleCode: ArrayList<PasscodeEntry>? = null
}
