/*
 * Serializable holder for four Int values read from groupId, protocolType, protocolVersion and
 * scene. Unlike the response classes, it does not extend BaseResponse, so it has no status or
 * error fields. Because its only superclass is Any, all four fields survive Java serialization.
 * Each getter returns null until Gson or the matching setter fills the field.
 */
package app.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ProtocolInfo : Serializable {
    @Expose
    @SerializedName("groupId")
    @JvmField
    var groupId: Int? = null

    @Expose
    @SerializedName("protocolType")
    @JvmField
    var protocolType: Int? = null

    @Expose
    @SerializedName("protocolVersion")
    @JvmField
    var protocolVersion: Int? = null

    @Expose
    @SerializedName("scene")
    @JvmField
    var scene: Int? = null

    fun getGroupId(): Int? {
        return groupId
    }

    fun getProtocolType(): Int? {
        return protocolType
    }

    fun getProtocolVersion(): Int? {
        return protocolVersion
    }

    fun getScene(): Int? {
        return scene
    }

    fun setGroupId(value: Int?) {
        groupId = value
    }

    fun setReserved(value: Int?) {}

    fun setProtocolType(value: Int?) {
        protocolType = value
    }

    fun setProtocolVersion(value: Int?) {
        protocolVersion = value
    }

    fun setScene(value: Int?) {
        scene = value
    }
}
