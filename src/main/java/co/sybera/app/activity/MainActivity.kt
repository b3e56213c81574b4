/*
 * Hosts the dashboard. It has a drawer holding the settings fragment and a door page that shows
 * either a door fragment or a hub fragment, chosen by the boolean preference "hub_mode". onCreate
 * parses any "content" extra into a pending LockMessage. initViews creates the fragments or, after
 * a restore, finds them by tag. startLoading starts BLE once and shows the pending message. Page
 * requests and back presses go to the fragment that matches the current mode.
 */
package co.sybera.app.activity

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.drawerlayout.widget.DrawerLayout
import app.fingerprint.HubModeFragment
import app.fingerprint.MasterDoorFragment
import app.fingerprint.MasterSettingFragment
import app.ui.fragment.BaseFragment2
import app.lock.model.LockMessage
import app.util.AppUtils
import app.util.PrefsUtils
import app.util.StringUtils
import co.sybera.app.App
import co.sybera.app.R
import co.sybera.app.base.BaseActivity
import co.sybera.app.view.ScrimInsetLayout
import com.google.gson.Gson

class MainActivity : BaseActivity(), View.OnClickListener {

    companion object {

        /**
         * Latest activity created; onDestroy clears it only if it still points at the instance
         * being destroyed, so a newer instance's reference survives.
         */
        var instance: MainActivity? = null
            private set

        fun startFromActivity(activity: BaseActivity) {
            activity.startActivityWithTransition(Intent(activity, MainActivity::class.java))
        }

        fun startFromContext(context: Context) {
            context.startActivity(Intent(context, MainActivity::class.java))
        }
    }

    /**
     * While one is set, onBackPressed hands presses to it instead of popping the door fragment's
     * stack.
     */
    interface BackPressListener {
        fun handleBackPressed()
    }

    /**
     * Decides whether initViews creates fragments or looks them up, and keeps BLE startup to one
     * run; it is also true when state was restored.
     */
    private var started = false
    var backPressListener: BackPressListener? = null
    private var settingsFragment: MasterSettingFragment? = null
    private var doorFragment: MasterDoorFragment? = null
    private var hubFragment: HubModeFragment? = null

    /**
     * Parsed from the launching intent's "content" extra; startLoading shows its text once and
     * then clears it.
     */
    var pendingPayload: LockMessage? = null

    override fun getLayoutResId(): Int {
        return R.layout.activity_main_layout
    }

    /**
     * The null checks keep an existing fragment from being added twice; both modes fill the same
     * door page container.
     */
    override fun initViews() {

        if (!started) {

            if (PrefsUtils.getBooleanPref(appContext, "hub_mode")) {

                if (settingsFragment == null) {
                    settingsFragment = MasterSettingFragment()
                    replaceFragmentAnimated(R.id.dashboard_setting_page, settingsFragment!!, false, false)
                }

                hubFragment = HubModeFragment()
                replaceFragment(R.id.dashboard_door_page, hubFragment!!, false)

            } else {

                if (settingsFragment == null) {
                    settingsFragment = MasterSettingFragment()
                    replaceFragmentAnimated(R.id.dashboard_setting_page, settingsFragment!!, false, false)
                }

                if (doorFragment == null) {
                    doorFragment = MasterDoorFragment()
                    replaceFragment(R.id.dashboard_door_page, doorFragment!!, false)
                }
            }
        } else {
            // After a restore the fragments already exist, so they are fetched by tag; a toast
            // appears for each of the door and hub fragments that is not found.
            val settings = findFragmentByTag(MasterSettingFragment.getTag())
            if (settings != null) {
                if (settings is MasterSettingFragment) {
                    settingsFragment = settings
                }
            }
            val door = findFragmentByTag(MasterDoorFragment.getTag())
            if (door != null) {
                if (door is MasterDoorFragment) {
                    doorFragment = door
                }
            } else {
                AppUtils.instance.showToast("Fragment door is null")
            }
            val hub = findFragmentByTag(HubModeFragment.hubModeTag)
            if (hub != null) {
                if (hub is HubModeFragment) {
                    hubFragment = hub
                }
            } else {
                AppUtils.instance.showToast("Fragment hub is null")
            }
        }
    }

    override fun startLoading() {
        // Bluetooth enable, BLE service start and a scan request happen only on the first call.
        if (!started) {
            started = true
            App.sessionController.lockApi?.requestBleEnable(this@MainActivity)
            App.sessionController.lockApi?.startBleService(this@MainActivity)
            requestBluetoothScan()
            AppUtils.instance.logDebug("starting up BLE service")
        }
        // The text is shown as an alert whatever the messageType, but only when it is non-empty;
        // clearing the field stops a later call from showing it again.
        pendingPayload?.let {
            if (it.messageType == null || it.messageType != LockMessage.STATE_SENT) {
                val message = it.message
                if (!message.isNullOrEmpty()) {
                    AppUtils.instance.showAlert(this@MainActivity, message)
                }
            } else {
                val message = it.message
                if (!message.isNullOrEmpty()) {
                    AppUtils.instance.showAlert(this@MainActivity, message)
                }
            }
            pendingPayload = null
        }
    }

    override fun initListeners() {

    }

    fun closeDrawer() {
        findViewById<DrawerLayout>(R.id.dashboard_drawer_layout)
                .closeDrawer(findViewById<ScrimInsetLayout>(R.id.scrimInsetsFrameLayout))
    }

    fun toggleDrawer() {
        if (findViewById<DrawerLayout>(R.id.dashboard_drawer_layout)
                .isDrawerOpen(findViewById<ScrimInsetLayout>(R.id.scrimInsetsFrameLayout))) {
            findViewById<DrawerLayout>(R.id.dashboard_drawer_layout)?.closeDrawer(findViewById<ScrimInsetLayout>(R.id.scrimInsetsFrameLayout))
        } else {
            findViewById<DrawerLayout>(R.id.dashboard_drawer_layout)?.openDrawer(findViewById<ScrimInsetLayout>(R.id.scrimInsetsFrameLayout))
        }
    }

    fun showPage(fragment: BaseFragment2) {
        showPageForMode(fragment)
    }

    /**
     * The preference is read on each call, so the target follows the current mode; that mode's
     * fragment must already exist from initViews or the non-null assertion throws.
     */
    private fun showPageForMode(fragment: BaseFragment2) {

        val hubModeEnabled = PrefsUtils.getBooleanPref(appContext, "hub_mode")
        if (!hubModeEnabled) {
            doorFragment!!.pushFragment(fragment)
        } else {
            hubFragment!!.showFragment(fragment)
        }
    }

    fun clearBackListener() {
        backPressListener = null
    }

    fun setBackListener(listener: BackPressListener) {
        backPressListener = listener
    }

    /**
     * Order matters. An open drawer is closed first; otherwise a registered listener takes the
     * press; otherwise the door fragment pops its child stack. The default back handling runs only
     * when there was nothing to pop.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.dashboard_drawer_layout)
                .isDrawerOpen(findViewById<ScrimInsetLayout>(R.id.scrimInsetsFrameLayout))) {
            findViewById<DrawerLayout>(R.id.dashboard_drawer_layout)?.closeDrawer(findViewById<ScrimInsetLayout>(R.id.scrimInsetsFrameLayout))
        } else {
            if (backPressListener != null) {
                backPressListener?.handleBackPressed()
            } else if (!doorFragment!!.popChildBackStack()) {
                super.onBackPressed()
            }
        }
        // The soft keyboard is hidden after every back press, whichever branch handled it.
        val inputManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(this.window.decorView.windowToken, 0)

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AppUtils.instance.logMessage(Log.INFO, "Screen configuration is now " + newConfig.orientation)
    }

    override fun onClick(v: View?) {

    }

    /**
     * These fields are set before super.onCreate, so they hold their values when the base class's
     * onCreate runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        MainActivity.instance = this
        started = false
        settingsFragment = null
        doorFragment = null
        if (savedInstanceState != null) {
            started = true
        }
        val b = intent.extras
        // The value is turned into a string and parsed by Gson as JSON into a LockMessage; an
        // empty string leaves pendingPayload null.
        if (b != null && b.containsKey("content")) {
            val extras = b.get("content")!!.toString()
            val sExtras = StringUtils.nullToEmpty(extras)
            if (sExtras.isNotEmpty()) {
                pendingPayload = Gson().fromJson(extras, LockMessage::class.java)
            }
        }
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        if (MainActivity.instance === this) {
            MainActivity.instance = null
        }
        super.onDestroy()
    }
}
