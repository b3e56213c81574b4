/*
 * Drives one lock operation at a time through shared flags. intoCallBack marks a listener as
 * waiting, startTimeout arms a main-thread timer, and every answer or failure passes through
 * finish, which stops the timer and clears waiting, busy, isLogRequested and isReconnecting before
 * the listener is told. A connection runs the stored operation only while a listener waits, and a
 * disconnect fails the operation unless an operation log read can be retried once. Preferences and
 * the database session open lazily on first use.
 */
package co.sybera.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import app.ble.CodeHolder
import app.ble.DeviceWrapper
import app.ble.LabelHolder
import app.ble.LockInfo
import app.ble.LongHolder
import app.lock.data.KeyRepository
import app.lock.model.PasscodeChangeRequest
import app.model.operation.Operation
import app.network.LockCallback
import app.util.PrefsUtils
import co.sybera.app.database.core.DaoMaster
import co.sybera.app.database.core.DaoSession
import co.sybera.app.database.core.entity.Key
import com.ttlock.bl.sdk.api.TTLockAPI
import com.ttlock.bl.sdk.api.TTLockCallback
import com.ttlock.bl.sdk.entity.Error
import com.ttlock.bl.sdk.scanner.ExtendedBluetoothDevice
import org.json.JSONArray

/**
 * The lock session, created once by App. It owns the lock API and is its callback: LockController
 * registers a listener with intoCallBack and either sends a command at once or stores the
 * operation here and connects; on the connection the stored operation is run for currentKey.
 * Every answer of the lock reaches the listener as a DeviceWrapper (with the holder its caller
 * reads as payload) or as an Error; a lost connection or a timeout is reported with onFailure.
 * Found locks are broadcast, and keys of locks seen in range get a fresh time. It also holds the
 * preferences and the database session.
 */
class SessionController(val context: Context) : TTLockCallback {

    val appContext: Context? = context.applicationContext

    /**
     * Created with this controller as its callback, so every lock event handled below arrives
     * here; the rest of the app reaches it through App.getLockApi.
     */
    var lockApi: TTLockAPI? = TTLockAPI(this)

    /** The operation LockController stores to run once the lock is connected. */
    val operation = PasscodeChangeRequest()

    /** The listener the result of the current operation goes to. */
    var callback: LockCallback<in DeviceWrapper>? = null

    /** The key the stored operation is run with. */
    var currentKey: Key? = null

    /**
     * The timeout reports this address when there is no current key or its lockMac is null;
     * App.currentAddress exposes it.
     */
    var currentAddress: String? = null

    /** Set while an operation log read runs; LockController refuses other operations meanwhile. */
    var isLogRequested = false

    /** Whether startTimeout reports the operation as failed when it has not finished in time. */
    var isTimeoutEnabled = false

    /** Set by the hub service while it runs a command; cleared when the command has its result. */
    var busy = false

    /** Set while the session reconnects to finish an operation log read cut off by a lost connection. */
    var isReconnecting = false

    /** The lock time LockController.setCustomLockTime stores for a deferred SET_LOCK_TIME_CUSTOM. */
    var customLockTime: Long = 0

    /** Whether a registered listener still waits for its result. */
    private var waiting = false

    /**
     * Bound to the main looper, so the timeout check and the onFailure it may trigger run on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val timeout = Runnable {
        // Fires only while a listener still waits and timeouts are on; an answer that came first
        // has already cleared waiting and removed this runnable in finish.
        if (waiting && isTimeoutEnabled) {
            // The address for onFailure falls back from the key's lock MAC to currentAddress, then
            // to an empty string.
            fail(currentKey?.lockMac ?: currentAddress ?: "")
        }
    }

    private val sharedPrefs: SharedPreferences by lazy {
        // Uses the same file name the platform gives the default shared preferences of this
        // package, so both names reach one file.
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    }

    private val session: DaoSession by lazy {
        // Opens the writable database on the first getDaoSession call and reuses that one session
        // afterwards.
        DaoMaster(DaoMaster.DevOpenHelper(context, DATABASE_NAME, null).writableDb).newSession()
    }

    fun getPrefs(): SharedPreferences {
        return sharedPrefs
    }

    fun getDaoSession(): DaoSession {
        return session
    }

    /**
     * Registers the listener for the operation that is being started.
     */
    fun intoCallBack(listener: LockCallback<in DeviceWrapper>) {
        callback = listener
        // Setting waiting together with the listener makes the next connection run the stored
        // operation and lets the timeout fire for it.
        waiting = true
    }

    /**
     * Lets the listener take the result of the operation already running.
     */
    fun resumeLock(listener: LockCallback<DeviceWrapper>) {
        // Leaves waiting untouched: only the listener changes, so an operation already under way
        // reports to the new screen without restarting.
        callback = listener
    }

    /**
     * Drops the listener, so a screen that is gone gets no result.
     */
    fun release() {
        // waiting is kept, so the operation still finishes and resets the flags; answer and fail
        // then find no listener and drop the result.
        callback = null
    }

    /**
     * (Re)starts the wait for the stored operation. When it runs out and isTimeoutEnabled is set,
     * the operation is reported as failed.
     */
    fun startTimeout() {
        // Removing first means a second call restarts the full wait instead of leaving two timers
        // with the earlier one firing first.
        handler.removeCallbacks(timeout)
        handler.postDelayed(timeout, TIMEOUT_MS)
    }

    private fun finish() {
        // Stopping the timer here keeps a late timeout from reporting a failure for an operation
        // that already has its result.
        handler.removeCallbacks(timeout)
        waiting = false
        busy = false
        isLogRequested = false
        isReconnecting = false
    }

    private fun answer(device: ExtendedBluetoothDevice?, payload: Any?, error: Error) {
        // State is reset before the listener is looked up, so the flags are cleared even when no
        // screen is registered for the result.
        finish()
        val listener = callback ?: return
        // Only SUCCESS builds a wrapper with the device and payload; any other Error goes to
        // onError and the payload is dropped.
        if (error == Error.SUCCESS) {
            val wrapper = DeviceWrapper()
            wrapper.setDevice(device)
            wrapper.setPayload(payload)
            listener.onSuccess(wrapper)
        } else {
            listener.onError(error)
        }
    }

    private fun fail(address: String) {
        // Also resets state first, then reports the address through onFailure when a listener is
        // set.
        finish()
        callback?.onFailure(address)
    }

    override fun onFoundDevice(device: ExtendedBluetoothDevice) {
        val intent = Intent(ACTION_BLE_DEVICE)
        // Restricting the intent to this package delivers the found device only to the app's own
        // receivers.
        intent.setPackage(context.packageName)
        intent.putExtra("DEVICE", device)
        context.sendBroadcast(intent)
        // A lock seen in range gives its keys a fresh time: the screens take a key written less
        // than 10 seconds ago as a lock Bluetooth can reach.
        for (key in KeyRepository.getAllKeys()) {
            // Addresses are compared ignoring case, so aa:bb and AA:BB match the same key.
            if (device.address.equals(key.lockMac, ignoreCase = true)) {
                key.setSentAt(System.currentTimeMillis())
                KeyRepository.updateKey(key)
            }
        }
    }

    override fun onDeviceConnected(device: ExtendedBluetoothDevice) {
        // Without a waiting listener the connection is left unused and no stored operation is
        // sent.
        if (waiting) {
            runOperation(device)
        }
    }

    override fun onDeviceDisconnected(device: ExtendedBluetoothDevice) {
        // The disconnect broadcast is always sent first, whether or not an operation is waiting.
        val intent = Intent(ACTION_BLE_DISCONNECTED)
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
        if (!waiting) {
            return
        }
        // A log read cut off by a lost connection is tried once more; a screen opened meanwhile
        // takes its result with resumeLock.
        if (isLogRequested && !isReconnecting && device.address.equals(currentKey?.lockMac, ignoreCase = true)) {
            // Set before reconnecting, so a second loss of the connection skips this branch and
            // fails the read.
            isReconnecting = true
            // The stored operation is reset to the log read, so the reconnect runs GET_OPERATE_LOG
            // through onDeviceConnected while waiting is still true.
            operation.setOperation(Operation.GET_OPERATE_LOG)
            lockApi!!.connect(device.address)
            return
        }
        // Any other loss while waiting, including a second loss during the retry, ends the
        // operation as failed with that address.
        fail(device.address)
    }

    /**
     * Sends the stored operation to the lock just connected, with the same values LockController
     * sends when the lock is already connected.
     */
    private fun runOperation(device: ExtendedBluetoothDevice) {
        val api = lockApi!!
        val op = operation.getOperation()
        // Initialization is handled before the key check because it runs with the device alone and
        // needs no currentKey.
        if (op == Operation.ADD_ADMIN) {
            api.lockInitialize(device)
            return
        }
        val key = currentKey
        // Every other operation sends the current key's values, so without a key it fails at once
        // with the device address.
        if (key == null) {
            fail(device.address)
            return
        }
        // openId and activeIc are read from the preferences on each run, so the values stored
        // before connecting are the ones sent.
        val openId = PrefsUtils.getIntPref(context, "open_id")
        val adminPs = key.adminPs ?: ""
        // Deferred fingerprint and IC card commands keep their number in this preference.
        val activeIc = PrefsUtils.getLongPref(context, "active_ic")
        when (op) {
            // Admin keys unlock with the admin password and the current time; other keys send
            // their validity window instead.
            Operation.UNLOCK, Operation.CLICK_UNLOCK -> if (key.adminFlag) {
                api.unlockByAdministrator(device, openId, key.lockVersion, adminPs, key.unlockKey, key.lockFlagPos,
                        System.currentTimeMillis(), key.aesKeystr, key.createTime)
            } else {
                // When validUntil is 0 the start is sent as 0 too: validFrom 1000 with validUntil
                // 0 sends 0 and 0, while validUntil 5000 sends 1000 and 5000.
                api.unlockByUser(device, openId, key.lockVersion, if (key.validUntil == 0L) 0L else key.validFrom,
                        key.validUntil, key.unlockKey, key.lockFlagPos, key.aesKeystr, key.createTime)
            }
            Operation.CLICK_LOCK -> api.lock(device, openId, key.lockVersion, key.validFrom, key.validUntil,
                    key.unlockKey, key.lockFlagPos, System.currentTimeMillis(), key.aesKeystr, key.createTime)
            // This and the other dated branches below need startDate and endDate set on the stored
            // operation, because the non-null assertions throw otherwise.
            Operation.ADD_PASSCODE_TEMPORALY -> api.addPeriodKeyboardPassword(device, openId, key.lockVersion, adminPs,
                    key.unlockKey, key.lockFlagPos, operation.getPassword(), operation.startDate!!, operation.endDate!!,
                    key.aesKeystr, key.createTime)
            // The permanent variant differs from the temporary one only in sending a fixed end
            // value in place of endDate.
            Operation.ADD_PASSCODE_PERMANENT -> api.addPeriodKeyboardPassword(device, openId, key.lockVersion, adminPs,
                    key.unlockKey, key.lockFlagPos, operation.getPassword(), operation.startDate!!, 9999999999000L,
                    key.aesKeystr, key.createTime)
            // LockController keeps no passcode type for a deferred change; the lock keeps the one it has.
            Operation.MODIFY_SHARE_PASS -> api.modifyKeyboardPassword(device, openId, key.lockVersion, adminPs,
                    key.unlockKey, key.lockFlagPos, 0, operation.getOldPassword(), operation.getPassword(),
                    operation.startDate!!, operation.endDate!!, key.aesKeystr, key.createTime)
            // A missing intValue is sent as 0, here and for SET_AUTO_LOCK.
            Operation.DELETE_ONE_KEYBOARDPASSWORD -> api.deleteOneKeyboardPassword(device, openId, key.lockVersion,
                    adminPs, key.unlockKey, key.lockFlagPos, operation.intValue ?: 0, operation.getPassword(), key.aesKeystr)
            Operation.SET_ADMIN_KEYBOARD_PASSWORD -> api.setAdminKeyboardPassword(device, openId, key.lockVersion,
                    adminPs, key.unlockKey, key.lockFlagPos, key.aesKeystr, operation.getPassword())
            Operation.RESET_KEYBOARD_PASSWORD -> api.resetKeyboardPassword(device, openId, key.lockVersion, adminPs,
                    key.unlockKey, key.lockFlagPos, key.aesKeystr)
            Operation.RESET_EKEY -> api.resetEKey(device, openId, key.lockVersion, adminPs, key.lockFlagPos, key.aesKeystr)
            Operation.RESET_LOCK -> api.resetLock(device, openId, key.lockVersion, adminPs, key.unlockKey,
                    key.lockFlagPos, key.aesKeystr)
            Operation.GET_OPERATE_LOG -> api.getOperateLog(device, key.lockVersion, key.aesKeystr, key.createTime)
            Operation.GET_LOCK_TIME, Operation.CHECK_LOCKTIME -> api.getLockTime(device, key.lockVersion,
                    key.aesKeystr, key.createTime)
            // Sends the phone clock at the moment of connection; the custom variant below sends
            // customLockTime, which stays 0 unless stored beforehand.
            Operation.SET_LOCK_TIME -> api.setLockTime(device, openId, key.lockVersion, key.unlockKey,
                    System.currentTimeMillis(), key.lockFlagPos, key.aesKeystr, key.createTime)
            Operation.SET_LOCK_TIME_CUSTOM -> api.setLockTime(device, openId, key.lockVersion, key.unlockKey,
                    customLockTime, key.lockFlagPos, key.aesKeystr, key.createTime)
            Operation.SEARCH_AUTO_LOCK -> api.searchAutoLockTime(device, openId, key.lockVersion, adminPs,
                    key.unlockKey, key.lockFlagPos, key.aesKeystr)
            Operation.SET_AUTO_LOCK -> api.modifyAutoLockTime(device, openId, key.lockVersion, adminPs,
                    key.unlockKey, key.lockFlagPos, operation.intValue ?: 0, key.aesKeystr)
            Operation.ADD_IC_CARD -> api.addICCard(device, openId, key.lockVersion, adminPs, key.unlockKey,
                    key.lockFlagPos, key.aesKeystr)
            // Deletion and period changes identify the card by activeIc; adding sends no number,
            // and the lock returns one in onAddICCard.
            Operation.DELETE_IC_CARD -> api.deleteICCard(device, openId, key.lockVersion, adminPs, key.unlockKey,
                    key.lockFlagPos, activeIc, key.aesKeystr)
            Operation.MODIFY_IC_CARD -> api.modifyICPeriod(device, openId, key.lockVersion, adminPs, key.unlockKey,
                    key.lockFlagPos, activeIc, operation.startDate!!, operation.endDate!!, key.aesKeystr, key.createTime)
            Operation.ADD_FP -> api.addFingerPrint(device, openId, key.lockVersion, adminPs, key.unlockKey,
                    key.lockFlagPos, key.aesKeystr)
            Operation.DELETE_FP -> api.deleteFingerPrint(device, openId, key.lockVersion, adminPs, key.unlockKey,
                    key.lockFlagPos, activeIc, key.aesKeystr)
            Operation.MODIFY_FP -> api.modifyFingerPrintPeriod(device, openId, key.lockVersion, adminPs,
                    key.unlockKey, key.lockFlagPos, activeIc, operation.startDate!!, operation.endDate!!,
                    key.aesKeystr, key.createTime)
            // The lock API the app uses has no command for the other operations.
            else -> fail(device.address)
        }
    }

    /**
     * The values the app registers the lock with. InitLockActivity and ApiRequest.initLock read
     * them from these LockInfo fields.
     */
    override fun onLockInitialize(device: ExtendedBluetoothDevice?, lockVersion: String?, adminPs: String?,
                                  unlockKey: String?, adminKeyboardPwd: String?, deletePwd: String?,
                                  pwdInfo: String?, timestamp: Long, aesKeyStr: String?, specialValue: Int,
                                  modelNumber: String?, hardwareRevision: String?, firmwareRevision: String?,
                                  error: Error) {
        // A failed initialization is answered without a LockInfo, so the listener gets only
        // onError.
        if (error != Error.SUCCESS) {
            answer(device, null, error)
            return
        }
        val info = LockInfo()
        info.setDevice(device)
        info.setLockVersion(lockVersion)
        info.setAdminPs(adminPs)
        info.setUnlockKey(unlockKey)
        info.setAdminKeyboardPwd(adminKeyboardPwd)
        info.setDeletePwd(deletePwd)
        info.setPwdInfo(pwdInfo)
        info.setTimestamp(timestamp)
        info.setAesKeyStr(aesKeyStr)
        info.setSpecialValue(specialValue)
        info.setModelNumber(modelNumber)
        info.setHardwareRevision(hardwareRevision)
        info.setFirmwareRevision(firmwareRevision)
        answer(device, info, error)
    }

    override fun onUnlock(device: ExtendedBluetoothDevice?, uid: Int, lockTime: Long, error: Error) {
        // The lock time reported by the lock becomes the payload, as a Long.
        answer(device, lockTime, error)
    }

    override fun onLock(device: ExtendedBluetoothDevice?, uid: Int, lockTime: Long, error: Error) {
        answer(device, lockTime, error)
    }

    override fun onAddKeyboardPassword(device: ExtendedBluetoothDevice?, password: String?, startDate: Long,
                                       endDate: Long, error: Error) {
        // This and the other change callbacks that pass null carry no payload; the caller only
        // learns success or the Error.
        answer(device, null, error)
    }

    override fun onModifyKeyboardPassword(device: ExtendedBluetoothDevice?, originalPassword: String?,
                                          newPassword: String?, error: Error) {
        answer(device, null, error)
    }

    override fun onDeleteOneKeyboardPassword(device: ExtendedBluetoothDevice?, password: String?, error: Error) {
        answer(device, null, error)
    }

    override fun onSetAdminKeyboardPassword(device: ExtendedBluetoothDevice?, adminKeyboardPwd: String?, error: Error) {
        answer(device, null, error)
    }

    /** The new passcode data goes to the caller as the label. */
    override fun onResetKeyboardPassword(device: ExtendedBluetoothDevice?, pwdInfo: String?, timestamp: Long, error: Error) {
        val holder = LabelHolder()
        holder.setDevice(device)
        holder.setLabel(pwdInfo)
        answer(device, holder, error)
    }

    override fun onResetEKey(device: ExtendedBluetoothDevice?, lockFlagPos: Int, error: Error) {
        answer(device, null, error)
    }

    override fun onResetLock(device: ExtendedBluetoothDevice?, error: Error) {
        answer(device, null, error)
    }

    /** The records read are kept in "lock_records" until they are uploaded. */
    override fun onGetOperateLog(device: ExtendedBluetoothDevice?, records: String?, error: Error) {
        if (error == Error.SUCCESS) {
            // New records are appended to the kept ones: kept [a, b] and read [c] give [a, b, c]
            // stored back.
            val kept = PrefsUtils.getStringPref(context, "lock_records")
            // An empty or missing preference starts a new array.
            val all = if (kept.isNullOrEmpty()) JSONArray() else JSONArray(kept)
            // Null records count as an empty array and append nothing.
            val read = JSONArray(records ?: "[]")
            for (i in 0 until read.length()) {
                all.put(read.get(i))
            }
            PrefsUtils.putStringPref(context, "lock_records", all.toString())
        }
        // The raw records string goes to the caller; on an error nothing is stored and the
        // listener gets onError.
        answer(device, records, error)
    }

    override fun onGetLockTime(device: ExtendedBluetoothDevice?, lockTime: Long, error: Error) {
        answer(device, lockTime, error)
    }

    override fun onSetLockTime(device: ExtendedBluetoothDevice?, error: Error) {
        answer(device, null, error)
    }

    /** The current auto-lock time, in seconds, goes to the caller as the code. */
    override fun onSearchAutoLockTime(device: ExtendedBluetoothDevice?, currentTime: Int, minTime: Int, maxTime: Int,
                                      error: Error) {
        val holder = CodeHolder()
        holder.setDevice(device)
        // minTime and maxTime are not passed on; only the current value reaches the caller.
        holder.setCode(currentTime)
        answer(device, holder, error)
    }

    override fun onModifyAutoLockTime(device: ExtendedBluetoothDevice?, autoLockTime: Int, error: Error) {
        answer(device, null, error)
    }

    override fun onAddICCard(device: ExtendedBluetoothDevice?, cardNumber: Long, error: Error) {
        val holder = LongHolder()
        // Unlike the label and code holders, this holder carries no device; the wrapper built in
        // answer still does.
        holder.setValue(cardNumber)
        answer(device, holder, error)
    }

    override fun onModifyICCardPeriod(device: ExtendedBluetoothDevice?, cardNumber: Long, startDate: Long, endDate: Long,
                                      error: Error) {
        answer(device, null, error)
    }

    override fun onDeleteICCard(device: ExtendedBluetoothDevice?, cardNumber: Long, error: Error) {
        answer(device, null, error)
    }

    override fun onAddFingerPrint(device: ExtendedBluetoothDevice?, fingerPrintNumber: Long, error: Error) {
        val holder = LongHolder()
        holder.setValue(fingerPrintNumber)
        answer(device, holder, error)
    }

    override fun onModifyFingerPrintPeriod(device: ExtendedBluetoothDevice?, fingerPrintNumber: Long, startDate: Long,
                                           endDate: Long, error: Error) {
        answer(device, null, error)
    }

    override fun onDeleteFingerPrint(device: ExtendedBluetoothDevice?, fingerPrintNumber: Long, error: Error) {
        answer(device, null, error)
    }

    companion object {
        /**
         * Broadcasts found devices to this package, with the device in the DEVICE extra; the
         * disconnect action below carries no extra.
         */
        const val ACTION_BLE_DEVICE = "co.sybera.app.ACTION_BLE_DEVICE"
        const val ACTION_BLE_DISCONNECTED = "co.sybera.app.ACTION_BLE_DISCONNECTED"

        /** How long a deferred operation may take, connection included, before it is reported failed. */
        private const val TIMEOUT_MS = 20000L
        private const val DATABASE_NAME = "keys-db"
    }
}
