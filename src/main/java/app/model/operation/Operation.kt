/*
 * Plain enum of lock commands with no fields or behaviour. Kotlin numbers the constants by
 * declaration order, with UNLOCK at ordinal 0 and SET_LOCK_TIME_CUSTOM at ordinal 32, so inserting
 * or reordering entries shifts every later ordinal that ordinal-based code depends on.
 */
package app.model.operation

/**
 * The lock operations the session controller can hold while it connects to a lock (see
 * app/lock/SwitchMaps.java, which maps all 33 by ordinal). Also imported as OperationType.
 */
enum class Operation {
    UNLOCK,
    CLICK_UNLOCK,
    CLICK_LOCK,
    SET_ADMIN_KEYBOARD_PASSWORD,
    SET_DELETE_PASSWORD,
    SET_LOCK_TIME,
    RESET_KEYBOARD_PASSWORD,
    RESET_EKEY,
    RESET_LOCK,
    GET_LOCK_TIME,
    ADD_PASSCODE_PERMANENT,
    ADD_PASSCODE_TEMPORALY,
    MODIFY_SHARE_PASS,
    MODIFY_KEYNAME,
    GET_OPERATE_LOG,
    SET_DOOR_NAME,
    READ_DEVICE_INFO,
    SEARCH_AUTO_LOCK,
    ADD_IC_CARD,
    DELETE_IC_CARD,
    MODIFY_IC_CARD,
    CLEAR_IC_CARD,
    ADD_FP,
    DELETE_FP,
    MODIFY_FP,
    CLEAR_FP,
    ADD_ADMIN,
    LOCKCAR_UP,
    LOCKCAR_DOWN,
    CHECK_LOCKTIME,
    SET_AUTO_LOCK,
    DELETE_ONE_KEYBOARDPASSWORD,
    SET_LOCK_TIME_CUSTOM
}
