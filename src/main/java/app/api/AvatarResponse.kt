/*
 * Carries one avatar string read from the JSON key avatar, alongside the inherited status and
 * error fields.
 */
package app.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AvatarResponse : BaseResponse() {
    @Expose
    @SerializedName("avatar")
    @JvmField
    var avatar: String? = null

    fun getAvatar(): String? {
        return avatar
    }

    fun setAvatar(value: String?) {
        avatar = value
    }
}
