/*
 * Models the passcode list of a lock. Gson fills list with PasscodeItem entries, and setList lets
 * callers swap in another list. Each item carries its id and lock id, the current and new code as
 * strings, and a numeric version and type. It also has Long start, end and send dates, a list of
 * PasscodeEntry values, a label and a master flag. Items are inner Serializable objects, so
 * serializing one item also writes the enclosing response and its whole list.
 */
package app.api

import app.lock.model.PasscodeEntry
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class PasscodeListResponse : BaseResponse(), Serializable {
    @Expose
    @SerializedName("list")
    @JvmField
    var list: List<PasscodeItem>? = null

    fun getList(): List<PasscodeItem>? {
        return list
    }

    fun setList(value: List<PasscodeItem>?) {
        list = value
    }

    /**
     * Every field is nullable and stays null until Gson or a setter fills it. A Java caller
     * unboxing an Int, Long or Boolean getter on a null value gets a NullPointerException.
     */
    inner class PasscodeItem : Serializable {
        @Expose
        @SerializedName("keyboardPwdId")
        @JvmField
        var keyboardPwdId: Int? = null

        @Expose
        @SerializedName("lockId")
        @JvmField
        var lockId: Int? = null

        /**
         * Held as a String, so a code sent as a JSON string keeps its exact characters, leading
         * zeros included.
         */
        @Expose
        @SerializedName("keyboardPwd")
        @JvmField
        var keyboardPwd: String? = null

        /**
         * Separate key from keyboardPwd; setting one leaves the other unchanged.
         */
        @Expose
        @SerializedName("newKeyboardPwd")
        @JvmField
        var newKeyboardPwd: String? = null

        /**
         * Version and type are plain Int values, and this class attaches no meaning or range check
         * to them.
         */
        @Expose
        @SerializedName("keyboardPwdVersion")
        @JvmField
        var keyboardPwdVersion: Int? = null

        @Expose
        @SerializedName("keyboardPwdType")
        @JvmField
        var keyboardPwdType: Int? = null

        @Expose
        @SerializedName("startDate")
        @JvmField
        var startDate: Long? = null

        @Expose
        @SerializedName("endDate")
        @JvmField
        var endDate: Long? = null

        /**
         * sendDate is a third Long date, independent of startDate and endDate; nothing here orders
         * or compares them.
         */
        @Expose
        @SerializedName("sendDate")
        @JvmField
        var sendDate: Long? = null

        /**
         * The annotation spells the key unavaibleCode, as in FingerprintListResponse, and changing
         * that string changes which JSON key Gson reads. Gson builds the ArrayList of
         * PasscodeEntry from the array.
         */
        @Expose
        @SerializedName("unavaibleCode")
        @JvmField
        var unavaibleCode: ArrayList<PasscodeEntry>? = null

        @Expose
        @SerializedName("labelPasscode")
        @JvmField
        var labelPasscode: String? = null

        /**
         * Stays null when the key is absent, so null and false must be handled as separate cases.
         */
        @Expose
        @SerializedName("isMaster")
        @JvmField
        var isMaster: Boolean? = null

        fun getEndDate(): Long? {
            return endDate
        }

        fun getKeyboardPwd(): String? {
            return keyboardPwd
        }

        fun getKeyboardPwdId(): Int? {
            return keyboardPwdId
        }

        fun getKeyboardPwdType(): Int? {
            return keyboardPwdType
        }

        fun getKeyboardPwdVersion(): Int? {
            return keyboardPwdVersion
        }

        fun getLabelPasscode(): String? {
            return labelPasscode
        }

        fun getLockId(): Int? {
            return lockId
        }

        fun getNewKeyboardPwd(): String? {
            return newKeyboardPwd
        }

        fun getSendDate(): Long? {
            return sendDate
        }

        fun getStartDate(): Long? {
            return startDate
        }

        fun getUnavaibleCode(): ArrayList<PasscodeEntry>? {
            return unavaibleCode
        }

        fun getIsMaster(): Boolean? {
            return isMaster
        }

        fun setEndDate(value: Long?) {
            endDate = value
        }

        fun setKeyboardPwd(value: String?) {
            keyboardPwd = value
        }

        fun setKeyboardPwdId(value: Int?) {
            keyboardPwdId = value
        }

        fun setKeyboardPwdType(value: Int?) {
            keyboardPwdType = value
        }

        fun setKeyboardPwdVersion(value: Int?) {
            keyboardPwdVersion = value
        }

        fun setLockId(value: Int?) {
            lockId = value
        }

        fun setIsMaster(value: Boolean?) {
            isMaster = value
        }

        fun setNewKeyboardPwd(value: String?) {
            newKeyboardPwd = value
        }

        fun setSendDate(value: Long?) {
            sendDate = value
        }

        fun setStartDate(value: Long?) {
            startDate = value
        }

        fun setUnavaibleCode(value: ArrayList<PasscodeEntry>?) {
            unavaibleCode = value
        }
    }
}
