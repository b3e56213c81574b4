/*
 * Base of the response classes: Gson fills description, errCode, errMsg and a nested status object
 * from the body. The second constructor checks a raw string with InputValidator instead. When the
 * string is not JSON, it fills the error fields itself with code 1000 and the error_json text.
 * When the string is JSON, all fields stay null, because nothing is parsed here and the caller
 * still has to deserialize it.
 */
package app.api

import android.content.Context
import app.util.InputValidator
import co.sybera.app.R
import com.google.gson.annotations.SerializedName

open class BaseResponse {
    @SerializedName("description")
    @JvmField
    var description: String? = null

    @SerializedName("errCode")
    @JvmField
    var errCode: Int? = null

    @SerializedName("errMsg")
    @JvmField
    var errMsg: String? = null

    @SerializedName("status")
    @JvmField
    var status: Status? = null

    constructor()

    /**
     * Reads the error_json string three times, once each for errMsg, description and
     * status.errMsg, so all three hold the same text.
     */
    constructor(context: Context, response: String) : this() {
        if (!InputValidator.instance.isJson(response)) {
            errCode = 1000
            errMsg = context.getString(R.string.error_json)
            description = context.getString(R.string.error_json)

            val status = Status()
            this.status = status
            // The same code is stored twice: errCode as the Int 1000, and status.errCode as the
            // String "1000", because Status keeps its code as text.
            status.setErrCode(1000.toString())
            status.setErrMsg(context.getString(R.string.error_json))
        }
    }

    fun getDescription(): String? {
        return description
    }

    fun getErrCode(): Int? {
        return errCode
    }

    fun getErrMsg(): String? {
        return errMsg
    }

    fun getStatus(): Status? {
        return status
    }

    /**
     * Inner class, so each Status keeps a reference to the BaseResponse instance that created it.
     */
    inner class Status {
        @SerializedName("errCode")
        @JvmField
        var errCode: String? = null

        @SerializedName("errMsg")
        @JvmField
        var errMsg: String? = null

        fun getErrCode(): String? {
            return errCode
        }

        fun getErrMsg(): String? {
            return errMsg
        }

        fun setErrCode(value: String?) {
            errCode = value
        }

        fun setErrMsg(value: String?) {
            errMsg = value
        }
    }
}
