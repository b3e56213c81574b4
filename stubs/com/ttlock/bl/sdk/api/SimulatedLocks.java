/*
 * Part of the stand-in for the Bluetooth lock SDK (com.ttlock.bl.sdk.*), which no registry here
 * serves: the door locks themselves, simulated in memory. TTLockAPI talks to these instead of a
 * radio. Which locks exist is set from outside: by add(...) (the tests call it) or by the system
 * property "ttlock.sim.locks", read on first use (the start command takes it with -D):
 *
 *   -Dttlock.sim.locks="AA:BB:CC:DD:EE:01|LOCK_0001|1|SN138A;AA:BB:CC:DD:EE:02|LOCK_0002|0"
 *
 * one lock per ';', fields address|name|settingMode (1 or 0)|model number (optional, SN138A if
 * left out). Each lock keeps the state a lock keeps: the data it was initialised with, its
 * passcodes, fingerprints, IC cards, clock, auto-lock time and the operations it has not yet
 * handed out in its log.
 */
package com.ttlock.bl.sdk.api;

import com.ttlock.bl.sdk.entity.Error;
import com.ttlock.bl.sdk.scanner.ExtendedBluetoothDevice;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SimulatedLocks {
    public static final String PROPERTY = "ttlock.sim.locks";

    /** Record types in the operation log, as the app's history list reads them. */
    public static final int RECORD_UNLOCK = 1;
    public static final int RECORD_LOCK = 11;

    private static final Map<String, Lock> LOCKS = new LinkedHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static boolean propertyRead;

    private SimulatedLocks() {
    }

    /** Adds (or replaces) a lock with this address; it is in range and its battery is full. */
    public static synchronized Lock add(String address, String name, boolean settingMode, String modelNumber) {
        readProperty();
        Lock lock = new Lock(address, name, settingMode, modelNumber);
        LOCKS.put(address.toUpperCase(Locale.US), lock);
        return lock;
    }

    public static Lock add(String address, String name, boolean settingMode) {
        return add(address, name, settingMode, "SN138A");
    }

    public static synchronized void clear() {
        propertyRead = true;
        LOCKS.clear();
    }

    /** The lock with this address (any case), or null. */
    public static synchronized Lock get(String address) {
        readProperty();
        return address == null ? null : LOCKS.get(address.toUpperCase(Locale.US));
    }

    public static synchronized List<Lock> all() {
        readProperty();
        return new ArrayList<>(LOCKS.values());
    }

    private static void readProperty() {
        if (propertyRead) {
            return;
        }
        propertyRead = true;
        String value = System.getProperty(PROPERTY, "");
        for (String entry : value.split(";")) {
            String[] f = entry.trim().split("\\|");
            if (f.length >= 2 && !f[0].isEmpty()) {
                boolean settingMode = f.length > 2 && "1".equals(f[2].trim());
                String model = f.length > 3 ? f[3].trim() : "SN138A";
                Lock lock = new Lock(f[0].trim(), f[1].trim(), settingMode, model);
                LOCKS.put(lock.address.toUpperCase(Locale.US), lock);
            }
        }
    }

    static String digits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    static String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format(Locale.US, "%02x", RANDOM.nextInt(256)));
        }
        return sb.toString();
    }

    /** One simulated lock. */
    public static final class Lock {
        public final String address;
        public final String name;
        public final String modelNumber;
        public volatile boolean settingMode;
        /** Out of range, the lock is not found by a scan and a connection to it fails. */
        public volatile boolean inRange = true;
        /** A lock that has stopped answering (a jammed link): a connection to it is neither made nor refused. */
        public volatile boolean answering = true;
        public volatile int battery = 100;
        /** Version data the lock reports at initialisation (the app reads them back from its server). */
        public int protocolType = 5;
        public int protocolVersion = 3;
        public int scene = 2;
        public int groupId = 1;
        public String hardwareRevision = "1.0";
        public String firmwareRevision = "4.1.0";
        /** Feature bits: passcodes, IC cards, fingerprints, auto-lock. */
        public int specialValue = 0x1 | 0x8 | 0x10 | 0x20;

        // Set by initialize(), cleared by a factory reset
        String lockVersion;
        String adminPs;
        String unlockKey;
        String aesKeyStr;
        String adminKeyboardPwd;
        String deletePwd;
        String pwdInfo;
        long pwdTimestamp;
        int lockFlagPos;

        /** The lock clock minus the phone clock, in ms. */
        long clockOffset;
        int autoLockSeconds;
        /** password -> {keyboardPwdType, startDate, endDate} */
        final Map<String, long[]> passcodes = new LinkedHashMap<>();
        /** number -> {startDate, endDate} */
        final Map<Long, long[]> fingerprints = new LinkedHashMap<>();
        final Map<Long, long[]> cards = new LinkedHashMap<>();
        /** Log entries not yet read, as JSON objects. */
        final List<String> records = new ArrayList<>();
        long lastFingerprint;

        Lock(String address, String name, boolean settingMode, String modelNumber) {
            this.address = address;
            this.name = name;
            this.settingMode = settingMode;
            this.modelNumber = modelNumber;
        }

        public ExtendedBluetoothDevice device() {
            return new ExtendedBluetoothDevice(address, name, settingMode, battery);
        }

        public boolean isInitialized() {
            return unlockKey != null;
        }

        public long time() {
            return System.currentTimeMillis() + clockOffset;
        }

        public Map<String, long[]> getPasscodes() {
            return passcodes;
        }

        public Map<Long, long[]> getFingerprints() {
            return fingerprints;
        }

        public Map<Long, long[]> getCards() {
            return cards;
        }

        public int getAutoLockSeconds() {
            return autoLockSeconds;
        }

        public String getAdminKeyboardPwd() {
            return adminKeyboardPwd;
        }

        public int getLockFlagPos() {
            return lockFlagPos;
        }

        /** The log entries not yet read by the app, as JSON objects (recordType, success, uid, lockDate). */
        public List<String> getRecords() {
            return new ArrayList<>(records);
        }

        /** Makes this lock's credentials and leaves setting mode; the app registers the lock with them. */
        Error initialize() {
            if (!settingMode) {
                return Error.NOT_IN_SETTING_MODE;
            }
            factoryReset();
            lockVersion = String.format(Locale.US,
                    "{\"protocolType\":%d,\"protocolVersion\":%d,\"scene\":%d,\"groupId\":%d}",
                    protocolType, protocolVersion, scene, groupId);
            adminPs = hex(5);
            unlockKey = hex(5);
            aesKeyStr = hex(16);
            adminKeyboardPwd = digits(7);
            deletePwd = digits(7);
            pwdInfo = hex(24);
            pwdTimestamp = time();
            settingMode = false;
            return Error.SUCCESS;
        }

        void factoryReset() {
            lockVersion = adminPs = unlockKey = aesKeyStr = adminKeyboardPwd = deletePwd = pwdInfo = null;
            pwdTimestamp = 0;
            lockFlagPos = 0;
            autoLockSeconds = 0;
            passcodes.clear();
            fingerprints.clear();
            cards.clear();
            records.clear();
        }

        /** The check made on every command: the key's unlock key and AES key must be this lock's. */
        Error checkKey(String unlockKey, String aesKeyStr) {
            if (!isInitialized() || !this.unlockKey.equals(unlockKey) || !this.aesKeyStr.equals(aesKeyStr)) {
                return Error.KEY_INVALID;
            }
            return Error.SUCCESS;
        }

        /** Administrator commands also need the admin password. */
        Error checkAdmin(String adminPs, String unlockKey, String aesKeyStr) {
            Error error = checkKey(unlockKey, aesKeyStr);
            if (error == Error.SUCCESS && !this.adminPs.equals(adminPs)) {
                return Error.KEY_INVALID;
            }
            return error;
        }

        Error checkAes(String aesKeyStr) {
            return isInitialized() && this.aesKeyStr.equals(aesKeyStr) ? Error.SUCCESS : Error.KEY_INVALID;
        }

        /** A date of 0 sets no bound on that side. */
        boolean inPeriod(long startDate, long endDate) {
            long now = time();
            return (startDate == 0 || now >= startDate) && (endDate == 0 || now <= endDate);
        }

        void log(int recordType, boolean success, int uid, long lockDate) {
            records.add(String.format(Locale.US,
                    "{\"recordType\":%d,\"success\":%d,\"uid\":%d,\"lockDate\":%d,\"password\":\"\"}",
                    recordType, success ? 1 : 0, uid, lockDate));
        }

        /** The entries since the last read, as a JSON array; they are handed out once. */
        String takeLog() {
            String json = "[" + String.join(",", records) + "]";
            records.clear();
            return json;
        }

        static Error checkPasscode(String password) {
            return password != null && password.matches("[0-9]{4,9}") ? Error.SUCCESS : Error.PASSWORD_LENGTH_INVALID;
        }

        Error addPasscode(int type, String password, long startDate, long endDate) {
            Error error = checkPasscode(password);
            if (error != Error.SUCCESS) {
                return error;
            }
            if (passcodes.containsKey(password) || password.equals(adminKeyboardPwd)) {
                return Error.PASSWORD_EXIST;
            }
            passcodes.put(password, new long[]{type, startDate, endDate});
            return Error.SUCCESS;
        }

        /** An empty new password keeps the old one and changes only its period; the type stays. */
        Error modifyPasscode(String oldPassword, String newPassword, long startDate, long endDate) {
            if (!passcodes.containsKey(oldPassword)) {
                return Error.PASSWORD_NOT_EXIST;
            }
            String password = newPassword == null || newPassword.isEmpty() ? oldPassword : newPassword;
            if (!password.equals(oldPassword)) {
                Error error = checkPasscode(password);
                if (error != Error.SUCCESS) {
                    return error;
                }
                if (passcodes.containsKey(password) || password.equals(adminKeyboardPwd)) {
                    return Error.PASSWORD_EXIST;
                }
            }
            long type = passcodes.remove(oldPassword)[0];
            passcodes.put(password, new long[]{type, startDate, endDate});
            return Error.SUCCESS;
        }

        Error deletePasscode(String password) {
            return passcodes.remove(password) != null ? Error.SUCCESS : Error.PASSWORD_NOT_EXIST;
        }

        Error setAdminPasscode(String password) {
            Error error = checkPasscode(password);
            if (error != Error.SUCCESS) {
                return error;
            }
            if (passcodes.containsKey(password)) {
                return Error.PASSWORD_EXIST;
            }
            adminKeyboardPwd = password;
            return Error.SUCCESS;
        }

        /** Drops every keyboard passcode and makes new passcode data for the app to send on. */
        void resetPasscodes() {
            passcodes.clear();
            pwdInfo = hex(24);
            pwdTimestamp = time();
        }

        long addFingerprint() {
            long number = ++lastFingerprint;
            fingerprints.put(number, new long[]{0, 0});
            return number;
        }

        /** The card held to the lock: its number is the card's own, here a random one. */
        long addCard() {
            long number;
            do {
                number = 1000000000L + (RANDOM.nextLong() & Long.MAX_VALUE) % 9000000000L;
            } while (cards.containsKey(number));
            cards.put(number, new long[]{0, 0});
            return number;
        }

        static Error setPeriod(Map<Long, long[]> items, long number, long startDate, long endDate, Error missing) {
            long[] period = items.get(number);
            if (period == null) {
                return missing;
            }
            if (endDate != 0 && endDate < startDate) {
                return Error.INVALID_PARAMETER;
            }
            period[0] = startDate;
            period[1] = endDate;
            return Error.SUCCESS;
        }
    }
}
