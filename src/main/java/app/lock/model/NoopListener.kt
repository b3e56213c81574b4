/*
 * Serializable object with five callbacks, for a flag, an error, a message, a warning and a code;
 * each one ignores its argument.
 */
package app.lock.model

import java.io.Serializable

// All callbacks are intentionally empty
class NoopListener : Serializable {
    fun onFlag(flag: Boolean?) {
    }

    fun onError(error: String?) {
    }

    fun onMessage(message: String?) {
    }

    fun onWarning(warning: String?) {
    }

    fun onCode(code: Int?) {
    }
}
