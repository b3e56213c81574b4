/*
 * Keeps an ExtendedBluetoothDevice set through setDevice, with entries for a message, an Int
 * status, and two Long values, delay and time.
 */
package app.ble

import com.ttlock.bl.sdk.scanner.ExtendedBluetoothDevice

class ScanCallback {
    @JvmField
    var device: ExtendedBluetoothDevice? = null

    fun setDevice(value: ExtendedBluetoothDevice?) {
        device = value
    }

    fun onMessage(message: String?) {}

    fun onStatus(status: Int?) {}

    fun onDelay(delay: Long?) {}

    fun onTime(time: Long?) {}
}
