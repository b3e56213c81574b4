package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import co.sybera.app.App;

/**
 * Every method reads or writes the preferences returned by App.sessionController.getPrefs().
 */
public class PrefsUtils {

    /**
     * Keys of the hub's id and token (the hub's device id) preferences.
     */
    public static final String HUB_ID = "hub_id";
    public static final String HUB_TOKEN = "hub_token";

    /**
     * REturn boolean preference
     *
     * @param context - require to access share preferences
     * @param key     - preference key
     * @return true or false
     */
    public static boolean getBooleanPref(Context context, String key) {
        // A missing key and a stored false both read as false. The int, long and string getters
        // below behave the same way with 0 and "".
        return App.sessionController.getPrefs().getBoolean(key, false);
    }

    /**
     * Get int preference value
     *
     * @param context - needed to access shared preferences
     * @param key     - preference key
     * @return 0 or integer value
     */
    public static int getIntPref(Context context, String key) {
        // A key stored under another type makes SharedPreferences throw a ClassCastException.
        return App.sessionController.getPrefs().getInt(key, 0);
    }

    /**
     * Get long preference value
     *
     * @param context - needed to access shared preferences
     * @param key     - preference key
     * @return 0 or long value
     */
    public static long getLongPref(Context context, String key) {
        return App.sessionController.getPrefs().getLong(key, 0);
    }

    /**
     * Get String preference value
     *
     * @param context - needed to access shared preferences
     * @param key     - preference key
     * @return empty or String value
     */
    public static String getStringPref(Context context, String key) {
        return App.sessionController.getPrefs().getString(key, "");
    }

    /**
     * CLear all user data in preferences
     *
     * @param context - to access shared preferences
     */
    public static void clearUserData(Context context) {
        // The keys are overwritten with "" rather than removed. getStringPref returns "" for them
        // either way. Each put is its own apply.
        PrefsUtils.putStringPref(context, "username", "");
        PrefsUtils.putStringPref(context, "useremail", "");
        PrefsUtils.putStringPref(context, "useravatar", "");
        PrefsUtils.putStringPref(context, "usergender", "");
        PrefsUtils.putStringPref(context, "userphone", "");
    }

    /**
     * Save int preference
     *
     * @param context - needed to save to shared preferences
     * @param key     - preference key
     * @param value   - preference value
     */
    public static void putIntPref(Context context, String key, int value) {
        SharedPreferences.Editor editor = App.sessionController.getPrefs().edit();
        editor.putInt(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // it does not block the caller.
        editor.apply();
    }

    /**
     * Save long preference
     *
     * @param context - needed to save to shared preferences
     * @param key     - preference key
     * @param value   - preference value
     */
    public static void putLongPref(Context context, String key, long value) {
        SharedPreferences.Editor editor = App.sessionController.getPrefs().edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Save String preference
     *
     * @param context - needed to save to shared preferences
     * @param key     - preference key
     * @param value   - preference value
     */
    public static void putStringPref(Context context, String key, String value) {
        SharedPreferences.Editor editor = App.sessionController.getPrefs().edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Save boolean preference
     *
     * @param context - needed to save to shared preferences
     * @param key     - preference key
     * @param value   - preference value
     */
    public static void putBooleanPref(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = App.sessionController.getPrefs().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
}
