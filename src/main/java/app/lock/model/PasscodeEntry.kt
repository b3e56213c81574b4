package app.lock.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Element type of PasscodeInfo.unavaibleCode, so each entry is parsed from that list.
 */
class PasscodeEntry : Serializable {
    @Expose
    @SerializedName("keyboardPwdId")
    var keyboardPwdId: Int? = null

    @Expose
    @SerializedName("lockId")
    var lockId: Int? = null

    @Expose
    @SerializedName("keyboardPwd")
    var keyboardPwd: String? = null

    /**
     * Null means the key was absent, which is not the same as false.
     */
    @Expose
    @SerializedName("isExpired")
    var isExpired: Boolean? = null

    @Expose
    @SerializedName("keyboardPwdType")
    var keyboardPwdType: Int? = null

    // Intentionally empty
    fun onPasscode(passcode: String?) {
    }
}
