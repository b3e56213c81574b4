/*
 * Gives every screen the same lifecycle skeleton plus shared helpers: fragment replacement guarded
 * against inactive activities, keyboard hiding, transitions, and the lock scan with its location
 * permission request. Requests registered with registerDestroyCallback are cancelled in onDestroy
 * before the superclass tears the activity down.
 */
package co.sybera.app.base

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import app.api.request.ApiRequest
import app.ui.fragment.BaseFragment2
import co.sybera.app.App
import co.sybera.app.service.StarterAlarmService

/**
 * Base of every activity. onCreate sets the layout from getLayoutResId, then calls initViews and
 * initListeners; onResume calls startLoading, so a subclass guards work it wants done once.
 */
abstract class BaseActivity : AppCompatActivity() {

    /** Requests to cancel when the activity is destroyed */
    private var pendingRequests: ArrayList<ApiRequest<*>>? = null

    @LayoutRes
    protected abstract fun getLayoutResId(): Int

    /** Called from onCreate once the layout is set. */
    protected abstract fun initViews()

    /** Called from onCreate after initViews. */
    protected abstract fun initListeners()

    /** Called from onResume. */
    protected abstract fun startLoading()

    val appContext: Context
        get() = applicationContext

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set before initViews, so subclasses can look up their views there.
        setContentView(getLayoutResId())
        initViews()
        initListeners()
    }

    override fun onResume() {
        super.onResume()
        startLoading()
    }

    override fun onDestroy() {
        // Each registered request is cancelled and the list emptied before super.onDestroy runs.
        pendingRequests?.forEach { it.cancelRequest() }
        pendingRequests?.clear()
        super.onDestroy()
    }

    /** False once the activity is finishing or destroyed. */
    fun isActive(): Boolean {
        return !isFinishing && !isDestroyed
    }

    fun registerDestroyCallback(request: ApiRequest<*>?) {
        // The list is created on the first call even for a null request, which is then not added.
        if (pendingRequests == null) {
            pendingRequests = ArrayList()
        }
        if (request != null) {
            pendingRequests!!.add(request)
        }
    }

    fun unregisterDestroyCallback(request: ApiRequest<*>?) {
        if (request != null) {
            pendingRequests?.remove(request)
        }
    }

    /**
     * Replaces the fragment in the container; the tag (and back stack name) is the fragment's
     * screen name, so findFragmentByTag finds it again.
     */
    fun replaceFragment(@IdRes containerId: Int, fragment: BaseFragment2, addToBackStack: Boolean) {
        replaceFragmentAnimated(containerId, fragment, addToBackStack, false)
    }

    fun replaceFragmentAnimated(@IdRes containerId: Int, fragment: BaseFragment2, addToBackStack: Boolean, animated: Boolean) {
        // On a finishing or destroyed activity the replacement is skipped entirely and nothing is
        // committed.
        if (isActive()) {
            val trans: FragmentTransaction = supportFragmentManager.beginTransaction()
            if (animated) {
                // The four animations are enter, exit and the reverse pair used when the back
                // stack is popped.
                trans.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out)
            }
            if (addToBackStack) {
                // The screen name also names the back stack entry, so the stack can be popped back
                // to it by name.
                trans.addToBackStack(fragment.getScreenName())
            }
            trans.replace(containerId, fragment, fragment.getScreenName())
            trans.commit()
        }
    }

    fun findFragmentByTag(tag: String): Fragment? {
        return supportFragmentManager.findFragmentByTag(tag)
    }

    fun startActivityWithTransition(intent: Intent) {
        startActivity(intent)
        // Called right after startActivity, as overridePendingTransition must be, so the new
        // activity slides in.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
    }

    fun hideKeyboard() {
        // With nothing focused, the decor view supplies the window token.
        val view = currentFocus ?: window.decorView
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Starts the service that sets the daily expiry reminder alarm. */
    fun scheduleExpiryAlarm() {
        startService(Intent(this, StarterAlarmService::class.java))
    }

    /**
     * Starts the lock scan. Scan results need the location permission, so it is asked for when
     * missing and the scan is started again once it is granted.
     */
    fun requestBluetoothScan() {
        // A missing permission is requested, and the scan below still starts at once;
        // onRequestPermissionsResult starts it again once granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_BLUETOOTH_SCAN)
        }
        App.sessionController.lockApi?.startBTDeviceScan()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only this request code with a first result of granted restarts the scan; an empty result
        // array, as for an interrupted request, does nothing.
        if (requestCode == REQUEST_BLUETOOTH_SCAN && grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            App.sessionController.lockApi?.startBTDeviceScan()
        }
    }

    companion object {
        private const val REQUEST_BLUETOOTH_SCAN = 11
    }
}
