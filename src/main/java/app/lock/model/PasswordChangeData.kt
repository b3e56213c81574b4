/*
 * Gson-mapped form of a password change holding the old password, the new one and its
 * confirmation. The fields are nullable, and the class does no checking of its own.
 */
package app.lock.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class PasswordChangeData : Serializable {
    @Expose
    @SerializedName("oldPass")
    var oldPass: String? = null

    @Expose
    @SerializedName("newPass")
    var newPass: String? = null

    @Expose
    @SerializedName("confirmPass")
    var confirmPass: String? = null
}
