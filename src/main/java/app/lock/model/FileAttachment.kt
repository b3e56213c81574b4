package app.lock.model

import android.net.Uri
import java.io.Serializable

/**
 * Unlike the Gson models here, no field carries a serialized name.
 */
class FileAttachment : Serializable {
    var title: String? = null
    var name: String? = null
    var path: String? = null
    var uri: Uri? = null
}
