/*
 * Mutable box for a nullable Long duration, null until setDuration runs.
 */
package app.ble

class DurationHolder {
    @JvmField
    var duration: Long? = null

    fun getDuration(): Long? {
        return duration
    }

    fun setDuration(duration: Long?) {
        this.duration = duration
    }
}
