/*
 * Gson-mapped user profile: a numeric id, full name, email, avatar, phone and gender. userId keeps
 * its normal Kotlin accessors, while the other five fields are @JvmField fields reached directly
 * or through the hand-written functions.
 */
package app.lock.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class UserProfile : Serializable {
    @Expose
    @SerializedName("userId")
    var userId: Int? = null

    @Expose
    @SerializedName("fullname")
    @JvmField
    var fullname: String? = null

    @Expose
    @SerializedName("email")
    @JvmField
    var email: String? = null

    @Expose
    @SerializedName("avatar")
    @JvmField
    var avatar: String? = null

    @Expose
    @SerializedName("phone")
    @JvmField
    var phone: String? = null

    @Expose
    @SerializedName("gender")
    @JvmField
    var gender: String? = null

    /**
     * Only fullname and avatar have getters; email, phone and gender are read through their public
     * fields.
     */
    fun getFullname(): String? {
        return fullname
    }

    fun getAvatar(): String? {
        return avatar
    }

    fun setFullname(value: String?) {
        fullname = value
    }

    fun setEmail(value: String?) {
        email = value
    }

    fun setPhone(value: String?) {
        phone = value
    }

    fun setAvatar(value: String?) {
        avatar = value
    }

    fun setGender(value: String?) {
        gender = value
    }
}
