package app.lock.model

import java.io.Serializable

/**
 * Serializable holder for four nullable strings: name, value, label and description.
 */
class StringBundle : Serializable {
    var name: String? = null
    var value: String? = null
    var label: String? = null
    var description: String? = null
}
