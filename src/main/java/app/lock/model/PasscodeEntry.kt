/*
 * Gson-mapped record of one keyboard passcode on a lock: its id, the lock id, the code itself, an
 * expiry flag and a numeric type.
 */
package app.lock.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class PasscodeEntry : Serializable {
    @Expose
    @SerializedName("keyboardPwdId")
    @JvmField
    var keyboardPwdId: Int? = null

    @Expose
    @SerializedName("lockId")
    @JvmField
    var lockId: Int? = null

    @Expose
    @SerializedName("keyboardPwd")
    var keyboardPwd: String? = null

    @Expose
    @SerializedName("isExpired")
    var isExpired: Boolean? = null

    @Expose
    @SerializedName("keyboardPwdType")
    @JvmField
    var keyboardPwdType: Int? = null

    // Intentionally empty
    fun onPasscode(passcode: String?) {
    }

    fun getKeyboardPwdId(): Int? {
        return keyboardPwdId
    }

    fun getLockId(): Int? {
        return lockId
    }

    fun getKeyboardPwdType(): Int? {
        return keyboardPwdType
    }
}
