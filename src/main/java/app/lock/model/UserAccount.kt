/*
 * Gson-mapped user entry linked to a key id, with a username, email, phone, an avatar string and a
 * startDate and endDate pair. Every field is nullable and stays null when its key is missing.
 */
package app.lock.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class UserAccount : Serializable {
    @Expose
    @SerializedName("keyId")
    var keyId: Int? = null

    @Expose
    @SerializedName("username")
    var username: String? = null

    @Expose
    @SerializedName("email")
    var email: String? = null

    @Expose
    @SerializedName("phone")
    var phone: String? = null

    @Expose
    @SerializedName("avatar")
    var avatar: String? = null

    @Expose
    @SerializedName("startDate")
    var startDate: Long? = null

    @Expose
    @SerializedName("endDate")
    var endDate: Long? = null
}
