/*
 * Holds the account fields that Gson fills from a response body, on top of the status and error
 * fields inherited from BaseResponse. The mapped fields use @SerializedName, so the JSON keys are
 * the snake_case names in the annotations, not the Kotlin names. @JvmField makes each field a
 * public Java field, and the get/set methods read and write those same fields, so both routes see
 * one value.
 */
package app.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Serializable lets an instance go through Java serialization, but BaseResponse is not
 * Serializable. Its description, errCode, errMsg and status are therefore not written, and they
 * come back null after the no-arg BaseResponse constructor runs.
 */
class AccountResponse : BaseResponse(), Serializable {
    @Expose
    @SerializedName("name")
    @JvmField
    var name: String? = null

    @Expose
    @SerializedName("email")
    @JvmField
    var email: String? = null

    @Expose
    @SerializedName("google_id")
    @JvmField
    var googleId: String? = null

    /**
     * Reads the separate key g_id, not google_id, so gId and googleId can differ or be null
     * independently.
     */
    @Expose
    @SerializedName("g_id")
    @JvmField
    var gId: String? = null

    @Expose
    @SerializedName("google_token")
    @JvmField
    var googleToken: String? = null

    @Expose
    @SerializedName("fb_id")
    @JvmField
    var fbId: String? = null

    @Expose
    @SerializedName("fb_token")
    @JvmField
    var fbToken: String? = null

    /**
     * Nullable Boolean: stays null when the key is absent, so callers must treat null apart from
     * false.
     */
    @Expose
    @SerializedName("is_registered")
    @JvmField
    var isRegistered: Boolean? = null

    @Expose
    @SerializedName("is_verified")
    @JvmField
    var isVerified: Boolean? = null

    @JvmField
    var sessionToken: String? = null

    fun getEmail(): String? {
        return email
    }

    fun getFbId(): String? {
        return fbId
    }

    fun getFbToken(): String? {
        return fbToken
    }

    fun getGId(): String? {
        return gId
    }

    fun getGoogleId(): String? {
        return googleId
    }

    fun getGoogleToken(): String? {
        return googleToken
    }

    fun getName(): String? {
        return name
    }

    fun getSessionToken(): String? {
        return sessionToken
    }

    fun getIsRegistered(): Boolean? {
        return isRegistered
    }

    fun getIsVerified(): Boolean? {
        return isVerified
    }

    fun setEmail(value: String?) {
        email = value
    }

    fun setFbId(value: String?) {
        fbId = value
    }

    fun setFbToken(value: String?) {
        fbToken = value
    }

    fun clearState(value: String?) {}

    fun setGoogleId(value: String?) {
        googleId = value
    }

    fun setGoogleToken(value: String?) {
        googleToken = value
    }

    fun setName(value: String?) {
        name = value
    }

    fun setSessionToken(value: String?) {
        sessionToken = value
    }

    fun setIsRegistered(value: Boolean?) {
        isRegistered = value
    }

    fun setIsVerified(value: Boolean?) {
        isVerified = value
    }
}
