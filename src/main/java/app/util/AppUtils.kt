/*
 * Gathers app-wide helpers in one singleton: server settings resolved from preferences, system
 * properties and defaults, the version and network checks, logging to the platform log, and
 * dialogs, toasts and one progress dialog. Dialogs go only to a FragmentActivity that is neither
 * finishing nor past saving its state; when the given context is not one, the activity App reports
 * in front is used instead. The only state kept is the progress dialog, which
 * showProgressWithMessage replaces and dismissProgress clears.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.dialog.AlertDialogFragment
import app.dialog.ConfirmDialogFragment
import co.sybera.app.App
import co.sybera.app.view.ProgressAlert

/**
 * App-wide helpers: alerts, toasts, the progress dialog, logging, the network check and the
 * server settings. Reached as AppUtils.x(), AppUtils.instance.x() and AppUtils.getInstance().x().
 */
object AppUtils {

    private const val TAG = "AppUtils"

    /** Used when no base URL is set (preference "api_base_url" or system property "api.base_url"). */
    private const val DEFAULT_BASE_URL = "http://127.0.0.1:8080/"

    /**
     * Points at the object itself, so Java callers writing AppUtils.instance.x() reach the same
     * singleton as Kotlin callers.
     */
    @JvmField
    val instance: AppUtils = this

    /** The progress dialog on screen, if any. */
    private var progress: ProgressAlert? = null

    @JvmStatic
    fun getInstance(): AppUtils = this

    /**
     * Nested logger, for callers that log through AppUtils.Logger.
     */
    object Logger {
        fun logThrowable(throwable: Throwable) {
            AppUtils.logThrowable(throwable)
        }
    }

    //========================SETTINGS========================

    /**
     * A value stored in the preferences wins, then the system property, then the default.
     */
    private fun setting(prefKey: String, propertyKey: String, defaultValue: String): String {
        // Without an application context, before App.onCreate has run, the preference lookup is
        // skipped and only the system property or the default can apply.
        val context = App.appContext
        if (context != null) {
            val stored = PrefsUtils.getStringPref(context, prefKey)
            // An empty stored string counts as unset, so a cleared preference falls back to the
            // property.
            if (!stored.isNullOrEmpty()) {
                return stored
            }
        }
        // The two-argument getProperty returns the default when the property is absent, so with
        // the non-null defaults passed here the result is never null.
        return System.getProperty(propertyKey, defaultValue)!!
    }

    fun getApiBaseUrl(): String {
        val url = setting("api_base_url", "api.base_url", DEFAULT_BASE_URL)
        // Forces exactly one trailing slash so page paths can be appended directly: a value ending
        // in api becomes api/, while one already ending in a slash is kept as is.
        return if (url.endsWith("/")) url else "$url/"
    }

    fun getClientId(): String = setting("client_id", "api.client_id", "co.sybera.app")

    fun getClientSecret(): String = setting("client_secret", "api.client_secret", "co.sybera.app.secret")

    /**
     * Relies on getApiBaseUrl ending in a slash, so the path joins as base plus faq without a
     * doubled or missing separator.
     */
    fun getFaqUrl(): String = getApiBaseUrl() + "faq"

    fun getAboutUsUrl(): String = getApiBaseUrl() + "about"

    val termsOfServiceUrl: String
        get() = getApiBaseUrl() + "privacy"

    /** The version name of the installed package, or "" when it cannot be read. */
    val appVersion: String
        get() {
            // No context yet means no package manager to ask, so the empty string is returned.
            val context = App.appContext ?: return ""
            return try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
            } catch (e: Exception) {
                ""
            }
        }

    //========================TIME AND NETWORK========================

    fun currentTimeMillis(): Long = System.currentTimeMillis()

    fun isNetworkAvailable(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                ?: return false
        val info = manager.activeNetworkInfo
        // Only a network that exists and reports itself connected counts; a network still
        // connecting gives false.
        return info != null && info.isConnected
    }

    //========================LOGGING========================

    fun logMessage(logLevel: Int, message: String?) {
        Log.println(logLevel, TAG, message ?: "null")
    }

    fun writeLog(logLevel: Int, tag: String, message: String?) {
        Log.println(logLevel, tag, message ?: "null")
    }

    fun logDebug(message: String?) {
        logMessage(Log.DEBUG, message)
    }

    fun log(message: String?) {
        logMessage(Log.DEBUG, message)
    }

    fun logThrowable(throwable: Throwable) {
        // When the throwable has no message its class name is logged instead, and the throwable
        // itself is passed so its stack trace is written too.
        Log.e(TAG, throwable.message ?: throwable.javaClass.simpleName, throwable)
    }

    //========================DIALOGS========================

    /**
     * The activity to show a dialog on: the given one, else the activity in front.
     */
    private fun hostOf(context: Context?): FragmentActivity? {
        // A context that is not a FragmentActivity, such as the application context, falls back to
        // the activity App tracks as current.
        val host = context as? FragmentActivity ?: App.getCurrentActivity() as? FragmentActivity
        // Showing a DialogFragment commits a fragment transaction, which throws
        // IllegalStateException after the state is saved, so such a host gets no dialog.
        if (host == null || host.isFinishing || host.supportFragmentManager.isStateSaved) {
            return null
        }
        return host
    }

    fun showAlert(context: Context?, message: String?) {
        val host = hostOf(context) ?: return
        val dialog = AlertDialogFragment()
        // A null message shows as an empty alert with a single OK button.
        dialog.setContent(message ?: "", "OK")
        dialog.show(host.supportFragmentManager, "alert")
    }

    fun showAlertWithListener(activity: Activity?, message: String, button: String, listener: AlertDialogFragment.AlertListener) {
        val host = hostOf(activity) ?: return
        val dialog = AlertDialogFragment()
        dialog.setContent(message, button)
        dialog.setListener(listener)
        dialog.show(host.supportFragmentManager, "alert")
    }

    fun showConfirmDialog(activity: Activity?, message: String, yes: String, no: String, listener: ConfirmDialogFragment.ConfirmListener) {
        val host = hostOf(activity) ?: return
        val dialog = ConfirmDialogFragment()
        dialog.setContentWithButtons(message, yes, no)
        dialog.setListener(listener)
        dialog.show(host.supportFragmentManager, "confirm")
    }

    fun showToast(message: String?) {
        val context = App.appContext ?: return
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    //========================PROGRESS========================

    fun showProgress(context: Context?) {
        showProgressWithMessage(context, null)
    }

    /** One progress dialog at a time: a new one replaces the one on screen. */
    fun showProgressWithMessage(context: Context?, message: String?) {
        // For a missing context or a finishing activity nothing happens, and any dialog already on
        // screen stays.
        if (context == null || (context is Activity && context.isFinishing)) {
            return
        }
        // Dismissing first keeps at most one progress dialog tracked, so the previous one is not
        // left on screen without a reference.
        dismissProgress()
        val alert = ProgressAlert(context)
        if (message != null) {
            alert.setMessage(message)
        }
        alert.show()
        progress = alert
    }

    fun dismissProgress() {
        val alert = progress ?: return
        // The field is cleared before dismissing, so a second call right after finds nothing and
        // returns.
        progress = null
        if (alert.isShowing) {
            alert.dismiss()
        }
    }
}
