package app.lock.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class UserProfile : Serializable {
    @Expose
    @SerializedName("userId")
    var userId: Int? = null

    /**
     * The JSON key is fullname in one word, not username as in UserAccount.
     */
    @Expose
    @SerializedName("fullname")
    var fullname: String? = null

    @Expose
    @SerializedName("email")
    var email: String? = null

    @Expose
    @SerializedName("avatar")
    var avatar: String? = null

    @Expose
    @SerializedName("phone")
    var phone: String? = null

    @Expose
    @SerializedName("gender")
    var gender: String? = null
}
