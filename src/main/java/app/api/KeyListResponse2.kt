/*
 * Gson model of the reply that lists the user's keys. Each keyList entry becomes a LockInfo
 * carrying lock ids, names and MAC, several key and password strings, a nested ProtocolInfo,
 * numeric and date values, sharing fields and a second keyList of KeyUser entries. Parsing fills
 * the public fields by their serialized names, and the getters only read them back. Only KeyUser
 * offers setters, and only for three display fields. Both nested types are inner classes, so each
 * instance also holds a reference to the response that contains it.
 */
package app.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The keys (doors) held by the user. keyList is null, not empty, when the JSON has no keyList key.
 */
class KeyListResponse2 : BaseResponse(), Serializable {
    @Expose
    @SerializedName("keyList")
    @JvmField
    var keyList: List<LockInfo>? = null

    fun getKeyList(): List<LockInfo>? {
        return keyList
    }

    /**
     * One key with its lock. keyList holds the lock's guests when the screens keep them with it.
     */
    inner class LockInfo : Serializable {
        /**
         * lockId and keyId are Ints, so a JSON value outside Int range or with a fraction fails
         * the whole parse.
         */
        @Expose
        @SerializedName("lockId")
        @JvmField
        var lockId: Int? = null

        @Expose
        @SerializedName("keyId")
        @JvmField
        var keyId: Int? = null

        @Expose
        @SerializedName("lockName")
        @JvmField
        var lockName: String? = null

        @Expose
        @SerializedName("lockAlias")
        @JvmField
        var lockAlias: String? = null

        @Expose
        @SerializedName("lockMac")
        @JvmField
        var lockMac: String? = null

        @Expose
        @SerializedName("lockKey")
        @JvmField
        var lockKey: String? = null

        @Expose
        @SerializedName("lockFlagPos")
        @JvmField
        var lockFlagPos: Int? = null

        @Expose
        @SerializedName("adminPwd")
        @JvmField
        var adminPwd: String? = null

        @Expose
        @SerializedName("noKeyPwd")
        @JvmField
        var noKeyPwd: String? = null

        @Expose
        @SerializedName("deletePwd")
        @JvmField
        var deletePwd: String? = null

        @Expose
        @SerializedName("aesKeyStr")
        @JvmField
        var aesKeyStr: String? = null

        /**
         * Expected as a nested JSON object; a plain string under lockVersion makes Gson stop with
         * a syntax error.
         */
        @Expose
        @SerializedName("lockVersion")
        @JvmField
        var lockVersion: ProtocolInfo? = null

        /**
         * keyStatus, userType and totalShared are Strings, so callers compare or parse them as
         * text; a JSON number under these keys is read into its text form.
         */
        @Expose
        @SerializedName("keyStatus")
        @JvmField
        var keyStatus: String? = null

        @Expose
        @SerializedName("electricQuantity")
        @JvmField
        var electricQuantity: Int? = null

        /**
         * Long rather than Int, so values beyond Int range still parse.
         */
        @Expose
        @SerializedName("timezoneRawOffset")
        @JvmField
        var timezoneRawOffset: Long? = null

        @Expose
        @SerializedName("modelNum")
        @JvmField
        var modelNum: String? = null

        @Expose
        @SerializedName("startDate")
        @JvmField
        var startDate: Long? = null

        @Expose
        @SerializedName("endDate")
        @JvmField
        var endDate: Long? = null

        @Expose
        @SerializedName("userType")
        @JvmField
        var userType: String? = null

        @Expose
        @SerializedName("totalShared")
        @JvmField
        var totalShared: String? = null

        @Expose
        @SerializedName("lockAddress")
        @JvmField
        var lockAddress: String? = null

        @Expose
        @SerializedName("lockCityName")
        @JvmField
        var lockCityName: String? = null

        @Expose
        @SerializedName("avatar")
        @JvmField
        var avatar: String? = null

        /**
         * Same JSON key name as the top-level list, but one level down and typed as KeyUser, so
         * guest entries never turn into LockInfo objects.
         */
        @Expose
        @SerializedName("keyList")
        @JvmField
        var keyList: List<KeyUser>? = null

        /**
         * The getters return the fields as they are, with no defaults, so a null reaches callers
         * unchanged.
         */
        fun getLockId(): Int? {
            return lockId
        }

        fun getKeyId(): Int? {
            return keyId
        }

        fun getLockName(): String? {
            return lockName
        }

        fun getLockAlias(): String? {
            return lockAlias
        }

        fun getLockMac(): String? {
            return lockMac
        }

        fun getLockKey(): String? {
            return lockKey
        }

        fun getLockFlagPos(): Int? {
            return lockFlagPos
        }

        fun getAdminPwd(): String? {
            return adminPwd
        }

        fun getNoKeyPwd(): String? {
            return noKeyPwd
        }

        fun getDeletePwd(): String? {
            return deletePwd
        }

        fun getAesKeyStr(): String? {
            return aesKeyStr
        }

        fun getLockVersion(): ProtocolInfo? {
            return lockVersion
        }

        fun getKeyStatus(): String? {
            return keyStatus
        }

        fun getElectricQuantity(): Int? {
            return electricQuantity
        }

        fun getTimezoneRawOffset(): Long? {
            return timezoneRawOffset
        }

        fun getModelNum(): String? {
            return modelNum
        }

        fun getStartDate(): Long? {
            return startDate
        }

        fun getEndDate(): Long? {
            return endDate
        }

        fun getUserType(): String? {
            return userType
        }

        fun getTotalShared(): String? {
            return totalShared
        }

        fun getLockAddress(): String? {
            return lockAddress
        }

        fun getLockCityName(): String? {
            return lockCityName
        }

        fun getAvatar(): String? {
            return avatar
        }

        fun getKeyList(): List<KeyUser>? {
            return keyList
        }
    }

    /**
     * One guest of a key. username is the display name and user the login name or phone.
     */
    inner class KeyUser : Serializable {
        @Expose
        @SerializedName("keyId")
        @JvmField
        var keyId: Int? = null

        /**
         * openid is an Int, while username and user are Strings that also take a JSON number as
         * its text.
         */
        @Expose
        @SerializedName("openid")
        @JvmField
        var openid: Int? = null

        @Expose
        @SerializedName("username")
        @JvmField
        var username: String? = null

        @Expose
        @SerializedName("user")
        @JvmField
        var user: String? = null

        @Expose
        @SerializedName("avatar")
        @JvmField
        var avatar: String? = null

        @Expose
        @SerializedName("startDate")
        @JvmField
        var startDate: Long? = null

        @Expose
        @SerializedName("endDate")
        @JvmField
        var endDate: Long? = null

        fun getKeyId(): Int? {
            return keyId
        }

        fun getOpenid(): Int? {
            return openid
        }

        fun getUsername(): String? {
            return username
        }

        fun getUser(): String? {
            return user
        }

        fun getAvatar(): String? {
            return avatar
        }

        fun getStartDate(): Long? {
            return startDate
        }

        fun getEndDate(): Long? {
            return endDate
        }

        /**
         * Only username, user and avatar have setters; the other fields change only through
         * parsing or direct writes to the public fields.
         */
        fun setUsername(value: String?) {
            username = value
        }

        fun setUser(value: String?) {
            user = value
        }

        fun setAvatar(value: String?) {
            avatar = value
        }
    }
}
