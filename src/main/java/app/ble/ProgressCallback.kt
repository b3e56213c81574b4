/*
 * Keeps an ExtendedBluetoothDevice set through setDevice and offers five entries, onStatus,
 * onCode, onProgress, onCount and onLevel, each taking a nullable Int.
 */
package app.ble

import com.ttlock.bl.sdk.scanner.ExtendedBluetoothDevice

class ProgressCallback {
    @JvmField
    var device: ExtendedBluetoothDevice? = null

    fun setDevice(value: ExtendedBluetoothDevice?) {
        device = value
    }

    fun onStatus(status: Int?) {}

    fun onCode(code: Int?) {}

    fun onProgress(progress: Int?) {}

    fun onCount(count: Int?) {}

    fun onLevel(level: Int?) {}
}
