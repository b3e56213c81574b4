/*
 * Holds two lookup tables that turn an Operation constant into a small case number, so a switch
 * can branch on an int read at index ordinal() instead of on the enum itself. Both arrays are
 * sized by Operation.values().length, so every constant's ordinal is a valid index, and any
 * constant the static block does not assign reads as 0. The two tables assign the same 33
 * constants in different orders, so one number means a different operation in each table. Code
 * that reads one table must use that table's numbering.
 */
package app.lock;

import app.model.operation.Operation;

// Ordinal lookup tables for switches over Operation.
public final class SwitchMaps {
    /**
     * Case numbers 1 to 33 for one switch. For example, UNLOCK reads 1 here and ADD_ADMIN reads
     * 27.
     */
    public static final int[] $SwitchMap$app$model$operation$Operation = new int[Operation.values().length];
    /**
     * Declared without an initializer, so the static block must assign it exactly once before any
     * use. That happens right after the first table is filled.
     */
    public static final int[] $SwitchMap$app$model$operation$Operation$;

    static {
        // Each assignment is keyed by ordinal, not by where a constant sits in this list, so
        // reordering the enum's constants keeps these lookups correct. Numbers only need to be
        // distinct within one table.
        $SwitchMap$app$model$operation$Operation[Operation.UNLOCK.ordinal()] = 1;
        $SwitchMap$app$model$operation$Operation[Operation.CLICK_UNLOCK.ordinal()] = 2;
        $SwitchMap$app$model$operation$Operation[Operation.CLICK_LOCK.ordinal()] = 3;
        $SwitchMap$app$model$operation$Operation[Operation.SET_ADMIN_KEYBOARD_PASSWORD.ordinal()] = 4;
        $SwitchMap$app$model$operation$Operation[Operation.SET_DELETE_PASSWORD.ordinal()] = 5;
        $SwitchMap$app$model$operation$Operation[Operation.SET_LOCK_TIME.ordinal()] = 6;
        $SwitchMap$app$model$operation$Operation[Operation.RESET_KEYBOARD_PASSWORD.ordinal()] = 7;
        $SwitchMap$app$model$operation$Operation[Operation.RESET_EKEY.ordinal()] = 8;
        $SwitchMap$app$model$operation$Operation[Operation.RESET_LOCK.ordinal()] = 9;
        $SwitchMap$app$model$operation$Operation[Operation.GET_LOCK_TIME.ordinal()] = 10;
        $SwitchMap$app$model$operation$Operation[Operation.ADD_PASSCODE_PERMANENT.ordinal()] = 11;
        $SwitchMap$app$model$operation$Operation[Operation.ADD_PASSCODE_TEMPORALY.ordinal()] = 12;
        $SwitchMap$app$model$operation$Operation[Operation.MODIFY_SHARE_PASS.ordinal()] = 13;
        $SwitchMap$app$model$operation$Operation[Operation.MODIFY_KEYNAME.ordinal()] = 14;
        $SwitchMap$app$model$operation$Operation[Operation.GET_OPERATE_LOG.ordinal()] = 15;
        $SwitchMap$app$model$operation$Operation[Operation.SET_DOOR_NAME.ordinal()] = 16;
        $SwitchMap$app$model$operation$Operation[Operation.READ_DEVICE_INFO.ordinal()] = 17;
        $SwitchMap$app$model$operation$Operation[Operation.SEARCH_AUTO_LOCK.ordinal()] = 18;
        $SwitchMap$app$model$operation$Operation[Operation.ADD_IC_CARD.ordinal()] = 19;
        $SwitchMap$app$model$operation$Operation[Operation.DELETE_IC_CARD.ordinal()] = 20;
        $SwitchMap$app$model$operation$Operation[Operation.MODIFY_IC_CARD.ordinal()] = 21;
        $SwitchMap$app$model$operation$Operation[Operation.CLEAR_IC_CARD.ordinal()] = 22;
        $SwitchMap$app$model$operation$Operation[Operation.ADD_FP.ordinal()] = 23;
        $SwitchMap$app$model$operation$Operation[Operation.DELETE_FP.ordinal()] = 24;
        $SwitchMap$app$model$operation$Operation[Operation.MODIFY_FP.ordinal()] = 25;
        $SwitchMap$app$model$operation$Operation[Operation.CLEAR_FP.ordinal()] = 26;
        // ADD_ADMIN gets 27 here but 1 in the second table. A number taken from one table
        // therefore cannot be checked against cases written for the other.
        $SwitchMap$app$model$operation$Operation[Operation.ADD_ADMIN.ordinal()] = 27;
        $SwitchMap$app$model$operation$Operation[Operation.LOCKCAR_UP.ordinal()] = 28;
        $SwitchMap$app$model$operation$Operation[Operation.LOCKCAR_DOWN.ordinal()] = 29;
        $SwitchMap$app$model$operation$Operation[Operation.CHECK_LOCKTIME.ordinal()] = 30;
        $SwitchMap$app$model$operation$Operation[Operation.SET_AUTO_LOCK.ordinal()] = 31;
        $SwitchMap$app$model$operation$Operation[Operation.DELETE_ONE_KEYBOARDPASSWORD.ordinal()] = 32;
        $SwitchMap$app$model$operation$Operation[Operation.SET_LOCK_TIME_CUSTOM.ordinal()] = 33;
        // Same size as the first table, for the same reason. Until an entry is filled it is 0, a
        // value no assignment here uses.
        $SwitchMap$app$model$operation$Operation$ = new int[Operation.values().length];
        // Numbering for this second switch starts from ADD_ADMIN, and UNLOCK, which is 1 in the
        // first table, becomes 2.
        $SwitchMap$app$model$operation$Operation$[Operation.ADD_ADMIN.ordinal()] = 1;
        $SwitchMap$app$model$operation$Operation$[Operation.UNLOCK.ordinal()] = 2;
        $SwitchMap$app$model$operation$Operation$[Operation.CLICK_UNLOCK.ordinal()] = 3;
        $SwitchMap$app$model$operation$Operation$[Operation.CLICK_LOCK.ordinal()] = 4;
        $SwitchMap$app$model$operation$Operation$[Operation.SET_ADMIN_KEYBOARD_PASSWORD.ordinal()] = 5;
        $SwitchMap$app$model$operation$Operation$[Operation.SET_DELETE_PASSWORD.ordinal()] = 6;
        $SwitchMap$app$model$operation$Operation$[Operation.SET_LOCK_TIME.ordinal()] = 7;
        $SwitchMap$app$model$operation$Operation$[Operation.SET_LOCK_TIME_CUSTOM.ordinal()] = 8;
        $SwitchMap$app$model$operation$Operation$[Operation.RESET_KEYBOARD_PASSWORD.ordinal()] = 9;
        $SwitchMap$app$model$operation$Operation$[Operation.RESET_EKEY.ordinal()] = 10;
        $SwitchMap$app$model$operation$Operation$[Operation.RESET_LOCK.ordinal()] = 11;
        $SwitchMap$app$model$operation$Operation$[Operation.SET_AUTO_LOCK.ordinal()] = 12;
        $SwitchMap$app$model$operation$Operation$[Operation.GET_OPERATE_LOG.ordinal()] = 13;
        $SwitchMap$app$model$operation$Operation$[Operation.GET_LOCK_TIME.ordinal()] = 14;
        $SwitchMap$app$model$operation$Operation$[Operation.MODIFY_SHARE_PASS.ordinal()] = 15;
        $SwitchMap$app$model$operation$Operation$[Operation.LOCKCAR_UP.ordinal()] = 16;
        $SwitchMap$app$model$operation$Operation$[Operation.LOCKCAR_DOWN.ordinal()] = 17;
        $SwitchMap$app$model$operation$Operation$[Operation.ADD_PASSCODE_PERMANENT.ordinal()] = 18;
        $SwitchMap$app$model$operation$Operation$[Operation.ADD_PASSCODE_TEMPORALY.ordinal()] = 19;
        $SwitchMap$app$model$operation$Operation$[Operation.ADD_IC_CARD.ordinal()] = 20;
        $SwitchMap$app$model$operation$Operation$[Operation.MODIFY_IC_CARD.ordinal()] = 21;
        $SwitchMap$app$model$operation$Operation$[Operation.DELETE_IC_CARD.ordinal()] = 22;
        $SwitchMap$app$model$operation$Operation$[Operation.CLEAR_IC_CARD.ordinal()] = 23;
        $SwitchMap$app$model$operation$Operation$[Operation.ADD_FP.ordinal()] = 24;
        $SwitchMap$app$model$operation$Operation$[Operation.MODIFY_FP.ordinal()] = 25;
        $SwitchMap$app$model$operation$Operation$[Operation.DELETE_FP.ordinal()] = 26;
        $SwitchMap$app$model$operation$Operation$[Operation.CLEAR_FP.ordinal()] = 27;
        $SwitchMap$app$model$operation$Operation$[Operation.DELETE_ONE_KEYBOARDPASSWORD.ordinal()] = 28;
        $SwitchMap$app$model$operation$Operation$[Operation.SET_DOOR_NAME.ordinal()] = 29;
        $SwitchMap$app$model$operation$Operation$[Operation.READ_DEVICE_INFO.ordinal()] = 30;
        $SwitchMap$app$model$operation$Operation$[Operation.SEARCH_AUTO_LOCK.ordinal()] = 31;
        $SwitchMap$app$model$operation$Operation$[Operation.CHECK_LOCKTIME.ordinal()] = 32;
        // Last of 33 assignments. MODIFY_KEYNAME is 33 here and 14 in the first table, so both
        // tables cover the range 1 to 33 with no gaps.
        $SwitchMap$app$model$operation$Operation$[Operation.MODIFY_KEYNAME.ordinal()] = 33;
    }
}
