/*
 * Immutable Gson-mapped command addressed to one lock. The constructor sets the lock id, the
 * command and its parameter once, as non-null strings.
 */
package app.lock.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class LockCommand(lockId: String, command: String, parameter: String) : Serializable {
    @Expose
    @SerializedName("lockId")
    val lockId: String = lockId

    @Expose
    @SerializedName("command")
    val command: String = command

    @Expose
    @SerializedName("parameter")
    val parameter: String = parameter
}
