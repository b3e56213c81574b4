package app.lock.model

import java.io.Serializable

class ItemList : Serializable {
    /**
     * Null means no list was set; an empty list is a different state.
     */
    var items: List<RecordEntry>? = null
}
