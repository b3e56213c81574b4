/*
 * Serializable object with five callbacks, for a title, a toggle, a detail, a count and a note;
 * each one ignores its argument.
 */
package app.lock.model

import java.io.Serializable

// All callbacks are intentionally empty
class NoopHandler : Serializable {
    fun onTitle(title: String?) {
    }

    fun onToggle(param: Boolean?) {
    }

    fun onDetail(text: String?) {
    }

    fun onCount(count: Int?) {
    }

    fun onNote(note: String?) {
    }
}
