/*
 * Models a key list in which list holds KeyItem entries. Each entry has a numeric keyId and
 * openid, a username, a name, an avatar, and Long start and end dates. There are only getters, so
 * values come from Gson and are read as they arrived. KeyItem is inner and Serializable, so
 * serializing one item also writes its enclosing response.
 */
package app.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class KeyListResponse : BaseResponse(), Serializable {
    @Expose
    @SerializedName("list")
    @JvmField
    var list: List<KeyItem>? = null

    fun getList(): List<KeyItem>? {
        return list
    }

    inner class KeyItem : Serializable {
        @Expose
        @SerializedName("keyId")
        @JvmField
        var keyId: Int? = null

        @Expose
        @SerializedName("openid")
        @JvmField
        var openid: Int? = null

        @Expose
        @SerializedName("username")
        @JvmField
        var username: String? = null

        @Expose
        @SerializedName("name")
        @JvmField
        var name: String? = null

        @Expose
        @SerializedName("avatar")
        @JvmField
        var avatar: String? = null

        /**
         * Nullable Long; a Java caller that unboxes a missing startDate or endDate gets a
         * NullPointerException.
         */
        @Expose
        @SerializedName("startDate")
        @JvmField
        var startDate: Long? = null

        @Expose
        @SerializedName("endDate")
        @JvmField
        var endDate: Long? = null

        fun getAvatar(): String? {
            return avatar
        }

        fun getEndDate(): Long? {
            return endDate
        }

        fun getKeyId(): Int? {
            return keyId
        }

        fun getName(): String? {
            return name
        }

        fun getOpenid(): Int? {
            return openid
        }

        fun getStartDate(): Long? {
            return startDate
        }

        fun getUsername(): String? {
            return username
        }
    }
}
