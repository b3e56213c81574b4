/*
 * Settings screen with two switches that turn battery and expiry notifications on or off, each
 * stored as a boolean pref. refreshViews sets the switches from prefs once per instance. Each
 * switch change is then saved as it happens and can start a side effect.
 */
package app.fingerprint

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import app.ui.fragment.BaseFragment2
import app.lock.data.NotificationRepository
import app.util.PrefsUtils
import co.sybera.app.R

class NotificationSettingFragment : BaseFragment2(), View.OnClickListener {

    /**
     * Null until initialize; refreshViews fills the switches only while it is false.
     */
    private var initialized: Boolean? = null

    override fun initData(savedInstanceState: Bundle?) {
        initialized = false
    }

    override fun setListeners() {
        requireView().findViewById<ImageView>(R.id.notif_setting_back_btn).setOnClickListener(this)
        requireView().findViewById<Switch>(R.id.notif_setting_battery_switch)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, enabled: Boolean) {
                    // Turning battery notifications off calls NotificationRepository.clearAll
                    // before the pref is saved; turning it on only saves the pref.
                    if (!enabled) NotificationRepository.clearAll()
                    PrefsUtils.putBooleanPref(context, "notif_battery_state", enabled)
                }
            })
        requireView().findViewById<Switch>(R.id.notif_setting_expires_switch)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, enabled: Boolean) {
                    PrefsUtils.putBooleanPref(context, "notif_expired_state", enabled)
                    // Turning expiry notifications on schedules the expiry alarm after saving the
                    // pref; turning them off only saves the pref.
                    if (enabled) requireBaseActivity().scheduleExpiryAlarm()
                }
            })
    }

    override fun refreshViews() {
        // Switches are loaded from prefs once per instance, so a later refreshViews keeps the user's
        // changes. setChecked fires an attached listener when the state changes, which saves the
        // same value again.
        if (initialized == false) {
            initialized = true

            val battery = PrefsUtils.getBooleanPref(context, "notif_battery_state")
            val expired = PrefsUtils.getBooleanPref(context, "notif_expired_state")

            requireView().findViewById<Switch>(R.id.notif_setting_battery_switch)
                .setChecked(battery)
            requireView().findViewById<Switch>(R.id.notif_setting_expires_switch)
                .setChecked(expired)
        }
    }

    override fun onClick(v: View?) {
        // The back button is the only view that uses this listener; any other view is ignored.
        if (v == requireView().findViewById<ImageView>(R.id.notif_setting_back_btn)) {
            requireBaseActivity().onBackPressed()
        }
    }

    override fun getScreenName(): String {
        return TAG
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_setting_notification
    }

    override fun onViewCreated(view: View) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reset here as well as in initData, so the switches load from prefs again for a newly
        // created instance.
        initialized = false
    }


    companion object {
        var TAG: String = "NotificationSettingFragments"
    }
}
