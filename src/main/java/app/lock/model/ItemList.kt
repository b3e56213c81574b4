/*
 * Generic Serializable wrapper around a nullable list of items of type T.
 */
package app.lock.model

import java.io.Serializable

class ItemList<T> : Serializable {
    var items: List<T>? = null
}
