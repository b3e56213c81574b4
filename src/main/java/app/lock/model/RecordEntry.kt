/*
 * Serializable record with a name, title, enabled flag, code, description, timestamp and note.
 */
package app.lock.model

import java.io.Serializable

class RecordEntry : Serializable {
    var name: String? = null
    var title: String? = null
    @JvmField
    var enabled: Boolean? = null
    var code: String? = null
    var description: String? = null
    var timestamp: Long? = null
    var note: String? = null

    // Intentionally empty
    fun onChange(param: String?) {
    }

    fun setEnabled(value: Boolean?) {
        enabled = value
    }
}
