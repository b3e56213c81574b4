/*
 * hubs is typed List<Any>, so Gson turns JSON objects into maps and numbers into Double.
 */
package app.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class HubListResponse : BaseResponse() {
    @Expose
    @SerializedName("hubs")
    @JvmField
    var hubs: List<Any>? = null

    fun getHubs(): List<Any>? {
        return hubs
    }
}
