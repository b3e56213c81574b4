/*
 * Only id carries @Expose and @SerializedName. alias, remark and enabled bind by field name under
 * plain Gson, and a Gson that requires @Expose skips them.
 */
package app.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

// Simple container for items that have id, alias and remark.
class ItemResponse : BaseResponse(), Serializable {
    @Expose
    @SerializedName("id")
    @JvmField
    var id: String? = null

    /**
     * alias, remark and enabled have setters, but id has only a getter, so id changes only through
     * the public field.
     */
    @JvmField
    var alias: String? = null

    @JvmField
    var remark: String? = null

    @JvmField
    var enabled: Boolean? = null

    fun getRemark(): String? {
        return remark
    }

    fun setRemark(value: String?) {
        remark = value
    }

    fun getEnabled(): Boolean? {
        return enabled
    }

    fun setEnabled(value: Boolean?) {
        enabled = value
    }

    fun getId(): String? {
        return id
    }

    fun getAlias(): String? {
        return alias
    }

    fun setAlias(value: String?) {
        alias = value
    }
}
