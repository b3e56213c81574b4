/*
 * Mutable box for one nullable Long, null until setValue is called.
 */
package app.ble

class LongHolder {
    @JvmField
    var value: Long? = null

    fun getValue(): Long? {
        return value
    }

    fun setValue(value: Long?) {
        this.value = value
    }
}
