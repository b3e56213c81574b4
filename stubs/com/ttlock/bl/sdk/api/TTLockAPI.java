/*
 * Stand-in for the Bluetooth lock SDK's entry point (com.ttlock.bl.sdk.api.TTLockAPI), which no
 * registry here serves. Instead of a radio it talks to the in-memory locks of SimulatedLocks:
 * a scan finds the locks in range, connect/isConnected work per lock (one link at a time, dropped
 * after IDLE_DISCONNECT_MS without a command or when the lock leaves range), and every command is
 * carried out on the connected lock and answered through the same TTLockCallback method a lock
 * would use, with values computed from the call and that lock's state. A lock checks the key
 * material it is sent (the unlock key and AES key it made at initialisation, and the admin
 * password for administrator commands) and refuses a user key outside its validity period.
 * Only the members the app calls are here. Answers are posted to the main Looper, so they arrive
 * asynchronously on the main thread (a Robolectric test idles the main looper to get them).
 */
package com.ttlock.bl.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ttlock.bl.sdk.entity.Error;
import com.ttlock.bl.sdk.scanner.ExtendedBluetoothDevice;

public class TTLockAPI {
    public static final long IDLE_DISCONNECT_MS = 10000;
    public static final long SCAN_INTERVAL_MS = 3000;
    public static final int AUTO_LOCK_MIN_SECONDS = 5;
    public static final int AUTO_LOCK_MAX_SECONDS = 900;
    /** End dates from here on mark a permanent passcode (keyboard passcode type 2, else 3). */
    private static final long PERMANENT_END = 9999999999000L;

    private final TTLockCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SimulatedLocks.Lock connected;
    private boolean scanning;

    private final Runnable idleDisconnect = this::disconnect;

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            if (connected != null && !connected.inRange) {
                disconnect();
            }
            for (SimulatedLocks.Lock lock : SimulatedLocks.all()) {
                if (lock.inRange) {
                    callback.onFoundDevice(lock.device());
                }
            }
            handler.postDelayed(this, SCAN_INTERVAL_MS);
        }
    };

    public TTLockAPI(TTLockCallback callback) {
        this.callback = callback;
    }

    /**
     * Always true here; the SDK reports whether the phone's Bluetooth is switched on.
     */
    public boolean isBLEEnabled(Context context) {
        return true;
    }

    /**
     * Does nothing here; the SDK asks the user to switch Bluetooth on.
     */
    public void requestBleEnable(Activity activity) {
    }

    /**
     * Does nothing here, since the simulated locks need no service; the SDK starts its Bluetooth
     * service.
     */
    public void startBleService(Context context) {
    }

    /** Reports every lock in range through onFoundDevice, again every SCAN_INTERVAL_MS. */
    public void startBTDeviceScan() {
        if (!scanning) {
            scanning = true;
            handler.post(scan);
        }
    }

    public void connect(final String address) {
        handler.post(() -> {
            SimulatedLocks.Lock lock = SimulatedLocks.get(address);
            if (lock == null || !lock.inRange) {
                callback.onDeviceDisconnected(lock != null ? lock.device() : new ExtendedBluetoothDevice(address, null, false, 0));
                return;
            }
            if (!lock.answering) {
                return;
            }
            // A single link: an earlier connection to another lock is given up.
            connected = lock;
            keepAlive();
            callback.onDeviceConnected(lock.device());
        });
    }

    public void connect(ExtendedBluetoothDevice device) {
        connect(device.getAddress());
    }

    public boolean isConnected(String address) {
        return connected != null && connected.address.equalsIgnoreCase(address);
    }

    public boolean isConnected(ExtendedBluetoothDevice device) {
        return device != null && isConnected(device.getAddress());
    }

    private void keepAlive() {
        handler.removeCallbacks(idleDisconnect);
        handler.postDelayed(idleDisconnect, IDLE_DISCONNECT_MS);
    }

    private void disconnect() {
        handler.removeCallbacks(idleDisconnect);
        SimulatedLocks.Lock lock = connected;
        connected = null;
        if (lock != null) {
            callback.onDeviceDisconnected(lock.device());
        }
    }

    private interface Command {
        /** lock is null when no lock (or another one than the device named) is connected. */
        void run(SimulatedLocks.Lock lock, ExtendedBluetoothDevice device);
    }

    /** Runs the command on the connected lock; a null device means the connected one. */
    private void send(final ExtendedBluetoothDevice device, final Command command) {
        handler.post(() -> {
            SimulatedLocks.Lock lock = connected;
            if (lock != null && !lock.inRange) {
                disconnect();
                return;
            }
            if (lock == null || (device != null && !lock.address.equalsIgnoreCase(device.getAddress()))) {
                command.run(null, device);
                return;
            }
            keepAlive();
            command.run(lock, lock.device());
        });
    }

    private static Error key(SimulatedLocks.Lock lock, String unlockKey, String aesKeyStr) {
        return lock == null ? Error.LOCK_NOT_CONNECTED : lock.checkKey(unlockKey, aesKeyStr);
    }

    private static Error admin(SimulatedLocks.Lock lock, String adminPs, String unlockKey, String aesKeyStr) {
        return lock == null ? Error.LOCK_NOT_CONNECTED : lock.checkAdmin(adminPs, unlockKey, aesKeyStr);
    }

    private static Error aes(SimulatedLocks.Lock lock, String aesKeyStr) {
        return lock == null ? Error.LOCK_NOT_CONNECTED : lock.checkAes(aesKeyStr);
    }

    public void lockInitialize(ExtendedBluetoothDevice device) {
        send(device, (lock, d) -> {
            Error error = lock == null ? Error.LOCK_NOT_CONNECTED : lock.initialize();
            if (error != Error.SUCCESS) {
                callback.onLockInitialize(d, null, null, null, null, null, null, 0, null, 0, null, null, null, error);
                return;
            }
            callback.onLockInitialize(lock.device(), lock.lockVersion, lock.adminPs, lock.unlockKey,
                    lock.adminKeyboardPwd, lock.deletePwd, lock.pwdInfo, lock.pwdTimestamp, lock.aesKeyStr,
                    lock.specialValue, lock.modelNumber, lock.hardwareRevision, lock.firmwareRevision, error);
        });
    }

    /** An unlock or lock with a user's key: the key must match and be in its period; the lock logs the try. */
    private static Error byUser(SimulatedLocks.Lock lock, String unlockKey, String aesKeyStr, long startDate, long endDate,
                                int recordType, int openId, long lockTime) {
        Error error = key(lock, unlockKey, aesKeyStr);
        if (error == Error.SUCCESS && !lock.inPeriod(startDate, endDate)) {
            error = Error.KEY_OUT_OF_PERIOD;
        }
        if (error == Error.SUCCESS || error == Error.KEY_OUT_OF_PERIOD) {
            lock.log(recordType, error == Error.SUCCESS, openId, lockTime);
        }
        return error;
    }

    public void unlockByUser(ExtendedBluetoothDevice device, int openId, String lockVersion, long startDate, long endDate,
                             String unlockKey, int lockFlagPos, String aesKeyStr, long timezoneOffset) {
        send(device, (lock, d) -> {
            long lockTime = lock == null ? 0 : lock.time();
            Error error = byUser(lock, unlockKey, aesKeyStr, startDate, endDate, SimulatedLocks.RECORD_UNLOCK, openId, lockTime);
            callback.onUnlock(d, openId, lockTime, error);
        });
    }

    public void unlockByAdministrator(ExtendedBluetoothDevice device, int openId, String lockVersion, String adminPs,
                                      String unlockKey, int lockFlagPos, long unlockDate, String aesKeyStr, long timezoneOffset) {
        send(device, (lock, d) -> {
            Error error = admin(lock, adminPs, unlockKey, aesKeyStr);
            long lockTime = lock == null ? 0 : lock.time();
            if (error == Error.SUCCESS) {
                lock.log(SimulatedLocks.RECORD_UNLOCK, true, openId, lockTime);
            }
            callback.onUnlock(d, openId, lockTime, error);
        });
    }

    public void lock(ExtendedBluetoothDevice device, int openId, String lockVersion, long startDate, long endDate,
                     String unlockKey, int lockFlagPos, long lockDate, String aesKeyStr, long timezoneOffset) {
        send(device, (lock, d) -> {
            long lockTime = lock == null ? 0 : lock.time();
            Error error = byUser(lock, unlockKey, aesKeyStr, startDate, endDate, SimulatedLocks.RECORD_LOCK, openId, lockTime);
            callback.onLock(d, openId, lockTime, error);
        });
    }

    public void addPeriodKeyboardPassword(ExtendedBluetoothDevice device, int openId, String lockVersion, String adminPs,
                                          String unlockKey, int lockFlagPos, String password, long startDate, long endDate,
                                          String aesKeyStr, long timezoneOffset) {
        send(device, (lock, d) -> {
            Error error = admin(lock, adminPs, unlockKey, aesKeyStr);
            if (error == Error.SUCCESS) {
                error = lock.addPasscode(endDate >= PERMANENT_END ? 2 : 3, password, startDate, endDate);
            }
            callback.onAddKeyboardPassword(d, password, startDate, endDate, error);
        });
    }

    public void deleteOneKeyboardPassword(ExtendedBluetoothDevice device, int openId, String lockVersion, String adminPs,
                                          String unlockKey, int lockFlagPos, int keyboardPwdType, String password,
                                          String aesKeyStr) {
        send(device, (lock, d) -> {
            Error error = admin(lock, adminPs, unlockKey, aesKeyStr);
            if (error == Error.SUCCESS) {
                error = lock.deletePasscode(password);
            }
            callback.onDeleteOneKeyboardPassword(d, password, error);
        });
    }

    public void modifyKeyboardPassword(ExtendedBluetoothDevice device, int openId, String lockVersion, String adminPs,
                                       String unlockKey, int lockFlagPos, int keyboardPwdType, String originalPassword,
                                       String newPassword, long startDate, long endDate, String aesKeyStr, long timezoneOffset) {
        send(device, (lock, d) -> {
            Error error = admin(lock, adminPs, unlockKey, aesKeyStr);
            if (error == Error.SUCCESS) {
                error = lock.modifyPasscode(originalPassword, newPassword, startDate, endDate);
            }
            callback.onModifyKeyboardPassword(d, originalPassword, newPassword, error);
        });
    }

    public void setAdminKeyboardPassword(ExtendedBluetoothDevice device, int openId, String lockVersion, String adminPs,
                                         String unlockKey, int lockFlagPos, String aesKeyStr, String password) {
        send(device, (lock, d) -> {
            Error error = admin(lock, adminPs, unlockKey, aesKeyStr);
            if (error == Error.SUCCESS) {
                error = lock.setAdminPasscode(password);
            }
            callback.onSetAdminKeyboardPassword(d, password, error);
        });
    }

    public void resetKeyboardPassword(ExtendedBluetoothDevice device, int openId, String lockVersion, String adminPs,
                                      String unlockKey, int lockFlagPos, String aesKeyStr) {
        send(device, (lock, d) -> {
            Error error = admin(lock, adminPs, unlockKey, aesKeyStr);
            if (error != Error.SUCCESS) {
                callback.onResetKeyboardPassword(d, null, 0, error);
                return;
            }
            lock.resetPasscodes();
            callback.onResetKeyboardPassword(d, lock.pwdInfo, lock.pwdTimestamp, error);
        });
    }

    /** Makes the lock's eKey counter move on; the unlock key itself is not needed for this. */
    public void resetEKey(ExtendedBluetoothDevice device, int openId, String lockVersion, String adminPs, int lockFlagPos,
                          String aesKeyStr) {
        send(device, (lock, d) -> {
            Error error = aes(lock, aesKeyStr);
            if (error == Error.SUCCESS && !lock.adminPs.equals(adminPs)) {
                error = Error.KEY_INVALID;
            }
            if (error == Error.SUCCESS) {
                lock.lockFlagPos = Math.max(lock.lockFlagPos, lockFlagPos) + 1;
            }
            callback.onResetEKey(d, lock == null ? 0 : lock.lockFlagPos, error);
        });
    }

    /** Factory reset: the lock forgets everything and is back in setting mode. */
    public void resetLock(ExtendedBluetoothDevice device, int openId, String lockVersion, String adminPs, String unlockKey,
                          int lockFlagPos, String aesKeyStr) {
        send(device, (lock, d) -> {
            Error error = admin(lock, adminPs, unlockKey, aesKeyStr);
            if (error == Error.SUCCESS) {
                lock.factoryReset();
                lock.settingMode = true;
                d = lock.device();
            }
            callback.onResetLock(d, error);
        });
    }

    public void getOperateLog(ExtendedBluetoothDevice device, String lockVersion, String aesKeyStr, long timezoneOffset) {
        send(device, (lock, d) -> {
            Error error = aes(lock, aesKeyStr);
            callback.onGetOperateLog(d, error == Error.SUCCESS ? lock.takeLog() : null, error);
        });
    }

    public void getLockTime(ExtendedBluetoothDevice device, String lockVersion, String aesKeyStr, long timezoneOffset) {
        send(device, (lock, d) -> {
            Error error = aes(lock, aesKeyStr);
            callback.onGetLockTime(d, error == Error.SUCCESS ? lock.time() : 0, error);
        });
    }

    public void setLockTime(ExtendedBluetoothDevice device, int openId, String lockVersion, String unlockKey, long date,
                            int lockFlagPos, String aesKeyStr, long timezoneOffset) {
        send(device, (lock, d) -> {
            Error error = key(lock, unlockKey, aesKeyStr);
            if (error == Error.SUCCESS) {
                lock.clockOffset = date - System.currentTimeMillis();
            }
            callback.onSetLockTime(d, error);
        });
    }

    public void searchAutoLockTime(ExtendedBluetoothDevice device, int openId, String lockVersion, String adminPs,
                                   String unlockKey, int lockFlagPos, String aesKeyStr) {
        send(device, (lock, d) -> {
            Error error = admin(lock, adminPs, unlockKey, aesKeyStr);
            callback.onSearchAutoLockTime(d, error == Error.SUCCESS ? lock.autoLockSeconds : 0,
                    AUTO_LOCK_MIN_SECONDS, AUTO_LOCK_MAX_SECONDS, error);
        });
    }

    /** 0 turns auto-locking off. */
    public void modifyAutoLockTime(ExtendedBluetoothDevice device, int openId, String lockVersion, String adminPs,
                                   String unlockKey, int lockFlagPos, int autoLockTime, String aesKeyStr) {
        send(device, (lock, d) -> {
            Error error = admin(lock, adminPs, unlockKey, aesKeyStr);
            if (error == Error.SUCCESS && autoLockTime != 0
                    && (autoLockTime < AUTO_LOCK_MIN_SECONDS || autoLockTime > AUTO_LOCK_MAX_SECONDS)) {
                error = Error.INVALID_PARAMETER;
            }
            if (error == Error.SUCCESS) {
                lock.autoLockSeconds = autoLockTime;
            }
            callback.onModifyAutoLockTime(d, autoLockTime, error);
        });
    }

    public void addICCard(ExtendedBluetoothDevice device, int openId, String lockVersion, String adminPs, String unlockKey,
                          int lockFlagPos, String aesKeyStr) {
        send(device, (lock, d) -> {
            Error error = admin(lock, adminPs, unlockKey, aesKeyStr);
            callback.onAddICCard(d, error == Error.SUCCESS ? lock.addCard() : 0, error);
        });
    }

    public void deleteICCard(ExtendedBluetoothDevice device, int openId, String lockVersion, String adminPs, String unlockKey,
                             int lockFlagPos, long cardNumber, String aesKeyStr) {
        send(device, (lock, d) -> {
            Error error = admin(lock, adminPs, unlockKey, aesKeyStr);
            if (error == Error.SUCCESS && lock.cards.remove(cardNumber) == null) {
                error = Error.IC_CARD_NOT_EXIST;
            }
            callback.onDeleteICCard(d, cardNumber, error);
        });
    }

    public void modifyICPeriod(ExtendedBluetoothDevice device, int openId, String lockVersion, String adminPs,
                               String unlockKey, int lockFlagPos, long cardNumber, long startDate, long endDate,
                               String aesKeyStr, long timezoneOffset) {
        send(device, (lock, d) -> {
            Error error = admin(lock, adminPs, unlockKey, aesKeyStr);
            if (error == Error.SUCCESS) {
                error = SimulatedLocks.Lock.setPeriod(lock.cards, cardNumber, startDate, endDate, Error.IC_CARD_NOT_EXIST);
            }
            callback.onModifyICCardPeriod(d, cardNumber, startDate, endDate, error);
        });
    }

    public void addFingerPrint(ExtendedBluetoothDevice device, int openId, String lockVersion, String adminPs,
                               String unlockKey, int lockFlagPos, String aesKeyStr) {
        send(device, (lock, d) -> {
            Error error = admin(lock, adminPs, unlockKey, aesKeyStr);
            callback.onAddFingerPrint(d, error == Error.SUCCESS ? lock.addFingerprint() : 0, error);
        });
    }

    public void deleteFingerPrint(ExtendedBluetoothDevice device, int openId, String lockVersion, String adminPs,
                                  String unlockKey, int lockFlagPos, long fingerPrintNumber, String aesKeyStr) {
        send(device, (lock, d) -> {
            Error error = admin(lock, adminPs, unlockKey, aesKeyStr);
            if (error == Error.SUCCESS && lock.fingerprints.remove(fingerPrintNumber) == null) {
                error = Error.FINGERPRINT_NOT_EXIST;
            }
            callback.onDeleteFingerPrint(d, fingerPrintNumber, error);
        });
    }

    public void modifyFingerPrintPeriod(ExtendedBluetoothDevice device, int openId, String lockVersion, String adminPs,
                                        String unlockKey, int lockFlagPos, long fingerPrintNumber, long startDate,
                                        long endDate, String aesKeyStr, long timezoneOffset) {
        send(device, (lock, d) -> {
            Error error = admin(lock, adminPs, unlockKey, aesKeyStr);
            if (error == Error.SUCCESS) {
                error = SimulatedLocks.Lock.setPeriod(lock.fingerprints, fingerPrintNumber, startDate, endDate,
                        Error.FINGERPRINT_NOT_EXIST);
            }
            callback.onModifyFingerPrintPeriod(d, fingerPrintNumber, startDate, endDate, error);
        });
    }
}
