/*
 * Open class that pairs an ExtendedBluetoothDevice with an untyped payload. Both start as null,
 * and because payload is Any?, readers must cast it to the type they expect.
 */
package app.ble

import com.ttlock.bl.sdk.scanner.ExtendedBluetoothDevice

open class DeviceWrapper {
    @JvmField
    var device: ExtendedBluetoothDevice? = null
    @JvmField
    var payload: Any? = null

    fun getPayload(): Any? {
        return payload
    }

    fun getDevice(): ExtendedBluetoothDevice? {
        return device
    }

    fun setPayload(value: Any?) {
        payload = value
    }

    fun setDevice(value: ExtendedBluetoothDevice?) {
        device = value
    }
}
