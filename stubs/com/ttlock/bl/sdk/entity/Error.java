/*
 * Stand-in for the lock SDK's result code (com.ttlock.bl.sdk.entity.Error), not served by any
 * registry here. Every answer of the simulated locks carries one: SUCCESS, or the reason the
 * lock refused the command. The app reads errorCode (it treats "0x31" / "key invalid" as a key
 * the lock no longer accepts) and description (shown to the user).
 */
package com.ttlock.bl.sdk.entity;

/**
 * Each constant fixes its code string and text when it is declared, and both fields are final, so
 * neither changes afterwards.
 */
public enum Error {
    SUCCESS("0x00", "success"),
    LOCK_NOT_CONNECTED("0x01", "lock not connected"),
    NOT_IN_SETTING_MODE("0x02", "lock is not in setting mode"),
    KEY_INVALID("0x31", "key invalid"),
    KEY_OUT_OF_PERIOD("0x32", "key is outside its validity period"),
    PASSWORD_EXIST("0x41", "password already exists"),
    PASSWORD_NOT_EXIST("0x42", "password does not exist"),
    PASSWORD_LENGTH_INVALID("0x43", "password must be 4 to 9 digits"),
    FINGERPRINT_NOT_EXIST("0x44", "fingerprint does not exist"),
    IC_CARD_NOT_EXIST("0x45", "IC card does not exist"),
    INVALID_PARAMETER("0x46", "invalid parameter");

    private final String errorCode;
    private final String description;

    Error(String errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }
}
