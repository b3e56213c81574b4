/*
 * Keeps an ExtendedBluetoothDevice set through setDevice, next to an onCode entry that takes a
 * nullable Int.
 */
package app.ble

import com.ttlock.bl.sdk.scanner.ExtendedBluetoothDevice

class CodeCallback {
    @JvmField
    var device: ExtendedBluetoothDevice? = null

    fun setDevice(value: ExtendedBluetoothDevice?) {
        device = value
    }

    fun onCode(code: Int?) {}
}
