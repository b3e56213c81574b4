/*
 * Part of the stand-in for the Bluetooth lock SDK (com.ttlock.bl.sdk.*), which no registry here
 * serves: the interface through which TTLockAPI reports scan results, connections and the
 * answers of the locks to the app (the app's SessionController implements it). Every answer
 * carries an Error, SUCCESS when the lock carried out the command. All calls arrive on the main
 * thread.
 */
package com.ttlock.bl.sdk.api;

import com.ttlock.bl.sdk.entity.Error;
import com.ttlock.bl.sdk.scanner.ExtendedBluetoothDevice;

/**
 * Every method here is abstract with no default body, so a class implementing this interface must
 * supply all of them, and the device argument of each answer names the lock it came from.
 */
public interface TTLockCallback {

    void onFoundDevice(ExtendedBluetoothDevice device);

    void onDeviceConnected(ExtendedBluetoothDevice device);

    void onDeviceDisconnected(ExtendedBluetoothDevice device);

    /** The data a lock makes when it is initialised, for the app to register it. */
    void onLockInitialize(ExtendedBluetoothDevice device, String lockVersion, String adminPs, String unlockKey,
                          String adminKeyboardPwd, String deletePwd, String pwdInfo, long timestamp,
                          String aesKeyStr, int specialValue, String modelNumber, String hardwareRevision,
                          String firmwareRevision, Error error);

    void onUnlock(ExtendedBluetoothDevice device, int uid, long lockTime, Error error);

    void onLock(ExtendedBluetoothDevice device, int uid, long lockTime, Error error);

    void onAddKeyboardPassword(ExtendedBluetoothDevice device, String password, long startDate, long endDate, Error error);

    void onModifyKeyboardPassword(ExtendedBluetoothDevice device, String originalPassword, String newPassword, Error error);

    void onDeleteOneKeyboardPassword(ExtendedBluetoothDevice device, String password, Error error);

    void onSetAdminKeyboardPassword(ExtendedBluetoothDevice device, String adminKeyboardPwd, Error error);

    void onResetKeyboardPassword(ExtendedBluetoothDevice device, String pwdInfo, long timestamp, Error error);

    void onResetEKey(ExtendedBluetoothDevice device, int lockFlagPos, Error error);

    void onResetLock(ExtendedBluetoothDevice device, Error error);

    /** records: the operations the lock saw since its log was last read, as a JSON array. */
    void onGetOperateLog(ExtendedBluetoothDevice device, String records, Error error);

    void onGetLockTime(ExtendedBluetoothDevice device, long lockTime, Error error);

    void onSetLockTime(ExtendedBluetoothDevice device, Error error);

    void onSearchAutoLockTime(ExtendedBluetoothDevice device, int currentTime, int minTime, int maxTime, Error error);

    void onModifyAutoLockTime(ExtendedBluetoothDevice device, int autoLockTime, Error error);

    void onAddICCard(ExtendedBluetoothDevice device, long cardNumber, Error error);

    void onModifyICCardPeriod(ExtendedBluetoothDevice device, long cardNumber, long startDate, long endDate, Error error);

    void onDeleteICCard(ExtendedBluetoothDevice device, long cardNumber, Error error);

    void onAddFingerPrint(ExtendedBluetoothDevice device, long fingerPrintNumber, Error error);

    void onModifyFingerPrintPeriod(ExtendedBluetoothDevice device, long fingerPrintNumber, long startDate, long endDate, Error error);

    void onDeleteFingerPrint(ExtendedBluetoothDevice device, long fingerPrintNumber, Error error);
}
