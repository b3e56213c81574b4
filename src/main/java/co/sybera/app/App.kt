/*
 * Tracks process-wide state for code that holds no activity reference: the application context,
 * the activity in front, and the single SessionController created at start. The companion exposes
 * these to Java as static members and delegates lock calls to the controller. The front activity
 * is held weakly, so this reference never keeps it alive.
 */
package co.sybera.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import app.ble.DeviceWrapper
import app.network.LockCallback
import com.ttlock.bl.sdk.api.TTLockAPI
import java.lang.ref.WeakReference

/**
 * Holds the application context, the activity in front and the session controller that owns
 * the lock API, the database session and the current lock operation.
 */
class App : Application(), Application.ActivityLifecycleCallbacks {

    companion object {

        /** Created in onCreate; Java reads it as the static field App.sessionController. */
        lateinit var sessionController: SessionController

        @JvmField
        var appContext: Context? = null

        /** The activity most recently resumed, until it is destroyed. */
        private var currentActivityRef: WeakReference<Activity>? = null

        @JvmStatic
        fun getAppContext(): Context? = appContext

        @JvmStatic
        fun getCurrentActivity(): Activity? = currentActivityRef?.get()

        /**
         * Like every member that reads sessionController, this throws
         * UninitializedPropertyAccessException if called before onCreate has run.
         */
        @JvmStatic
        fun getLockApi(): TTLockAPI? = sessionController.lockApi

        /** The lock callback the session controller reports to. */
        var callback: LockCallback<in DeviceWrapper>?
            get() = sessionController.callback
            set(value) {
                sessionController.callback = value
            }

        @JvmStatic
        fun currentAddress(): String? = sessionController.currentAddress
    }

    override fun onCreate() {
        super.onCreate()
        // The context is stored before the controller is created, so anything reading
        // App.appContext from then on finds it set.
        appContext = applicationContext
        registerActivityLifecycleCallbacks(this)
        sessionController = SessionController(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        currentActivityRef = WeakReference(activity)
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        // Resume updates the reference as well as creation, so returning to an older activity
        // makes it current again.
        currentActivityRef = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The reference is cleared only when the destroyed activity is the current one; destroying
        // a background activity leaves the front one in place.
        if (currentActivityRef?.get() === activity) {
            currentActivityRef = null
        }
    }
}
