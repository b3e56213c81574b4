/*
 * Stores an ExtendedBluetoothDevice and a nullable Int code, and getCode returns null until
 * setCode runs. It also exposes onStatus, onCount and onLevel entries, each taking a nullable Int.
 */
package app.ble

import com.ttlock.bl.sdk.scanner.ExtendedBluetoothDevice

class CodeHolder {
    @JvmField
    var device: ExtendedBluetoothDevice? = null
    @JvmField
    var code: Int? = null

    fun getCode(): Int? {
        return code
    }

    fun setDevice(value: ExtendedBluetoothDevice?) {
        device = value
    }

    fun setCode(value: Int?) {
        code = value
    }

    fun onStatus(status: Int?) {}

    fun onCount(count: Int?) {}

    fun onLevel(level: Int?) {}
}
