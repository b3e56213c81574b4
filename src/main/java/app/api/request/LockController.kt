/*
 * Turns each lock request into either an immediate TTLock SDK command or a deferred one, using the
 * single session held by App.sessionController. Each method that proceeds registers its listener
 * with intoCallBack and then checks lockApi.isConnected. If the lock is connected, the SDK call is
 * made at once with the key's stored material. If not, the key, an operation type and that
 * operation's parameters are written to the session before connect is called. Most methods first
 * answer onLockBusy while isLogRequested is set, which getOperateLog raises. The pending
 * operation, current key and some preference entries are single slots, so a newer deferred request
 * overwrites them.
 */
package app.api.request

import android.content.Context
import android.util.Log
import co.sybera.app.App
import co.sybera.app.database.core.entity.Key
import com.ttlock.bl.sdk.api.TTLockAPI
import com.ttlock.bl.sdk.scanner.ExtendedBluetoothDevice
import app.network.LockCallback
import app.ble.DeviceWrapper
import app.model.operation.Operation as OperationType
import app.util.AppUtils
import app.util.PrefsUtils

/**
 * Runs TTLock operations. If the lock is already connected the command is sent at once,
 * otherwise the operation is stored on the session and a connection is started first.
 */
class LockController {
    /**
     * Adds a keyboard passcode valid from startTime to endTime. When connected, the SDK call gets
     * the key's version, admin password, unlock key, flag position, AES key string and creation
     * time, plus the password and period. Otherwise the password and both dates are stored on the
     * session operation under ADD_PASSCODE_TEMPORALY.
     */
    fun addTemporaryPasscode(
            context: Context,
            mKey: Key,
            password: String,
            startTime: Long,
            endTime: Long,
            listener: LockCallback<in DeviceWrapper>
    ) {
        // While a log read is pending, the request is turned away with the lock's MAC and returns
        // before intoCallBack. The listener therefore never gets registered, and nothing on the
        // session changes.
        if (App.sessionController.isLogRequested) {
            listener.onLockBusy(mKey.lockMac)
            return
        }
        // Registration happens before the SDK call or connect, so the listener is already in place
        // when either one reports back.
        App.sessionController.intoCallBack(listener)
        // open_id is read on every path, but only the connected branch passes it to the SDK; the
        // deferred branch does not store it.
        val openId = PrefsUtils.getIntPref(context, "open_id")
        // The !! throws NullPointerException if lockApi is null, and by then the listener is
        // already registered. This check on the key's MAC decides between sending now and
        // deferring.
        if (App.sessionController.lockApi!!.isConnected(mKey.lockMac)) {
            var adminPs = mKey.adminPs
            // adminPermission is true exactly when the admin password is null or empty, and both
            // cases are sent as an empty string. So the SDK never receives null here: null becomes
            // "" while "abc" goes through unchanged.
            val adminPermission = (adminPs == null || adminPs.isEmpty())
            if (adminPermission) {
                adminPs = ""
            }
            // The first argument is always null. The passcode and its start and end times are
            // passed between the flag position and the AES key string.
            App.sessionController.lockApi!!.addPeriodKeyboardPassword(
                    null,
                    openId,
                    mKey.lockVersion,
                    adminPs,
                    mKey.unlockKey,
                    mKey.lockFlagPos,
                    password,
                    startTime,
                    endTime,
                    mKey.aesKeystr,
                    mKey.createTime
            )
        } else {
            // Deferred path: the key and every value the command needs are put on the session
            // first, because this method returns right after connect and cannot supply them later.
            App.sessionController.currentKey = mKey
            App.sessionController.operation.setOperation(OperationType.ADD_PASSCODE_TEMPORALY)
            App.sessionController.operation.setPassword(password)
            App.sessionController.operation.startDate = startTime
            App.sessionController.operation.endDate = endTime
            // isTimeoutEnabled is written before startTimeout, so that call sees the value chosen
            // for this request. resetLock, getOperateLog and initializeLock set it to false
            // instead.
            App.sessionController.isTimeoutEnabled = true
            App.sessionController.startTimeout()
            // connect is the last step, so all session state for the operation is already in place
            // when it runs.
            App.sessionController.lockApi!!.connect(mKey.lockMac)
        }
    }

    /**
     * Same flow as addTemporaryPasscode but with no end-time parameter. The connected branch sends
     * the fixed end 9999999999000L, and the deferred branch records the password and start date
     * under ADD_PASSCODE_PERMANENT.
     */
    fun addPermanentPasscode(context: Context, mKey: Key, password: String, startTime: Long, listener: LockCallback<in DeviceWrapper>) {
        if (App.sessionController.isLogRequested) {
            listener.onLockBusy(mKey.lockMac)
            return
        }
        App.sessionController.intoCallBack(listener)
        val openId = PrefsUtils.getIntPref(context, "open_id")
        if (App.sessionController.lockApi!!.isConnected(mKey.lockMac)) {
            var adminPs = mKey.adminPs
            val adminPermission = (adminPs == null || adminPs.isEmpty())
            if (adminPermission) {
                adminPs = ""
            }
            App.sessionController.lockApi!!.addPeriodKeyboardPassword(
                    null,
                    openId,
                    mKey.lockVersion,
                    adminPs,
                    mKey.unlockKey,
                    mKey.lockFlagPos,
                    password,
                    startTime,
                    // end date far in the future: the passcode does not expire
                    9999999999000L,
                    mKey.aesKeystr,
                    mKey.createTime
            )
        } else {
            App.sessionController.currentKey = mKey
            App.sessionController.operation.setOperation(OperationType.ADD_PASSCODE_PERMANENT)
            App.sessionController.operation.setPassword(password)
            App.sessionController.operation.startDate = startTime
            App.sessionController.isTimeoutEnabled = true
            App.sessionController.startTimeout()
            App.sessionController.lockApi!!.connect(mKey.lockMac)
        }
    }

    /**
     * Starts adding a fingerprint. The SDK call carries no period: startTime and endTime are
     * ignored when connected and are only recorded on the session operation in the deferred
     * branch.
     */
    fun addFingerprint(
            context: Context,
            mKey: Key,
            startTime: Long,
            endTime: Long,
            listener: LockCallback<in DeviceWrapper>
    ) {
        if (App.sessionController.isLogRequested) {
            listener.onLockBusy(mKey.lockMac)
            return
        }
        App.sessionController.intoCallBack(listener)
        val openId = PrefsUtils.getIntPref(context, "open_id")
        if (App.sessionController.lockApi!!.isConnected(mKey.lockMac)) {
            var adminPs = mKey.adminPs
            val adminPermission = (adminPs == null || adminPs.isEmpty())
            if (adminPermission) {
                adminPs = ""
            }
            // No password or period is part of this command; it needs only the key's credentials
            // and the admin password.
            App.sessionController.lockApi!!.addFingerPrint(
                    null,
                    openId,
                    mKey.lockVersion,
                    adminPs,
                    mKey.unlockKey,
                    mKey.lockFlagPos,
                    mKey.aesKeystr
            )
        } else {
            App.sessionController.currentKey = mKey
            App.sessionController.operation.setOperation(OperationType.ADD_FP)
            App.sessionController.operation.startDate = startTime
            App.sessionController.operation.endDate = endTime
            App.sessionController.lockApi!!.connect(mKey.lockMac)
        }
    }

    /**
     * Card counterpart of addFingerprint. The connected branch sends addICCard without the period,
     * while the deferred branch records startTime and endTime under ADD_IC_CARD and also starts
     * the timeout.
     */
    fun addIcCard(context: Context, mKey: Key, startTime: Long, endTime: Long, listener: LockCallback<in DeviceWrapper>) {
        if (App.sessionController.isLogRequested) {
            listener.onLockBusy(mKey.lockMac)
            return
        }
        App.sessionController.intoCallBack(listener)
        val openId = PrefsUtils.getIntPref(context, "open_id")
        if (App.sessionController.lockApi!!.isConnected(mKey.lockMac)) {
            var adminPs = mKey.adminPs
            val adminPermission = (adminPs == null || adminPs.isEmpty())
            if (adminPermission) {
                adminPs = ""
            }
            App.sessionController.lockApi!!.addICCard(
                    null,
                    openId,
                    mKey.lockVersion,
                    adminPs,
                    mKey.unlockKey,
                    mKey.lockFlagPos,
                    mKey.aesKeystr
            )
        } else {
            App.sessionController.currentKey = mKey
            App.sessionController.operation.setOperation(OperationType.ADD_IC_CARD)
            App.sessionController.operation.startDate = startTime
            App.sessionController.operation.endDate = endTime
            App.sessionController.isTimeoutEnabled = true
            App.sessionController.startTimeout()
            App.sessionController.lockApi!!.connect(mKey.lockMac)
        }
    }

    /**
     * Deletes fingerprint fpId. When connected, the id goes straight into deleteFingerPrint.
     * Otherwise it is not put on the operation but in the active_ic preference.
     */
    fun deleteFingerprint(context: Context, mKey: Key, fpId: Long, listener: LockCallback<in DeviceWrapper>) {
        if (App.sessionController.isLogRequested) {
            listener.onLockBusy(mKey.lockMac)
            return
        }
        App.sessionController.intoCallBack(listener)
        val openId = PrefsUtils.getIntPref(context, "open_id")
        if (App.sessionController.lockApi!!.isConnected(mKey.lockMac)) {
            var adminPs = mKey.adminPs
            val adminPermission = (adminPs == null || adminPs.isEmpty())
            if (adminPermission) {
                adminPs = ""
            }
            App.sessionController.lockApi!!.deleteFingerPrint(
                    null,
                    openId,
                    mKey.lockVersion,
                    adminPs,
                    mKey.unlockKey,
                    mKey.lockFlagPos,
                    fpId,
                    mKey.aesKeystr
            )
        } else {
            App.sessionController.currentKey = mKey
            App.sessionController.operation.setOperation(OperationType.DELETE_FP)
            // active_ic is also written by deleteIcCard, modifyFingerprintPeriod and
            // modifyIcCardPeriod, so the latest of these deferred requests decides the stored id.
            // For example, deleteFingerprint with fpId 5 followed by deleteIcCard with iccardId 9
            // before any connection leaves 9.
            PrefsUtils.putLongPref(context, "active_ic", fpId)
            App.sessionController.lockApi!!.connect(mKey.lockMac)
        }
    }

    /**
     * Deletes one keyboard password identified by both its id and its text. Both reach
     * deleteOneKeyboardPassword, or they are stored on the operation as password and intValue.
     */
    fun deleteKeyboardPassword(
            context: Context,
            mKey: Key,
            password: String,
            passwordId: Int,
            listener: LockCallback<in DeviceWrapper>
    ) {
        if (App.sessionController.isLogRequested) {
            listener.onLockBusy(mKey.lockMac)
            return
        }
        App.sessionController.intoCallBack(listener)
        val openId = PrefsUtils.getIntPref(context, "open_id")
        if (App.sessionController.lockApi!!.isConnected(mKey.lockMac)) {
            var adminPs = mKey.adminPs
            val adminPermission = (adminPs == null || adminPs.isEmpty())
            if (adminPermission) {
                adminPs = ""
            }
            App.sessionController.lockApi!!.deleteOneKeyboardPassword(
                    null,
                    openId,
                    mKey.lockVersion,
                    adminPs,
                    mKey.unlockKey,
                    mKey.lockFlagPos,
                    passwordId,
                    password,
                    mKey.aesKeystr
            )
        } else {
            App.sessionController.currentKey = mKey
            App.sessionController.operation.setOperation(OperationType.DELETE_ONE_KEYBOARDPASSWORD)
            App.sessionController.operation.setPassword(password)
            // intValue is a shared numeric slot: setAutoLockTime puts the auto-lock time there, so
            // its meaning depends on the operation type set above.
            App.sessionController.operation.intValue = passwordId
            App.sessionController.isTimeoutEnabled = true
            App.sessionController.startTimeout()
            App.sessionController.lockApi!!.connect(mKey.lockMac)
        }
    }

    /**
     * Deletes IC card iccardId with the same flow as deleteFingerprint, including storing the id
     * in active_ic when not connected.
     */
    fun deleteIcCard(context: Context, mKey: Key, iccardId: Long, listener: LockCallback<in DeviceWrapper>) {
        if (App.sessionController.isLogRequested) {
            listener.onLockBusy(mKey.lockMac)
            return
        }
        App.sessionController.intoCallBack(listener)
        val openId = PrefsUtils.getIntPref(context, "open_id")
        if (App.sessionController.lockApi!!.isConnected(mKey.lockMac)) {
            var adminPs = mKey.adminPs
            val adminPermission = (adminPs == null || adminPs.isEmpty())
            if (adminPermission) {
                adminPs = ""
            }
            App.sessionController.lockApi!!.deleteICCard(
                    null,
                    openId,
                    mKey.lockVersion,
                    adminPs,
                    mKey.unlockKey,
                    mKey.lockFlagPos,
                    iccardId,
                    mKey.aesKeystr
            )
        } else {
            App.sessionController.currentKey = mKey
            App.sessionController.operation.setOperation(OperationType.DELETE_IC_CARD)
            PrefsUtils.putLongPref(context, "active_ic", iccardId)
            App.sessionController.lockApi!!.connect(mKey.lockMac)
        }
    }

    /**
     * Changes the validity period of fingerprint fpid. When connected, modifyFingerPrintPeriod
     * receives the id, the new startDate and endDate, and the key's creation time. When deferred,
     * the dates go on the operation and the id goes to the active_ic preference.
     */
    fun modifyFingerprintPeriod(
            context: Context,
            mKey: Key,
            fpid: Long,
            startDate: Long,
            endDate: Long,
            listener: LockCallback<in DeviceWrapper>
    ) {
        if (App.sessionController.isLogRequested) {
            listener.onLockBusy(mKey.lockMac)
            return
        }
        App.sessionController.intoCallBack(listener)
        val openId = PrefsUtils.getIntPref(context, "open_id")
        if (App.sessionController.lockApi!!.isConnected(mKey.lockMac)) {
            var adminPs = mKey.adminPs
            val adminPermission = (adminPs == null || adminPs.isEmpty())
            if (adminPermission) {
                adminPs = ""
            }
            App.sessionController.lockApi!!.modifyFingerPrintPeriod(
                    null,
                    openId,
                    mKey.lockVersion,
                    adminPs,
                    mKey.unlockKey,
                    mKey.lockFlagPos,
                    fpid,
                    startDate,
                    endDate,
                    mKey.aesKeystr,
                    mKey.createTime
            )
        } else {
            App.sessionController.currentKey = mKey
            App.sessionController.operation.setOperation(OperationType.MODIFY_FP)
            App.sessionController.operation.startDate = startDate
            App.sessionController.operation.endDate = endDate
            App.sessionController.isTimeoutEnabled = true
            App.sessionController.startTimeout()
            // The id is written after startTimeout but before connect, so it is stored by the time
            // the connection is started.
            PrefsUtils.putLongPref(context, "active_ic", fpid)
            App.sessionController.lockApi!!.connect(mKey.lockMac)
        }
    }

    /**
     * Card counterpart of modifyFingerprintPeriod. modifyICPeriod gets the card id and new period,
     * and the deferred branch stores the dates under MODIFY_IC_CARD and the id in active_ic.
     */
    fun modifyIcCardPeriod(
            context: Context,
            mKey: Key,
            iccardId: Long,
            startDate: Long,
            endDate: Long,
            listener: LockCallback<in DeviceWrapper>
    ) {
        if (App.sessionController.isLogRequested) {
            listener.onLockBusy(mKey.lockMac)
            return
        }
        App.sessionController.intoCallBack(listener)
        val openId = PrefsUtils.getIntPref(context, "open_id")
        if (App.sessionController.lockApi!!.isConnected(mKey.lockMac)) {
            var adminPs = mKey.adminPs
            val adminPermission = (adminPs == null || adminPs.isEmpty())
            if (adminPermission) {
                adminPs = ""
            }
            App.sessionController.lockApi!!.modifyICPeriod(
                    null,
                    openId,
                    mKey.lockVersion,
                    adminPs,
                    mKey.unlockKey,
                    mKey.lockFlagPos,
                    iccardId,
                    startDate,
                    endDate,
                    mKey.aesKeystr,
                    mKey.createTime
            )
        } else {
            App.sessionController.currentKey = mKey
            App.sessionController.operation.setOperation(OperationType.MODIFY_IC_CARD)
            App.sessionController.operation.startDate = startDate
            App.sessionController.operation.endDate = endDate
            App.sessionController.isTimeoutEnabled = true
            App.sessionController.startTimeout()
            PrefsUtils.putLongPref(context, "active_ic", iccardId)
            App.sessionController.lockApi!!.connect(mKey.lockMac)
        }
    }

    /**
     * Reads the lock's operation log. There is no busy check, and the method sets isLogRequested
     * itself on both paths. Until that flag is cleared, every other method here except
     * initializeLock answers onLockBusy, yet a second getOperateLog call is not blocked.
     */
    fun getOperateLog(context: Context, mKey: Key, listener: LockCallback<in DeviceWrapper>) {
        // The lock id is saved under curent_upload_lock_id using the session's appContext, not the
        // context argument, and a null appContext throws at the !!. The write comes before the
        // connection check, so it happens on both paths.
        PrefsUtils.putIntPref(
                App.sessionController.appContext!!,
                "curent_upload_lock_id",
                mKey.lockId
        )
        App.sessionController.intoCallBack(listener)
        if (App.sessionController.lockApi!!.isConnected(mKey.lockMac)) {
            // The flag is raised before the SDK call, so any other request made while the log is
            // being read is already rejected as busy.
            App.sessionController.isLogRequested = true
            App.sessionController.lockApi!!.getOperateLog(
                    null,
                    mKey.lockVersion,
                    mKey.aesKeystr,
                    mKey.createTime
            )
        } else {
            App.sessionController.currentKey = mKey
            App.sessionController.operation.setOperation(OperationType.GET_OPERATE_LOG)
            // For log reads the timeout flag is turned off before startTimeout runs, and
            // isLogRequested is raised before connect.
            App.sessionController.isTimeoutEnabled = false
            App.sessionController.isLogRequested = true
            App.sessionController.startTimeout()
            App.sessionController.lockApi!!.connect(mKey.lockMac)
        }
    }

    /**
     * Reads the lock's clock. No Context is needed because neither open_id nor an admin password
     * is sent, only the version, AES key string and creation time.
     */
    fun getLockTime(mKey: Key, listener: LockCallback<in DeviceWrapper>) {
        if (App.sessionController.isLogRequested) {
            listener.onLockBusy(mKey.lockMac)
            return
        }
        App.sessionController.intoCallBack(listener)

        if (App.sessionController.lockApi!!.isConnected(mKey.lockMac)) {
            App.sessionController.lockApi!!.getLockTime(
                    null,
                    mKey.lockVersion,
                    mKey.aesKeystr,
                    mKey.createTime
            )
        } else {
            App.sessionController.currentKey = mKey
            App.sessionController.operation.setOperation(OperationType.GET_LOCK_TIME)
            App.sessionController.isTimeoutEnabled = true
            App.sessionController.startTimeout()
            App.sessionController.lockApi!!.connect(mKey.lockMac)
        }
    }

    /**
     * Sends a lock command. It passes the key's validFrom and validUntil and a timestamp from
     * AppUtils.instance.currentTimeMillis() taken at call time, and no admin password. open_id is
     * read only when connected.
     */
    fun lockDevice(context: Context, mKey: Key, listener: LockCallback<in DeviceWrapper>) {
        if (App.sessionController.isLogRequested) {
            listener.onLockBusy(mKey.lockMac)
            return
        }
        App.sessionController.intoCallBack(listener)

        if (App.sessionController.lockApi!!.isConnected(mKey.lockMac)) {
            val openId = PrefsUtils.getIntPref(context, "open_id")
            App.sessionController.lockApi!!.lock(
                    null,
                    openId,
                    mKey.lockVersion,
                    mKey.validFrom,
                    mKey.validUntil,
                    mKey.unlockKey,
                    mKey.lockFlagPos,
                    AppUtils.instance.currentTimeMillis(),
                    mKey.aesKeystr,
                    mKey.createTime
            )
        } else {
            App.sessionController.currentKey = mKey
            App.sessionController.operation.setOperation(OperationType.CLICK_LOCK)
            // The deferred branch also records the MAC on the operation, as unlock does.
            App.sessionController.operation.lockMac = mKey.lockMac
            App.sessionController.isTimeoutEnabled = true
            App.sessionController.startTimeout()
            App.sessionController.lockApi!!.connect(mKey.lockMac)
        }
    }

    /**
     * Initializes a lock from a scanned ExtendedBluetoothDevice rather than a stored Key, so no
     * currentKey is set and there is no busy check. The timeout flag is false on both paths. When
     * not connected, ADD_ADMIN is stored and connect is called with the device.
     */
    fun initializeLock(context: Context, extendedBluetoothDevice: ExtendedBluetoothDevice, listener: LockCallback<in DeviceWrapper>) {
        App.sessionController.intoCallBack(listener)
        when {
            // isConnected, lockInitialize and connect all take the device object here, not a MAC
            // string.
            App.sessionController.lockApi!!.isConnected(extendedBluetoothDevice) -> {
                App.sessionController.isTimeoutEnabled = false
                App.sessionController.lockApi!!.lockInitialize(extendedBluetoothDevice)
            }
            else -> {
                App.sessionController.operation.setOperation(OperationType.ADD_ADMIN)
                App.sessionController.isTimeoutEnabled = false
                App.sessionController.startTimeout()
                App.sessionController.lockApi!!.connect(extendedBluetoothDevice)
            }
        }
    }

    /**
     * Sends resetEKey. Of the commands here that pass the admin password, it is the only one that
     * omits unlockKey.
     */
    fun resetEKey(context: Context, mKey: Key, listener: LockCallback<in DeviceWrapper>) {
        if (App.sessionController.isLogRequested) {
            listener.onLockBusy(mKey.lockMac)
            return
        }
        App.sessionController.intoCallBack(listener)
        val openId = PrefsUtils.getIntPref(context, "open_id")
        if (App.sessionController.lockApi!!.isConnected(mKey.lockMac)) {
            var adminPs = mKey.adminPs
            val adminPermission = (adminPs == null || adminPs.isEmpty())
            if (adminPermission) {
                adminPs = ""
            }
            App.sessionController.lockApi!!.resetEKey(
                    null,
                    openId,
                    mKey.lockVersion,
                    adminPs,
                    mKey.lockFlagPos,
                    mKey.aesKeystr
            )
        } else {
            App.sessionController.currentKey = mKey
            App.sessionController.operation.setOperation(OperationType.RESET_EKEY)
            App.sessionController.isTimeoutEnabled = true
            App.sessionController.startTimeout()
            App.sessionController.lockApi!!.connect(mKey.lockMac)
        }
    }

    /**
     * Sends resetKeyboardPassword with the key's credentials only. No passcode argument is
     * involved, so the deferred branch stores just the operation type.
     */
    fun resetKeyboardPassword(context: Context, mKey: Key, listener: LockCallback<in DeviceWrapper>) {
        if (App.sessionController.isLogRequested) {
            listener.onLockBusy(mKey.lockMac)
            return
        }
        App.sessionController.intoCallBack(listener)
        val openId = PrefsUtils.getIntPref(context, "open_id")
        if (App.sessionController.lockApi!!.isConnected(mKey.lockMac)) {
            var adminPs = mKey.adminPs
            val adminPermission = (adminPs == null || adminPs.isEmpty())
            if (adminPermission) {
                adminPs = ""
            }
            App.sessionController.lockApi!!.resetKeyboardPassword(
                    null,
                    openId,
                    mKey.lockVersion,
                    adminPs,
                    mKey.unlockKey,
                    mKey.lockFlagPos,
                    mKey.aesKeystr
            )
        } else {
            App.sessionController.currentKey = mKey
            App.sessionController.operation.setOperation(OperationType.RESET_KEYBOARD_PASSWORD)
            App.sessionController.isTimeoutEnabled = true
            App.sessionController.startTimeout()
            App.sessionController.lockApi!!.connect(mKey.lockMac)
        }
    }

    /**
     * Sends resetLock. As with log reads, the deferred branch sets isTimeoutEnabled to false
     * before calling startTimeout.
     */
    fun resetLock(context: Context, mKey: Key, listener: LockCallback<in DeviceWrapper>) {
        if (App.sessionController.isLogRequested) {
            listener.onLockBusy(mKey.lockMac)
            return
        }
        App.sessionController.intoCallBack(listener)
        val openId = PrefsUtils.getIntPref(context, "open_id")
        if (App.sessionController.lockApi!!.isConnected(mKey.lockMac)) {
            var adminPs = mKey.adminPs
            val adminPermission = (adminPs == null || adminPs.isEmpty())
            if (adminPermission) {
                adminPs = ""
            }
            App.sessionController.lockApi!!.resetLock(
                    null,
                    openId,
                    mKey.lockVersion,
                    adminPs,
                    mKey.unlockKey,
                    mKey.lockFlagPos,
                    mKey.aesKeystr
            )
        } else {
            App.sessionController.currentKey = mKey
            App.sessionController.operation.setOperation(OperationType.RESET_LOCK)
            App.sessionController.isTimeoutEnabled = false
            App.sessionController.startTimeout()
            App.sessionController.lockApi!!.connect(mKey.lockMac)
        }
    }

    /**
     * Queries the auto-lock setting. No input beyond the key is needed, so the deferred branch
     * stores just SEARCH_AUTO_LOCK.
     */
    fun searchAutoLockTime(context: Context, mKey: Key, listener: LockCallback<in DeviceWrapper>) {
        if (App.sessionController.isLogRequested) {
            listener.onLockBusy(mKey.lockMac)
            return
        }
        App.sessionController.intoCallBack(listener)
        val openId = PrefsUtils.getIntPref(context, "open_id")
        if (App.sessionController.lockApi!!.isConnected(mKey.lockMac)) {
            var adminPs = mKey.adminPs
            val adminPermission = (adminPs == null || adminPs.isEmpty())
            if (adminPermission) {
                adminPs = ""
            }
            App.sessionController.lockApi!!.searchAutoLockTime(
                    null,
                    openId,
                    mKey.lockVersion,
                    adminPs,
                    mKey.unlockKey,
                    mKey.lockFlagPos,
                    mKey.aesKeystr
            )
        } else {
            App.sessionController.currentKey = mKey
            App.sessionController.operation.setOperation(OperationType.SEARCH_AUTO_LOCK)
            App.sessionController.isTimeoutEnabled = true
            App.sessionController.startTimeout()
            App.sessionController.lockApi!!.connect(mKey.lockMac)
        }
    }

    /**
     * Writes autoLockTime via modifyAutoLockTime when connected. Otherwise it stores the value in
     * operation.intValue under SET_AUTO_LOCK.
     */
    fun setAutoLockTime(
            context: Context,
            mKey: Key,
            autoLockTime: Int,
            listener: LockCallback<in DeviceWrapper>
    ) {
        if (App.sessionController.isLogRequested) {
            listener.onLockBusy(mKey.lockMac)
            return
        }
        App.sessionController.intoCallBack(listener)
        val openId = PrefsUtils.getIntPref(context, "open_id")
        if (App.sessionController.lockApi!!.isConnected(mKey.lockMac)) {
            var adminPs = mKey.adminPs
            val adminPermission = (adminPs == null || adminPs.isEmpty())
            if (adminPermission) {
                adminPs = ""
            }
            App.sessionController.lockApi!!.modifyAutoLockTime(
                    null,
                    openId,
                    mKey.lockVersion,
                    adminPs,
                    mKey.unlockKey,
                    mKey.lockFlagPos,
                    autoLockTime,
                    mKey.aesKeystr
            )
        } else {
            App.sessionController.currentKey = mKey
            App.sessionController.operation.setOperation(OperationType.SET_AUTO_LOCK)
            App.sessionController.operation.intValue = autoLockTime
            App.sessionController.isTimeoutEnabled = true
            App.sessionController.startTimeout()
            App.sessionController.lockApi!!.connect(mKey.lockMac)
        }
    }

    /**
     * Sets the lock's clock to System.currentTimeMillis() at the moment of the call. The deferred
     * branch stores no time value, only SET_LOCK_TIME.
     */
    fun setLockTime(context: Context, mKey: Key, listener: LockCallback<in DeviceWrapper>) {
        if (App.sessionController.isLogRequested) {
            listener.onLockBusy(mKey.lockMac)
            return
        }
        App.sessionController.intoCallBack(listener)
        val openId = PrefsUtils.getIntPref(context, "open_id")
        if (App.sessionController.lockApi!!.isConnected(mKey.lockMac)) {
            // Argument order differs from the admin commands: there is no admin password, and the
            // time comes before lockFlagPos.
            App.sessionController.lockApi!!.setLockTime(
                    null,
                    openId,
                    mKey.lockVersion,
                    mKey.unlockKey,
                    System.currentTimeMillis(),
                    mKey.lockFlagPos,
                    mKey.aesKeystr,
                    mKey.createTime
            )
        } else {
            App.sessionController.currentKey = mKey
            App.sessionController.operation.setOperation(OperationType.SET_LOCK_TIME)
            App.sessionController.isTimeoutEnabled = true
            App.sessionController.startTimeout()
            App.sessionController.lockApi!!.connect(mKey.lockMac)
        }
    }

    /**
     * Same as setLockTime but with a caller-chosen lockTimeMillis. When deferred, the value is
     * kept in sessionController.customLockTime rather than on the operation, under
     * SET_LOCK_TIME_CUSTOM.
     */
    fun setCustomLockTime(context: Context,
                          mKey: Key,
                          lockTimeMillis: Long,
                          listener: LockCallback<in DeviceWrapper>) {
        if (App.sessionController.isLogRequested) {
            listener.onLockBusy(mKey.lockMac)
            return
        }
        App.sessionController.intoCallBack(listener)
        val openId = PrefsUtils.getIntPref(context, "open_id")
        if (App.sessionController.lockApi!!.isConnected(mKey.lockMac)) {
            App.sessionController.lockApi!!.setLockTime(
                    null,
                    openId,
                    mKey.lockVersion,
                    mKey.unlockKey,
                    lockTimeMillis,
                    mKey.lockFlagPos,
                    mKey.aesKeystr,
                    mKey.createTime
            )
        } else {
            App.sessionController.currentKey = mKey
            App.sessionController.customLockTime = lockTimeMillis
            App.sessionController.operation.setOperation(OperationType.SET_LOCK_TIME_CUSTOM)
            App.sessionController.isTimeoutEnabled = true
            App.sessionController.startTimeout()
            App.sessionController.lockApi!!.connect(mKey.lockMac)
        }
    }

    /**
     * Sets a new admin keyboard password. The key's current adminPs (empty if missing) goes in the
     * usual slot, and the new password is passed last, after the AES key string.
     */
    fun setAdminKeyboardPassword(context: Context, mKey: Key, password: String, listener: LockCallback<in DeviceWrapper>) {
        if (App.sessionController.isLogRequested) {
            listener.onLockBusy(mKey.lockMac)
            return
        }
        App.sessionController.intoCallBack(listener)
        val openId = PrefsUtils.getIntPref(context, "open_id")
        if (App.sessionController.lockApi!!.isConnected(mKey.lockMac)) {
            var adminPs = mKey.adminPs
            val adminPermission = (adminPs == null || adminPs.isEmpty())
            if (adminPermission) {
                adminPs = ""
            }
            App.sessionController.lockApi!!.setAdminKeyboardPassword(
                    null,
                    openId,
                    mKey.lockVersion,
                    adminPs,
                    mKey.unlockKey,
                    mKey.lockFlagPos,
                    mKey.aesKeystr,
                    password
            )
        } else {
            App.sessionController.currentKey = mKey
            App.sessionController.operation.setOperation(OperationType.SET_ADMIN_KEYBOARD_PASSWORD)
            App.sessionController.operation.setPassword(password)
            App.sessionController.isTimeoutEnabled = true
            App.sessionController.startTimeout()
            App.sessionController.lockApi!!.connect(mKey.lockMac)
        }
    }

    /**
     * Changes a keyboard password from oldPassword to newPassword with a new period. cpasstype is
     * passed to modifyKeyboardPassword ahead of the two passwords.
     */
    fun modifyKeyboardPassword(
            context: Context,
            mKey: Key,
            oldPassword: String,
            newPassword: String,
            cpasstype: Int,
            startDate: Long,
            endDate: Long,
            listener: LockCallback<in DeviceWrapper>
    ) {
        if (App.sessionController.isLogRequested) {
            listener.onLockBusy(mKey.lockMac)
            return
        }
        App.sessionController.intoCallBack(listener)
        val openId = PrefsUtils.getIntPref(context, "open_id")
        if (App.sessionController.lockApi!!.isConnected(mKey.lockMac)) {
            var adminPs = mKey.adminPs
            val adminPermission = (adminPs == null || adminPs.isEmpty())
            if (adminPermission) {
                adminPs = ""
            }
            App.sessionController.lockApi!!.modifyKeyboardPassword(
                    null,
                    openId,
                    mKey.lockVersion,
                    adminPs,
                    mKey.unlockKey,
                    mKey.lockFlagPos,
                    cpasstype,
                    oldPassword,
                    newPassword,
                    startDate,
                    endDate,
                    mKey.aesKeystr,
                    mKey.createTime
            )
        } else {
            App.sessionController.currentKey = mKey
            App.sessionController.operation.setOperation(OperationType.MODIFY_SHARE_PASS)
            // Both passwords are kept: setPassword holds the new one and setOldPassword the one
            // being replaced.
            App.sessionController.operation.setPassword(newPassword)
            App.sessionController.operation.setOldPassword(oldPassword)
            App.sessionController.operation.startDate = startDate
            App.sessionController.operation.endDate = endDate
            App.sessionController.isTimeoutEnabled = true
            App.sessionController.startTimeout()
            App.sessionController.lockApi!!.connect(mKey.lockMac)
        }
    }

    /**
     * Opens the lock, choosing the administrator or user command from adminFlag. Both branches
     * record the key's MAC as currentAddress before anything is sent or connected.
     */
    fun unlock(context: Context, mKey: Key, listener: LockCallback<in DeviceWrapper>) {
        if (App.sessionController.isLogRequested) {
            listener.onLockBusy(mKey.lockMac)
            return
        }
        App.sessionController.intoCallBack(listener)

        if (App.sessionController.lockApi!!.isConnected(mKey.lockMac)) {
            // Both connection states are logged at ERROR level through AppUtils.
            AppUtils.instance.logMessage(Log.ERROR, "DEVICE IS CONNECTED")
            val openId = PrefsUtils.getIntPref(context, "open_id")
            var adminPs = mKey.adminPs
            // The admin password is normalised for both roles, although only unlockByAdministrator
            // uses it.
            val adminPermission = adminPs == null || adminPs.isEmpty()
            if (adminPermission) {
                adminPs = ""
            }
            App.sessionController.currentAddress = mKey.lockMac
            when {
                // Admin keys send the admin password and the current time. All other keys send
                // their validity window instead.
                mKey.adminFlag -> {
                    App.sessionController.lockApi!!.unlockByAdministrator(
                            null,
                            openId,
                            mKey.lockVersion,
                            adminPs,
                            mKey.unlockKey,
                            mKey.lockFlagPos,
                            System.currentTimeMillis(),
                            mKey.aesKeystr,
                            mKey.createTime
                    )
                }
                else -> {
                    // When validUntil is 0, validFrom is forced to 0 too; for example, validFrom
                    // 1000 with validUntil 0 sends 0 and 0. This writes to the caller's Key
                    // object, so the change remains after the call.
                    if (mKey.validUntil == 0L) {
                        mKey.validFrom = 0L
                    }
                    App.sessionController.lockApi!!.unlockByUser(
                            null,
                            openId,
                            mKey.lockVersion,
                            mKey.validFrom,
                            mKey.validUntil,
                            mKey.unlockKey,
                            mKey.lockFlagPos,
                            mKey.aesKeystr,
                            mKey.createTime
                    )
                }
            }
        } else {
            AppUtils.instance.logMessage(Log.ERROR, "DEVICE IS TRY TO CONNECTED")
            App.sessionController.currentAddress = mKey.lockMac
            App.sessionController.currentKey = mKey
            App.sessionController.operation.setOperation(OperationType.CLICK_UNLOCK)
            // The MAC is stored on the operation as well as in currentAddress and currentKey.
            App.sessionController.operation.lockMac = mKey.lockMac
            App.sessionController.isTimeoutEnabled = true
            App.sessionController.startTimeout()
            App.sessionController.lockApi!!.connect(mKey.lockMac)
        }

    }
}
