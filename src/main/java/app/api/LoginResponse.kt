/*
 * Models a login reply: uid, token and refresh_token, the profile fields name, email, phone,
 * gender and avatar, and the is_registered and is_verified flags. Every field is a public Java
 * field read through getters, and there are no setters. The first eight keys match TokenResponse,
 * which lacks only the two flags.
 */
package app.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Serializable, but the fields inherited from BaseResponse are not written, because BaseResponse
 * itself is not Serializable.
 */
class LoginResponse : BaseResponse(), Serializable {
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

    /**
     * Nullable flag: null when the key is missing, which is distinct from false.
     */
    @Expose
    @SerializedName("is_registered")
    @JvmField
    var isRegistered: Boolean? = null

    @Expose
    @SerializedName("is_verified")
    @JvmField
    var isVerified: Boolean? = null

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

    fun getIsRegistered(): Boolean? {
        return isRegistered
    }

    fun getIsVerified(): Boolean? {
        return isVerified
    }
}
