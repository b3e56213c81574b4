/*
 * Read-only pair of Int ids, userId and hubId, each null when the body omits its key; there are no
 * setters.
 */
package app.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class HubUserResponse : BaseResponse() {
    @Expose
    @SerializedName("userId")
    @JvmField
    var userId: Int? = null

    @Expose
    @SerializedName("hubId")
    @JvmField
    var hubId: Int? = null

    fun getHubId(): Int? {
        return hubId
    }

    fun getUserId(): Int? {
        return userId
    }
}
