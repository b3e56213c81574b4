/*
 * Enrolls a new fingerprint on a lock over Bluetooth, then registers it with the server under a
 * label and a validity period. Enrollment starts as soon as the fragment is created, and the
 * lock's reply supplies the fingerprint number kept in lockId, which validateForm requires before
 * saving. buildFingerprintInput collects the form's label, perpetual-or-temporary choice and date
 * range into a FingerprintData. onPause and onSaveInstanceState save that snapshot, and
 * refreshViews writes it back through applyDateRange. Saving posts the record to the server and,
 * for a limited period, also writes that period to the lock, while leaving with the back button
 * deletes the enrolled fingerprint from the lock.
 */
package app.fingerprint

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import app.api.SimpleResponse
import app.api.request.ApiRequest
import app.api.request.LockController
import app.ble.DeviceWrapper
import app.ble.LongHolder
import app.error.SdkException
import app.lock.ViewIds
import app.lock.data.KeyRepository
import app.lock.model.FingerprintData
import app.lock.model.NoopListener
import app.network.LockCallback
import app.network.callback.ResponseCallback
import app.ui.fragment.BaseFragment2
import app.util.AppUtils
import app.util.InputValidator
import app.util.PrefsUtils
import co.sybera.app.App
import co.sybera.app.R
import co.sybera.app.base.BaseActivity
import co.sybera.app.activity.MainActivity
import co.sybera.app.database.core.entity.Key
import co.sybera.app.view.CustomRangeDateInput
import co.sybera.app.view.CustomSpinnerView
import co.sybera.app.view.EditTextRegular
import co.sybera.app.view.TextViewRegular
import com.ttlock.bl.sdk.entity.Error
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Screen fragment that also handles clicks for its back and save buttons; address, set by
 * setAddressAndData or restored from state, drives every KeyRepository lookup in it.
 */
class FingerprintAddFragment : BaseFragment2(), View.OnClickListener {

    /**
     * MAC address of the lock; together with the stored token it selects the Key from
     * KeyRepository.
     */
    private var address: String? = null
    /**
     * List carried unchanged into each FingerprintData (setUnavaibleCode) and taken back from a
     * restored one, so it survives recreation; initData replaces null with an empty list.
     */
    private var fingerprintData: ArrayList<NoopListener>? = null
    private var key: Key? = null
    /**
     * Form snapshot waiting to be written back into the views; refreshViews applies it once and
     * then clears it.
     */
    private var pendingInput: FingerprintData? = null
    private var isRestored: Boolean? = null
    /**
     * Range chosen in DateRangeFragment, held here while that page covers the form, then applied
     * and cleared by the next refreshViews.
     */
    private var startTime: Long? = null
    private var endTime: Long? = null
    /**
     * Fingerprint number reported by the lock after enrollment; it stays empty until then, and
     * validateForm and cancelFingerprintCreation both treat empty as not enrolled.
     */
    private var lockId: String? = ""
    /**
     * Spinner entries: the share_type_array strings with the share_type_title string inserted at
     * index 0.
     */
    private var shareTypes: ArrayList<String>? = null
    /**
     * Pending server request, kept so that its own callbacks can remove it from the disposables.
     */
    private var addCallback: ApiRequest<SimpleResponse>? = null
    
    /**
     * Bundle keys for the form snapshot and the lock address.
     */
    private val fingerprintInputKey = "FINGERPRINT_ADD_KEY"
    private val macAddressKey = "FINGERPRINT_ADD_MAC_ADDRESS"
    
    

//    region Object lifecycle
    override fun onSaveInstanceState(outState: Bundle) {
        // The MAC address is saved separately because initData needs it to look the key up again.
        // Behind another page (the date range picker) the view is gone; onPause's snapshot is saved.
        val input = if (view != null) buildFingerprintInput() else pendingInput
        outState.putSerializable(fingerprintInputKey, input)
        outState.putString(macAddressKey, address)
        super.onSaveInstanceState(outState)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_fingerprint_add_layout
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isRestored = false

        // Example: an array [A, B] becomes [title, A, B]; applyDateRange relies on this offset of
        // one.
        shareTypes = ArrayList()
        val temp = resources.getStringArray(R.array.share_type_array)
        for (i in temp.indices) {
            shareTypes!!.add(temp[i])

        }
        shareTypes!!.add(0,resources!!.getString(R.string.share_type_title))

        // Enrollment begins on creation, before the form is filled; the lock waits for a finger
        // while the progress dialog shows.
        startFingerprintCreation()
    }

    override fun setListeners() {

        requireView().findViewById<ImageView>(ViewIds.fingerprint_add_fragment_back_btn).setOnClickListener(this)
        view!!.findViewById<ImageView>(ViewIds.fingerprint_add_fragment_save_btn).setOnClickListener(this)

        // Tapping the date input opens DateRangeFragment preloaded with the current range; its
        // result only lands in startTime/endTime and reaches the form on the next refreshViews.
        view!!.findViewById<CustomRangeDateInput>(ViewIds.fingerprint_add_fragment_date_input).setListener(object : CustomRangeDateInput.CustomRangeDateInputListener {
            override fun onRangeSelected(
                    startMillis: Long,
                    endMillis: Long
            ) {
                val baseActivity = MainActivity.instance
                val rangeFragment = DateRangeFragment()
                rangeFragment.setSelectedRange(startMillis, endMillis)
                rangeFragment.setListener(object : DateRangeFragment.RangeSelectionListener {
                    override fun onRangeSelected(
                            startMillis: Long,
                            endMillis: Long
                    ) {
                        startTime = startMillis
                        endTime = endMillis
                    }
                })
                baseActivity!!.showPage(rangeFragment)
            }
        })

        // Perpetual hides the date input, and temporary shows it and fills today's range if no
        // dates are set; any other entry, such as the title, leaves visibility as it is.
        requireView().findViewById<CustomSpinnerView>(ViewIds.fingerprint_add_share_spinner).setListener(object : CustomSpinnerView.SpinnerOnClickListener {
            override fun onItemSelected(
                    position: Int,
                    value: String?
            ) {
                if (requireView().findViewById<CustomSpinnerView>(ViewIds.fingerprint_add_share_spinner).selectedItem.equals(resources!!.getString(R.string.ekey_edit_perpetual))) {
                    requireView().findViewById<LinearLayout>(ViewIds.fingerprint_add_fragment_date_input).visibility = View.GONE
                } else if (requireView().findViewById<CustomSpinnerView>(ViewIds.fingerprint_add_share_spinner).selectedItem.equals(resources!!.getString(R.string.ekey_edit_temporary))) {
                    requireView().findViewById<LinearLayout>(ViewIds.fingerprint_add_fragment_date_input).visibility = View.VISIBLE

                    // A null date counts as 0, so the both-zero check covers unset as well as
                    // cleared ranges.
                    var startDate = requireView().findViewById<CustomRangeDateInput>(ViewIds.fingerprint_add_fragment_date_input).startDate
                    var endDate = requireView().findViewById<CustomRangeDateInput>(ViewIds.fingerprint_add_fragment_date_input).endDate
                    if (startDate == null) {
                        startDate = 0
                    }
                    if (endDate == null) {
                        endDate = 0
                    }
                    // Default an empty range to the whole of today
                    if (startDate == 0L && endDate == 0L) {
                        // Example: at 15:20 local time the range becomes today 00:00:00.000 to
                        // 23:59:59.000.
                        val calendarStart = Calendar.getInstance()
                        calendarStart.timeInMillis = AppUtils.getInstance().currentTimeMillis()
                        calendarStart[Calendar.HOUR_OF_DAY] = 0
                        calendarStart[Calendar.MINUTE] = 0
                        calendarStart[Calendar.SECOND] = 0
                        calendarStart[Calendar.MILLISECOND] = 0
                        val calendarEnd = Calendar.getInstance()
                        calendarEnd.timeInMillis = AppUtils.getInstance().currentTimeMillis()
                        calendarEnd[Calendar.HOUR_OF_DAY] = 23
                        calendarEnd[Calendar.MINUTE] = 59
                        calendarEnd[Calendar.SECOND] = 59
                        calendarEnd[Calendar.MILLISECOND] = 0
                        requireView().findViewById<CustomRangeDateInput>(ViewIds.fingerprint_add_fragment_date_input).setDate(calendarStart.timeInMillis, calendarEnd.timeInMillis)
                    }
                }
            }
        })


    }
    /**
     * The snapshot is taken here because the view may be gone by the time onSaveInstanceState
     * runs, for example while the date range page covers this one.
     */
    override fun onPause() {
        pendingInput = buildFingerprintInput()
        super.onPause()
    }

    /**
     * Writes state into the views in a fixed order: lock name, then the saved snapshot, then a
     * newly picked range, which comes last so it overrides the snapshot's dates.
     */
    override fun refreshViews() {

        if (isRestored == false) {
            isRestored = true
        }


        if (key != null) {
            var lockName: String? = key!!.lockType
            // A missing or empty lockType falls back to the "unknown" string.
            if (lockName == null || lockName.length == 0) {
                lockName = resources.getString(R.string.unknown)
            }
            val doorName = requireView().findViewById<TextViewRegular>(ViewIds.fingerprint_add_fragment_door_name)
            doorName.text = lockName
        }


        if (pendingInput != null) {
            var view = requireView().findViewById<EditTextRegular>(ViewIds.fingerprint_add_fragment_label_text)
            view.setText(pendingInput!!.getLabel())
            // Snapshot dates go through applyDateRange so the spinner follows them: a start of 0
            // or less selects perpetual.
            val startDate = pendingInput!!.getStartDate()!!
            val endDate = pendingInput!!.getEndDate()!!
            applyDateRange(startDate, endDate)
            pendingInput = null
        }

        if (startTime != null && endTime != null) {
            applyDateRange(startTime!!, endTime!!)
            startTime = null
            endTime = null
        }


    }
    override fun onViewCreated(view: View) {

        setupShareSpinner(view)


    }
    /**
     * Restores the address and snapshot from the bundle, keeping the current address when the
     * saved one is empty; the key is looked up again in either case.
     */
    override fun initData(savedInstanceState: Bundle?) {

        if (savedInstanceState != null) {
            isRestored = true
            val restoredAddress = savedInstanceState.getString(macAddressKey!!)
            val restoredInput = savedInstanceState.getSerializable(fingerprintInputKey) as? FingerprintData
            if (!restoredAddress.isNullOrEmpty()) {
                address = restoredAddress
            }

            if (restoredInput != null) {

                pendingInput = restoredInput
                // The restored snapshot's list replaces fingerprintData.
                fingerprintData = restoredInput!!.getUnavaibleCode()

            }

        } else {
            isRestored = false

        }


        if (fingerprintData == null) {
            fingerprintData = ArrayList()
        }

        key = KeyRepository.findKeyByTokenAndLockMac(PrefsUtils.getStringPref(context, "token"),address)
    }

//    endregion

//    region Supporting Methods

    fun startFingerprintCreation() {
        key = KeyRepository.findKeyByTokenAndLockMac(PrefsUtils.getStringPref(context, "token"),address)
        if (key != null) {
            // Age of the key's updateDate in ms; for example, 12,500 ms gives 12 whole seconds and
            // stops here, while 9,999 ms gives 9 and continues.
            val t = AppUtils.getInstance().currentTimeMillis() - key!!.updateDate
            // If the key's updateDate is 10 seconds or more behind the current time, the Bluetooth
            // failure alert is shown and the screen closes, after the running transaction, before
            // the lock is contacted.
            if (TimeUnit.MILLISECONDS.toSeconds(t) >= 10) {
                AppUtils.getInstance().showAlert(requireBaseActivity(), resources.getString(R.string.fingerprint_create_bluetooth_failed))
                requireBaseActivity().window.decorView.post { requireBaseActivity().onBackPressed() }
                return
            }

            // When offline, only an alert is shown: the screen stays open and no enrollment is
            // started.
            if (!AppUtils.getInstance().isNetworkAvailable(requireContext())) {
                AppUtils.getInstance().showAlert(requireBaseActivity(), resources.getString(R.string.error_connection_offline))
                return
            }
            AppUtils.getInstance().showProgressWithMessage(requireContext(), "Please put your finger on the sensor")
            // Each of the three callbacks dismisses the progress dialog opened just above.
            LockController().addFingerprint(requireContext(), key!!, 0, 0, object :LockCallback<DeviceWrapper>{
                override fun onFailure(lockAddress: String) {
                    AppUtils.getInstance().dismissProgress()
                    AppUtils.getInstance().showAlert(requireBaseActivity(), resources.getString(R.string.fingerprint_create_bluetooth_failed))
                    // A failure leaves the screen, whereas an error below keeps it open with the
                    // alert.
                    requireBaseActivity().onBackPressed()
                }


                override fun onError(error: Error) {
                    AppUtils.getInstance().dismissProgress()
                    // Example: "wrong password" is shown as "wrong fingerprint".
                    val description = if (error.description.isNullOrEmpty()) "" else error.description
                    val message = if (description.toLowerCase(Locale.getDefault()).contains("password")) {
                        description.replace("password", "fingerprint")
                    } else {
                        description
                    }
                    AppUtils.getInstance().showAlert(requireBaseActivity(), message)
                }

                override fun onSuccess(response: DeviceWrapper) {
                    // The payload is cast to LongHolder, and its value, as a string, becomes the
                    // fingerprint number.
                    val fpResponse = response.payload as LongHolder
                    lockId = fpResponse.value.toString()
                    AppUtils.getInstance().dismissProgress()
                }

            })
        }
    }

    /**
     * Deletes the enrolled fingerprint from the lock when the screen is left without saving;
     * nothing happens when no number was received.
     */
    fun cancelFingerprintCreation() {
        if (lockId != null && lockId!!.length > 0) {
            AppUtils.getInstance().showAlert(requireBaseActivity(), resources.getString(R.string.fingerprint_cancel))
            key = KeyRepository.findKeyByTokenAndLockMac(PrefsUtils.getStringPref(context, "token"),address)
            // Uses the application context because onClick calls onBackPressed right after this
            // returns, while the lock call is still running.
            LockController().deleteFingerprint(App.getAppContext()!!, key!!, lockId!!.toLong(),object :LockCallback<DeviceWrapper>{
                override fun onFailure(lockAddress: String) {
                    // The screen has been left by now, so the text comes from the activity.
                    AppUtils.getInstance().showAlert(requireBaseActivity(), requireBaseActivity().getString(R.string.bluetooth_failed))
                }

                override fun onError(error: Error) {
                    AppUtils.getInstance().dismissProgress()
                }

                override fun onSuccess(response: DeviceWrapper) {
                }

            })
        }
    }

    /**
     * Reads the form into a fresh FingerprintData and needs the view, so callers without one use
     * pendingInput instead. Perpetual is stored as start 0 and end 9999999999999L, the value
     * submitFingerprint tests to decide whether the lock needs a period. Any other selection, the
     * title included, stores whatever the date input holds, which may be null.
     */
    fun buildFingerprintInput(): FingerprintData {
        val input = FingerprintData()
        input.setLabel(requireView().findViewById<EditTextRegular>(ViewIds.fingerprint_add_fragment_label_text).text.toString())
        if (requireView().findViewById<CustomSpinnerView>(ViewIds.fingerprint_add_share_spinner).selectedItem.equals(resources.getString(R.string.ekey_edit_perpetual))) {
            input.setStartDate(0)
            input.setEndDate(9999999999999L)
        } else {
            val start = requireView().findViewById<CustomRangeDateInput>(ViewIds.fingerprint_add_fragment_date_input).startDate
            val end = requireView().findViewById<CustomRangeDateInput>(ViewIds.fingerprint_add_fragment_date_input).endDate
            input.setStartDate(start)
            input.setEndDate(end)
        }
        input.setUnavaibleCode(fingerprintData)
        input.setLabel(requireView().findViewById<EditTextRegular>(ViewIds.fingerprint_add_fragment_label_text).text.toString())
        // The number is lockId, which is still empty before enrollment.
        input.setFingerprintNumber(lockId)
        return input
    }

    fun getAddCallback(): ApiRequest<SimpleResponse>? {
        return addCallback
    }


    /**
     * Buttons are matched by identity against the views found in this fragment's layout.
     */
    override fun onClick(v: View) {
        if (v === requireView().findViewById<ImageView>(ViewIds.fingerprint_add_fragment_back_btn)) {
            // Cancellation starts before leaving, so that the enrolled fingerprint is removed from
            // the lock.
            cancelFingerprintCreation()
            requireBaseActivity().onBackPressed()
        } else if (v === requireView().findViewById<ImageView>(ViewIds.fingerprint_add_fragment_save_btn)) {
            if (validateForm()) {
                submitFingerprint()
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure with an alert: an enrolled number, a
     * non-empty label, and, for temporary only, both dates above zero.
     */
    fun validateForm(): Boolean {
        // Nothing is saved for a fingerprint the lock has not enrolled (no number yet).
        if (lockId.isNullOrEmpty()) {
            AppUtils.getInstance().showAlert(requireBaseActivity(), resources.getString(R.string.fingerprint_create_bluetooth_failed))
            return false
        } else if (InputValidator.getInstance().isViewTextEmpty(requireView().findViewById<EditTextRegular>(ViewIds.fingerprint_add_fragment_label_text))) {
            AppUtils.getInstance().showAlert(requireBaseActivity(), "Label cannot be empty")
            return false
        } else if (requireView().findViewById<CustomSpinnerView>(ViewIds.fingerprint_add_share_spinner).selectedItem.equals(resources.getString(R.string.ekey_edit_temporary))) {
            val start = requireView().findViewById<CustomRangeDateInput>(ViewIds.fingerprint_add_fragment_date_input).startDate
            val end  = requireView().findViewById<CustomRangeDateInput>(ViewIds.fingerprint_add_fragment_date_input).endDate

            if (start!! <= 0 || end!! <= 0) {
                AppUtils.getInstance().showAlert(requireBaseActivity(), resources.getString(R.string.calendar_empty_not_valid))
                return false
            }
        }

        return true

    }

    override fun getScreenName(): String {
        return FingerprintAddFragment.tag
    }
     /**
      * Example: if shareTypes is [title, perpetual, temporary], temporary sits at index 2 and the
      * spinner is set to 1. An index of 0 or -1 leaves the spinner unchanged, but the dates are
      * still set.
      */
     fun applyDateRange(startMillis: Long, endMillis: Long) {
        if (startMillis <= 0) {
            var permanentIndex = shareTypes!!.indexOf(resources.getString(R.string.ekey_edit_perpetual))
            if (permanentIndex > 0) {
                requireView().findViewById<CustomSpinnerView>(ViewIds.fingerprint_add_share_spinner).setSelection(permanentIndex - 1)
            }
            // Perpetual clears the date input to 0 and 0.
            requireView().findViewById<CustomRangeDateInput>(ViewIds.fingerprint_add_fragment_date_input).setDate(0, 0)
        } else {
            var temporaryIndex = shareTypes!!.indexOf(resources.getString(R.string.ekey_edit_temporary))
            if (temporaryIndex > 0) {
                requireView().findViewById<CustomSpinnerView>(ViewIds.fingerprint_add_share_spinner).setSelection(temporaryIndex - 1)
            }
            requireView().findViewById<CustomRangeDateInput>(ViewIds.fingerprint_add_fragment_date_input).setDate(startMillis, endMillis)
        }
    }
    fun submitFingerprint() {
        val addKeyRequest = ApiRequest<SimpleResponse>()
        addKeyRequest.setListener(object : ResponseCallback<SimpleResponse> {
            override fun onError(error: SdkException) {
                // getAddCallback returns addKeyRequest here, since addCallback is assigned before
                // the request is sent.
                removeDisposable(getAddCallback())
                // The UI is touched only while the activity is still alive.
                if (isActivityAlive()) {
                    AppUtils.getInstance().dismissProgress()
                    error.message?.let { AppUtils.getInstance().showAlert(requireBaseActivity(), it) }
                }
            }

            override fun onSuccess(response: SimpleResponse) {
                removeDisposable(getAddCallback())
                if (isActivityAlive()) {
                    clearListener(null)
                    AppUtils.getInstance().dismissProgress()
                    PrefsUtils.putBooleanPref(context, "reload_server", true)
                    requireBaseActivity().onBackPressed()
                }
            }
        })
        addCallback = addKeyRequest


        // End of today, for example 23:59:59.000 local time, sent as the request's last argument.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = AppUtils.getInstance().currentTimeMillis()
        calendar[Calendar.HOUR_OF_DAY] = 23
        calendar[Calendar.MINUTE] = 59
        calendar[Calendar.SECOND] = 59
        calendar[Calendar.MILLISECOND] = 0
        val todayDateMilis = calendar.timeInMillis


        val input = buildFingerprintInput()
        // Keeps the submitted values so that a later refreshViews fills the form with them again.
        pendingInput = input
        // Registered before sending, so that the callbacks' removeDisposable finds it.
        addDisposable(addKeyRequest)
        addKeyRequest.addFingerprint2(key!!.getLockId().toString(), input.getFingerprintNumber().toString(), input.getLabel().toString(), input.getStartDate().toString(),  input.getEndDate().toString(), todayDateMilis.toString())

        // Only a limited validity period needs to be written to the lock
        if (input.getEndDate()!! < 9999999999999L) {
            // The fingerprint number is parsed back to Long for the lock call. The outcome is not
            // waited for; a period the lock could not take is reported (PeriodFailureCallback).
            LockController().modifyFingerprintPeriod(requireContext(), key!!, input.getFingerprintNumber()!!.toLong(), input.getStartDate()!!, input.getEndDate()!!,
                PeriodFailureCallback(requireBaseActivity(), resources.getString(R.string.fingerprint_edit_bluetooth_failed)))
        }

    }
    /**
     * The address set here is read by every key lookup, including the one startFingerprintCreation
     * makes from onCreate.
     */
    fun setAddressAndData(address: String, fingerprintData: ArrayList<NoopListener>) {
        this.address = address
        this.fingerprintData = fingerprintData
    }

    /**
     * Loads the entries with the title first and selects index 0.
     */
    fun setupShareSpinner(v: View) {
        v.findViewById<CustomSpinnerView>(ViewIds.fingerprint_add_share_spinner).setArray(shareTypes!!)
        v.findViewById<CustomSpinnerView>(ViewIds.fingerprint_add_share_spinner).setSelection(0)
    }

    /**
     * Does nothing with its argument.
     */
    fun clearListener(listener: NoopListener?) {
    }

//    endregion

//    region Nested Types

    /** Reports through [activity] a period the lock could not take, as the list may be shown by then. */
    class PeriodFailureCallback(private val activity: BaseActivity, private val failure: String) : LockCallback<DeviceWrapper> {
        /**
         * Alerts go through runOnUiThread, so they reach the UI thread whichever thread the lock
         * calls back on.
         */
        override fun onFailure(lockAddress: String) {
            activity.runOnUiThread { AppUtils.getInstance().showAlert(activity, failure) }
        }

        override fun onError(error: Error) {
            // A null description shows an empty alert.
            activity.runOnUiThread { AppUtils.getInstance().showAlert(activity, error.description ?: "") }
        }

        override fun onSuccess(response: DeviceWrapper) {
        }
    }

    /**
     * Every method ignores its result.
     */
    class EmptyFingerprintCallback : LockCallback<DeviceWrapper> {
        override fun onFailure(lockAddress: String) {

        }


        override fun onError(error: Error) {

        }

        override fun onSuccess(response: DeviceWrapper) {
        }

    }

//    endregion

    companion object {

        /**
         * Screen name returned by getScreenName.
         */
        @JvmField
        var tag = "FingerprintAddFragments"

    }

}
