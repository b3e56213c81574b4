package app.ble

import com.ttlock.bl.sdk.scanner.ExtendedBluetoothDevice

/**
 * Nullable holder for one lock's scan and key data. Every field starts as null.
 */
class LockInfo {
    @JvmField
    var device: ExtendedBluetoothDevice? = null
    @JvmField
    var lockData: String? = null
    @JvmField
    var mac: String? = null
    @JvmField
    var newPassword: String? = null
    @JvmField
    var keyData: String? = null
    @JvmField
    var rssi: Int? = null
    @JvmField
    var ekey: String? = null
    @JvmField
    var sn: String? = null
    @JvmField
    var name: String? = null
    @JvmField
    var lockVersion: String? = null
    @JvmField
    var aesKey: String? = null
    @JvmField
    var timestamp: Long? = null
    @JvmField
    var uid: String? = null

    /**
     * Reads lockData, the String field, not device. The device field is reached through
     * getDevice.
     */
    fun getLockData(): String? {
        return lockData
    }

    fun getMac(): String? {
        return mac
    }

    fun getNewPassword(): String? {
        return newPassword
    }

    fun getKeyData(): String? {
        return keyData
    }

    fun getDevice(): ExtendedBluetoothDevice? {
        return device
    }

    fun getRssi(): Int? {
        return rssi
    }

    fun getEkey(): String? {
        return ekey
    }

    fun getSn(): String? {
        return sn
    }

    fun getName(): String? {
        return name
    }

    fun getLockVersion(): String? {
        return lockVersion
    }

    fun getAesKey(): String? {
        return aesKey
    }

    fun getTimestamp(): Long? {
        return timestamp
    }

    fun getUid(): String? {
        return uid
    }

    /**
     * Writes lockData. Use setDevice to change the device field.
     */
    fun setLockData(value: String?) {
        lockData = value
    }

    fun setMac(value: String?) {
        mac = value
    }

    fun setNewPassword(value: String?) {
        newPassword = value
    }

    fun setKeyData(value: String?) {
        keyData = value
    }

    fun setDevice(value: ExtendedBluetoothDevice?) {
        device = value
    }

    fun setRssi(value: Int?) {
        rssi = value
    }

    fun setEkey(value: String?) {
        ekey = value
    }

    fun setSn(value: String?) {
        sn = value
    }

    fun setName(value: String?) {
        name = value
    }

    fun setLockVersion(value: String?) {
        lockVersion = value
    }

    fun setAesKey(value: String?) {
        aesKey = value
    }

    fun setTimestamp(value: Long?) {
        timestamp = value
    }

    fun setUid(value: String?) {
        uid = value
    }
}
