/*
 * Gathers one lock's data around its ExtendedBluetoothDevice: admin codes, a key string, a delete
 * code, an Int specialValue, firmware and hardware revisions, lock version, model number, pwdInfo,
 * a Long timestamp and an unlock key. Every field is a public @JvmField with a matching getter and
 * setter. No field has a Gson annotation and the class is not Serializable, so nothing here fixes
 * JSON keys or supports Java serialization. The class only stores what callers set; it checks no
 * value and derives nothing.
 */
package app.ble

import com.ttlock.bl.sdk.scanner.ExtendedBluetoothDevice

class LockInfo {
    @JvmField
    var device: ExtendedBluetoothDevice? = null
    @JvmField
    var adminKeyboardPwd: String? = null
    @JvmField
    var adminPs: String? = null
    /**
     * The key is held as a String, and this class neither checks its format nor decodes it.
     */
    @JvmField
    var aesKeyStr: String? = null
    @JvmField
    var deletePwd: String? = null
    /**
     * Nullable Int; a Java caller unboxing getSpecialValue when the value is null gets a
     * NullPointerException.
     */
    @JvmField
    var specialValue: Int? = null
    @JvmField
    var firmwareRevision: String? = null
    @JvmField
    var hardwareRevision: String? = null
    /**
     * The version is kept as an opaque String, so any comparison or parsing is left to callers.
     */
    @JvmField
    var lockVersion: String? = null
    @JvmField
    var modelNumber: String? = null
    @JvmField
    var pwdInfo: String? = null
    /**
     * Nullable Long with no unit fixed by this class; it is stored exactly as set.
     */
    @JvmField
    var timestamp: Long? = null
    @JvmField
    var unlockKey: String? = null

    fun getAdminKeyboardPwd(): String? {
        return adminKeyboardPwd
    }

    fun getAdminPs(): String? {
        return adminPs
    }

    fun getAesKeyStr(): String? {
        return aesKeyStr
    }

    fun getDeletePwd(): String? {
        return deletePwd
    }

    fun getDevice(): ExtendedBluetoothDevice? {
        return device
    }

    fun getSpecialValue(): Int? {
        return specialValue
    }

    fun getFirmwareRevision(): String? {
        return firmwareRevision
    }

    fun getHardwareRevision(): String? {
        return hardwareRevision
    }

    fun getLockVersion(): String? {
        return lockVersion
    }

    fun getModelNumber(): String? {
        return modelNumber
    }

    fun getPwdInfo(): String? {
        return pwdInfo
    }

    fun getTimestamp(): Long? {
        return timestamp
    }

    fun getUnlockKey(): String? {
        return unlockKey
    }

    fun setAdminKeyboardPwd(value: String?) {
        adminKeyboardPwd = value
    }

    fun setAdminPs(value: String?) {
        adminPs = value
    }

    fun setAesKeyStr(value: String?) {
        aesKeyStr = value
    }

    fun setDeletePwd(value: String?) {
        deletePwd = value
    }

    fun setDevice(value: ExtendedBluetoothDevice?) {
        device = value
    }

    fun setSpecialValue(value: Int?) {
        specialValue = value
    }

    fun setFirmwareRevision(value: String?) {
        firmwareRevision = value
    }

    fun setHardwareRevision(value: String?) {
        hardwareRevision = value
    }

    fun setLockVersion(value: String?) {
        lockVersion = value
    }

    fun setModelNumber(value: String?) {
        modelNumber = value
    }

    fun setPwdInfo(value: String?) {
        pwdInfo = value
    }

    fun setTimestamp(value: Long?) {
        timestamp = value
    }

    fun setUnlockKey(value: String?) {
        unlockKey = value
    }
}
