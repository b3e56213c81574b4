/*
 * Lets the user pick a lock's auto-lock delay on a circular seek bar and writes that delay to the
 * lock. The address and delay come from setDoorData or from a restored bundle. initData then looks
 * up the stored key for that address. refreshViews moves the bar to match the delay, and every
 * change of the bar is turned back into whole seconds in doorTime and shown as text. Saving sends
 * doorTime and the key through LockController and leaves the screen on success.
 */
package app.fingerprint

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import app.lock.ViewIds
import app.api.request.LockController
import app.network.LockCallback
import app.ui.fragment.BaseFragment2
import app.ble.DeviceWrapper
import app.lock.data.KeyRepository
import app.util.AppUtils
import app.util.PrefsUtils
import co.sybera.app.R
import co.sybera.app.database.core.entity.Key
import co.sybera.app.view.CustomCircleBar
import co.sybera.app.view.TextViewRegular
import com.ttlock.bl.sdk.entity.Error

class DoorTimeFragment : BaseFragment2(), View.OnClickListener {

    /**
     * Null until setDoorData, initData or showSeconds sets it; onSaveInstanceState and
     * saveDoorTime assume it is set by then.
     */
    private var doorTime: Int? = null
    private var doorAddress: String? = null
    private var lockKey: Key? = null
    private var loaded: Boolean? = null

    /**
     * Bundle keys shared by onSaveInstanceState and initData, so both must use the same strings.
     */
    private val autoTimeKey = "DOOR_AUTO_TIME"
    private val addressKey = "DOOR_ADDRESS"
    /**
     * Upper end of the range the bar maps onto; setDoorData also caps incoming delays to it.
     */
    private val maxSeconds = 120
    /**
     * Delays below this show as none and are saved as 0.
     */
    private val minSeconds = 5

    companion object {
        var doorTimeTag = "DoorTimeFragments"
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(addressKey, doorAddress)
        outState.putInt(autoTimeKey, doorTime!!)
        super.onSaveInstanceState(outState)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_door_lock_time
    }

    override fun setListeners() {
        (requireView().findViewById(ViewIds.door_time_fragment_back_btn) as ImageView).setOnClickListener(this)
        (requireView().findViewById(ViewIds.door_time_fragment_save_btn) as ImageView).setOnClickListener(this)
        (requireView().findViewById(ViewIds.door_time_fragment_seekbar) as CustomCircleBar).setOnSeekBarChangeListener(object :
            CustomCircleBar.OnCircleSeekBarChangeListener {
            override fun onProgressChanged(circularSeekBar: CustomCircleBar?, progress: Int, fromUser: Boolean) {
                showSeconds(progress)
            }

            override fun onStartTrackingTouch(bar: CustomCircleBar?) {
            }

            override fun onStopTrackingTouch(bar: CustomCircleBar?) {
            }
        })
    }

    override fun refreshViews() {
        if (loaded == false) {
            loaded = true
        }

        // The bar is moved first so that showSeconds reads the position matching doorTime. This
        // also snaps doorTime to a 5-second step: for example, 62 gives step 12 and position 13,
        // which reads back as 60.
        syncSeekBar()
        val seekBar: CustomCircleBar = requireView().findViewById(ViewIds.door_time_fragment_seekbar)
        showSeconds(seekBar.value)
    }

    private fun saveDoorTime() {
        AppUtils.instance.showProgress(requireContext())
        val lc = LockController()
        // Times below the minimum are sent as 0
        if (doorTime!! < minSeconds) {
            doorTime = 0
        }

        // The lock key comes from initData and must be non-null here.
        lc.setAutoLockTime(requireContext(), lockKey!!, doorTime!!, object : LockCallback<DeviceWrapper> {

            override fun onError(error: Error) {
                AppUtils.instance.logMessage(Log.ERROR, "ERROR LOCK : " + error.errorCode + " DESC : " + error.description)
                requireActivity().runOnUiThread {
                    AppUtils.instance.dismissProgress()
                    AppUtils.instance.showAlert(requireActivity(), error.description)
                }
            }

            override fun onFailure(lockAddress: String) {
                requireActivity().runOnUiThread {
                    AppUtils.instance.dismissProgress()
                    AppUtils.instance.showAlert(requireActivity(), resources.getString(R.string.bluetooth_failed))
                }
            }

            override fun onSuccess(response: DeviceWrapper) {
                requireActivity().runOnUiThread(object : Runnable {
                    override fun run() {
                        AppUtils.instance.dismissProgress()
                        // Success leaves the screen the same way the back button does.
                        requireActivity().onBackPressed()
                    }

                })
            }
        })
    }

    /**
     * Examples: position 0 or 1 gives 0 and shows none; 2 gives 1/24 of 120, which is 5 seconds,
     * the first value shown as seconds; 13 gives 60; 25 gives 120.
     */
    private fun showSeconds(progress: Int) {
        AppUtils.instance.logMessage(Log.ERROR, "current param : " + progress)
        // Map the seek bar position (24 steps above the first) onto 0..maxSeconds
        var steps = if (progress - 1 < 0) 0 else progress - 1
        var fraction: Float = steps.toFloat() / 24.toFloat()

        var seconds = Math.round(fraction * maxSeconds)
        doorTime = seconds

        // Exactly minSeconds is shown as seconds, which matches saveDoorTime, since that method
        // only zeros values strictly below it.
        if (doorTime!! >= minSeconds) {
            var doorSeconds = (requireView().findViewById(ViewIds.door_time_fragment_seconds) as TextViewRegular)
            doorSeconds.text =
                doorTime.toString() + " " + resources.getString(R.string.door_lock_time_sec)
        } else {
            var doorSeconds = (requireView().findViewById(ViewIds.door_time_fragment_seconds) as TextViewRegular)
            doorSeconds.text = resources.getString(R.string.door_lock_time_none)
        }
    }

    override fun onViewCreated(view: View) {

    }

    override fun initData(bundle: Bundle?) {
        if (null != bundle) {
            loaded = true
            // getInt returns 0 when the key is absent, so a bundle without a saved delay yields 0.
            val attrAutoTime = bundle.getInt(autoTimeKey)
            val attrDoorAddress = bundle.getString(addressKey)

            // An absent or empty saved address keeps whatever address setDoorData set.
            if (null != attrDoorAddress && attrDoorAddress.isNotEmpty()) {
                doorAddress = attrDoorAddress
            }

            doorTime = attrAutoTime
        } else {
            loaded = false
        }

        // The key lookup runs on both paths and uses whatever doorAddress holds at this point,
        // whether it came from setDoorData or from the bundle.
        var session = PrefsUtils.getStringPref(context, "token")
        lockKey = KeyRepository.findKeyByTokenAndLockMac(session, doorAddress)
    }

    override fun onClick(btn: View) {
        // The buttons are told apart by comparing the clicked view with the views found by their
        // ids.
        if (btn == requireView().findViewById<ImageView>(ViewIds.door_time_fragment_back_btn)) {
            requireActivity().onBackPressed()
        } else if (btn == requireView().findViewById<ImageView>(ViewIds.door_time_fragment_save_btn)) {
            saveDoorTime()
        }
    }

    private fun syncSeekBar() {
        if (doorTime != null) {
            AppUtils.instance.logMessage(Log.ERROR, "current times : " + doorTime)
            // Inverse of showSeconds: seconds back to a seek bar position
            val step: Int = Math.round((doorTime!!.toFloat() / maxSeconds) * 24)
            // Delays above maxSeconds are held at the last step, 24.
            val clampedStep = if (step >= 24) 24 else step
            var position = clampedStep

            // Step 0 stays at position 0, and any other step n becomes n+1, so it round-trips
            // through showSeconds. Position 1 is never produced. For example, 3 seconds gives step
            // 1 (0.6 rounded), which becomes position 2 and is shown as 5.
            if (position > 0) {
                position = position + 1
            }

            AppUtils.instance.logMessage(Log.ERROR, "current percentage : " + position)
            (requireView().findViewById(ViewIds.door_time_fragment_seekbar) as CustomCircleBar).value = position
        }
    }

    fun setDoorData(address: String, time: Int) {
        doorAddress = address
        // Only the upper bound is clamped here; smaller values pass through unchanged.
        doorTime = if (time > maxSeconds) maxSeconds else time
    }

    override fun getScreenName(): String {
        return doorTimeTag
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment starts unloaded each time it is created.
        loaded = false
    }

}
