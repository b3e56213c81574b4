/*
 * Pairs an ExtendedBluetoothDevice with a label string, both null until set, and has an onTime
 * entry that takes a nullable Long.
 */
package app.ble

import com.ttlock.bl.sdk.scanner.ExtendedBluetoothDevice

class LabelHolder {
    @JvmField
    var device: ExtendedBluetoothDevice? = null
    @JvmField
    var label: String? = null

    fun getLabel(): String? {
        return label
    }

    fun setDevice(value: ExtendedBluetoothDevice?) {
        device = value
    }

    fun setLabel(value: String?) {
        label = value
    }

    fun onTime(time: Long?) {}
}
