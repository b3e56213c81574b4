/*
 * Models a token reply with uid, token and refresh_token plus the profile fields name, email,
 * phone, gender and avatar, using the same JSON keys as LoginResponse. It has getters only, so the
 * values come from Gson. It is Serializable, but Java serialization does not write the inherited
 * BaseResponse fields, because BaseResponse is not Serializable.
 */
package app.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class TokenResponse : BaseResponse(), Serializable {
    @Expose
    @SerializedName("uid")
    @JvmField
    var uid: Int? = null

    @Expose
    @SerializedName("token")
    @JvmField
    var token: String? = null

    @Expose
    @SerializedName("refresh_token")
    @JvmField
    var refreshToken: String? = null

    @Expose
    @SerializedName("name")
    @JvmField
    var name: String? = null

    @Expose
    @SerializedName("email")
    @JvmField
    var email: String? = null

    @Expose
    @SerializedName("phone")
    @JvmField
    var phone: String? = null

    @Expose
    @SerializedName("gender")
    @JvmField
    var gender: String? = null

    @Expose
    @SerializedName("avatar")
    @JvmField
    var avatar: String? = null

    fun getAvatar(): String? {
        return avatar
    }

    fun getEmail(): String? {
        return email
    }

    fun getGender(): String? {
        return gender
    }

    fun getName(): String? {
        return name
    }

    fun getPhone(): String? {
        return phone
    }

    fun getRefreshToken(): String? {
        return refreshToken
    }

    fun getToken(): String? {
        return token
    }

    fun getUid(): Int? {
        return uid
    }
}
