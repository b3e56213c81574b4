/*
 * Edits a lock fingerprint's label and validity period: on the lock over Bluetooth when a
 * temporary range is chosen, then on the server. A caller passes the MAC address, the item and its
 * list through loadFingerprint. initData then restores any saved state and looks up the key by
 * stored token and MAC, and refreshViews fills the label, share-type spinner and date input from
 * shareCode. shareCode is the shared working copy: buildShareCode rebuilds it from the views on
 * pause, on save-state and before submitting, and sendFingerprint reads its ids and dates. Save
 * runs validateInput, then submitFingerprint, which may call
 * LockController.modifyFingerprintPeriod before sendFingerprint posts editFingerprint2 and goes
 * back on success.
 */
package app.fingerprint

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import app.lock.ViewIds
import app.api.request.ApiRequest
import app.api.request.LockController
import app.network.LockCallback
import app.network.callback.ResponseCallback
import app.ui.fragment.BaseFragment2
import app.lock.data.KeyRepository
import app.lock.model.NoopListener
import app.error.SdkException
import app.ble.DeviceWrapper
import app.api.BaseResponse
import app.api.FingerprintListResponse
import app.api.FingerprintListResponse.FingerprintItem
import app.util.AppUtils
import app.util.InputValidator
import app.util.PrefsUtils
import co.sybera.app.R
import co.sybera.app.activity.MainActivity
import co.sybera.app.database.core.entity.Key
import co.sybera.app.view.CustomRangeDateInput
import co.sybera.app.view.CustomSpinnerView
import co.sybera.app.view.EditTextRegular
import co.sybera.app.view.TextViewNavigationBold
import co.sybera.app.view.TextViewRegular
import com.ttlock.bl.sdk.entity.Error
import java.io.Serializable
import java.util.concurrent.TimeUnit

class FingerprintEditFragment : BaseFragment2(), View.OnClickListener {
    /**
     * Set by loadFingerprint or restored from the bundle. Together with the stored "token"
     * preference, it selects the Key in initData and again in submitFingerprint.
     */
    var macAddress: String? = null
    /**
     * The list handed to loadFingerprint, kept by reference. buildShareCode stores it in the
     * item's unavaibleCode so it survives the saved bundle, and initData replaces a null with an
     * empty list.
     */
    var fingerprintData: ArrayList<NoopListener>? = null
    var key: Key? = null
    /**
     * Working copy of the fingerprint being edited. loadFingerprint creates it, and buildShareCode
     * replaces it with a snapshot of the views. buildShareCode, sendFingerprint and refreshViews
     * all dereference it with !!, so it must be set before they run.
     */
    var shareCode: FingerprintItem? = null
    /**
     * False after onCreate and on a fresh initData, true after a restore; refreshViews flips false
     * to true.
     */
    var initialized: Boolean? = null
    /**
     * Pending range from the DateRangeFragment picker, stored here because the picker runs on its
     * own page. refreshViews applies it once and then sets both back to null.
     */
    var startDate: Long? = null
    var endDate: Long? = null
    /**
     * Spinner entries built in onCreate, with the title string inserted at index 0.
     */
    var shareTypes: ArrayList<String>? = null
    private val macAddressKey = "FINGERPRINT_EDIT_MAC_ADDRESS"
    private val keyBundleKey = "FINGERPRINT_EDIT_KEY"
    /**
     * Server request for the current save. sendFingerprint registers it with addDisposable, and
     * each of its callbacks removes it again.
     */
    var request: ApiRequest<BaseResponse>? = null

    fun resetFingerprintData(listener: NoopListener?) {
    }

    override fun onPause() {
        // Snapshot taken while the view still exists, because buildShareCode reads the spinner and
        // date input through requireView. onSaveInstanceState falls back to this copy once the
        // view is gone.
        shareCode = buildShareCode()
        super.onPause()
    }

    /**
     * The keys written here are the ones initData reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Behind another page (the date range picker) the view is gone; onPause's snapshot is saved.
        val shareCode = if (view != null) buildShareCode() else this.shareCode
        // initData restores this only if it reads back as a FingerprintItem; its unavaibleCode
        // carries fingerprintData along.
        outState.putSerializable(keyBundleKey, shareCode)
        outState.putString(macAddressKey, macAddress)
        super.onSaveInstanceState(outState)
    }

    /**
     * Wires the back and save buttons to onClick. The date input opens a DateRangeFragment seeded
     * with its current range, and the spinner listener toggles the date input.
     */
    override fun setListeners() {
        val backButton: ImageView? = requireView().findViewById(ViewIds.fingerprint_edit_fragment_back_btn)
        backButton!!.setOnClickListener(this)
        val saveButton: ImageView? = requireView().findViewById(ViewIds.fingerprint_edit_fragment_save_btn)
        saveButton!!.setOnClickListener(this)
        val dateInput: CustomRangeDateInput? = requireView().findViewById(ViewIds.fingerprint_edit_fragment_date_input)
        dateInput!!.setListener(object : CustomRangeDateInput.CustomRangeDateInputListener {
            // The picker's result is not written to the date input here. It lands in the pending
            // startDate/endDate fields, which refreshViews later applies.
            override fun onRangeSelected(startDate: Long, endDate: Long) {
                val mainActivity = MainActivity.instance
                val frag = DateRangeFragment()
                frag.setSelectedRange(startDate, endDate)
                frag.setListener(object : DateRangeFragment.RangeSelectionListener {
                    override fun onRangeSelected(startDate: Long, endDate: Long) {
                        this@FingerprintEditFragment.startDate = startDate
                        this@FingerprintEditFragment.endDate = endDate
                    }
                })

                mainActivity!!.showPage(frag)
            }
        })
        val shareSpinner: CustomSpinnerView? = requireView().findViewById(ViewIds.fingerprint_edit_share_spinner)
        shareSpinner!!.setListener(object : CustomSpinnerView.SpinnerOnClickListener {
            // Perpetual hides the date input and temporary shows it. Any other entry, such as the
            // title, leaves visibility unchanged.
            override fun onItemSelected(position: Int, item: String) {
                var shareSpinner = requireView().findViewById<CustomSpinnerView>(ViewIds.fingerprint_edit_share_spinner)
                if (shareSpinner.getSelectedItem() == resources.getString(R.string.ekey_edit_perpetual)) {
                    var ekeyDateInput: CustomRangeDateInput =
                        requireView().findViewById(ViewIds.fingerprint_edit_fragment_date_input)
                    ekeyDateInput.setVisibility(View.GONE)
                } else {
                    shareSpinner = requireView().findViewById(ViewIds.fingerprint_edit_share_spinner)
                    if (shareSpinner.getSelectedItem() == resources.getString(R.string.ekey_edit_temporary)) {
                        var ekeyDateInput: CustomRangeDateInput =
                            requireView().findViewById(ViewIds.fingerprint_edit_fragment_date_input)
                        ekeyDateInput.setVisibility(View.VISIBLE)
                    }
                }
            }
        })
    }

    /**
     * Order matters: the range saved in shareCode is applied first, then a pending picker range
     * overrides it. The pending range is cleared afterwards, so a later refresh does not apply it
     * again.
     */
    override fun refreshViews() {
        if (initialized == false) {
            initialized = true
        }
        if (key != null) {
            // The door name shown is the key's lockType; a null or empty value falls back to the
            // "unknown" string.
            var doorName: CharSequence? = key!!.lockType
            if (doorName == null || doorName.length == 0) {
                doorName = resources.getString(R.string.unknown)
            }
            val doorNameView: TextViewRegular = requireView().findViewById(ViewIds.fingerprint_edit_fragment_door_name)
            doorNameView.text = doorName
        }
        if (shareCode != null) {
            val shareLayout: LinearLayout =
                requireView().findViewById(ViewIds.fingerprint_edit_fragment_share_layout)
            shareLayout.visibility = View.VISIBLE
            val labelText: EditTextRegular? =
                requireView().findViewById(ViewIds.fingerprint_edit_fragment_label_text)
            labelText!!.setText(shareCode!!.label)

            // Both dates must be non-null here. loadFingerprint always sets both.
            val startDate = shareCode!!.startDate!!
            val endDate = shareCode!!.endDate!!
            // A start of 0, which loadFingerprint makes from null or ≤1, selects perpetual in
            // setDateRange.
            setDateRange(startDate, endDate)
        }

        if (startDate != null && endDate != null) {
            setDateRange(startDate!!, endDate!!)
            startDate = null
            endDate = null
        }
    }

    override fun getScreenName(): String {
        return TAG
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_fingerprint_edit_layout
    }

    /**
     * setupShareSpinner dereferences shareTypes, so onCreate must have built it before the view is
     * created.
     */
    override fun onViewCreated(view: View) {
        setupShareSpinner(view)
        val header: TextViewNavigationBold? = view.findViewById(ViewIds.fingerprint_edit_fragment_title)
        header!!.setText(context!!.resources.getString(R.string.fingerprint_edit_title))
    }

    /**
     * A restored bundle takes priority for shareCode and fingerprintData. Without one, the values
     * set by loadFingerprint remain.
     */
    override fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            initialized = true
            val macAddress: String? = savedInstanceState.getString(macAddressKey)
            val code: Serializable? = savedInstanceState.getSerializable(keyBundleKey)
            // A saved empty address does not overwrite one already set by loadFingerprint.
            if (!macAddress.isNullOrEmpty()) {
                this.macAddress = macAddress
            }
            if (code is FingerprintItem) {
                shareCode = code
                // The list comes back out of the item that buildShareCode packed it into.
                fingerprintData = shareCode!!.unavaibleCode
            }
        } else {
            initialized = false
        }
        if (fingerprintData == null) {
            fingerprintData = ArrayList()
        }
        // The key is looked up by the stored token and the lock MAC. It is null when no match is
        // found, and submitFingerprint then does nothing.
        key = KeyRepository.findKeyByTokenAndLockMac(PrefsUtils.getStringPref(context, "token"), macAddress)
    }

    /**
     * Posts the edit to the server using the ids and dates in shareCode, which submitFingerprint
     * has just rebuilt from the views. The label is passed separately. On success it dismisses
     * progress and navigates back; on error it shows the exception message.
     */
    private fun sendFingerprint(label: String) {
        request = ApiRequest()
        request?.listener = object : ResponseCallback<BaseResponse> {
            override fun onSuccess(response: BaseResponse) {
                // Removal happens before the activity check, so the request is unregistered even
                // when the screen is already gone.
                removeDisposable(request)
                // UI work is skipped when the activity is no longer alive.
                if (isActivityAlive()) {
                    AppUtils.dismissProgress()
                    resetFingerprintData(null)
                    requireBaseActivity().onBackPressed()
                }
            }

            override fun onError(exc: SdkException) {
                removeDisposable(request)
                if (isActivityAlive()) {
                    AppUtils.dismissProgress()
                    // With a null message the progress dialog closes but no alert is shown.
                    if (exc.message != null) {
                        AppUtils.showAlert(requireBaseActivity(), exc.message)
                    }
                }
            }
        }

        AppUtils.showProgress(context!!)

        addDisposable(request)
        var startDate = shareCode!!.startDate
        var endDate = shareCode!!.endDate
        // Null dates become 0, then any value ≤1 is raised to 1, so the server never gets 0. For
        // example, the perpetual start of 0 from buildShareCode is sent as "1", while its end
        // value passes unchanged.
        if (startDate == null) startDate = 0L
        if (endDate == null) endDate = 0L
        if (startDate <= 1L) {
            startDate = 1L
        }
        if (endDate <= 1L) {
            endDate = 1L
        }

        // lockId and fpId identify the fingerprint on the server. fpId must be non-null, and all
        // five values are sent as strings.
        request!!.editFingerprint2(
            shareCode!!.lockId.toString(),
            shareCode!!.fpId!!.toString(),
            label,
            startDate.toString(),
            endDate.toString())
    }

    /**
     * The array includes the title entry at index 0, and selection 0 is set right after.
     */
    private fun setupShareSpinner(view: View) {
        val shareSpinner = view.findViewById<CustomSpinnerView>(ViewIds.fingerprint_edit_share_spinner)
        shareSpinner.setArray(shareTypes!!)
        val viewShare = view.findViewById<CustomSpinnerView>(ViewIds.fingerprint_edit_share_spinner)
        viewShare.setSelection(0)
    }

    /**
     * Must be called before the fragment is shown, since initData and buildShareCode depend on the
     * address and shareCode it sets. Fields are copied into a new item, so later edits to
     * shareCode do not change the caller's object; the list, however, is shared.
     */
    fun loadFingerprint(address: String, code: FingerprintItem, fingerprintData: ArrayList<NoopListener>) {
        this.macAddress = address
        this.fingerprintData = fingerprintData
        // FingerprintItem is an inner class, so an outer FingerprintListResponse is created just
        // to construct it.
        shareCode = FingerprintListResponse().FingerprintItem()

        shareCode!!.fpId = code.fpId
        shareCode!!.lockId = code.lockId
        shareCode!!.label = code.label
        shareCode!!.fingerprintNumber = code.fingerprintNumber
        var startDate = code.startDate
        var endDate = code.endDate
        if (startDate == null) startDate = 0L
        if (endDate == null) endDate = 0L

        // Null or ≤1 dates become 0, so refreshViews shows them as perpetual. For example, an end
        // of 1 becomes 0, while a start of 5000 is kept. sendFingerprint later maps these same
        // values to 1.
        if (startDate <= 1L) {
            startDate = 0L
        }
        if (endDate <= 1L) {
            endDate = 0L
        }
        shareCode!!.startDate = startDate
        shareCode!!.endDate = endDate
    }

    /**
     * Re-reads the key, then checks in order: key freshness, network, the chosen share type. Only
     * a temporary range with a positive start goes to the lock before the server; all other cases
     * go straight to sendFingerprint. When no key matches, nothing happens and no alert is shown.
     */
    private fun submitFingerprint(label: String) {
        key = KeyRepository.findKeyByTokenAndLockMac(PrefsUtils.getStringPref(context, "token"), macAddress)

        if (key != null) {
            val last: Long = key!!.updateDate
            val now: Long = AppUtils.currentTimeMillis()
            val diff = now - last
            // The key's updateDate must be under 10 whole seconds old. toSeconds truncates, so
            // 9999 ms gives 9 and passes, while 12000 ms gives 12 and shows the Bluetooth-failed
            // alert.
            val seconds = TimeUnit.MILLISECONDS.toSeconds(diff)
            if (seconds >= 10) {
                val error_msg = resources.getString(R.string.fingerprint_edit_bluetooth_failed)
                AppUtils.showAlert(requireBaseActivity(), error_msg)
                return
            }

            if (AppUtils.isNetworkAvailable(context!!) == false) {
                val error_msg = resources.getString(R.string.error_connection_offline)
                AppUtils.showAlert(requireBaseActivity(), error_msg)
                return
            }

            // Rebuilt from the views so sendFingerprint sends what is on screen now. Progress is
            // shown here and dismissed by whichever callback ends the flow.
            val shareCode: FingerprintItem? = buildShareCode()
            this.shareCode = shareCode
            AppUtils.showProgress(context!!)

            var lockController: LockController = LockController()
            // Both dates stay 0 unless temporary is selected, which makes the startDate > 0 test
            // below skip the lock call.
            var startDate: Long = 0
            var endDate: Long = 0

            var shareSpinner: CustomSpinnerView =
                requireView().findViewById(ViewIds.fingerprint_edit_share_spinner)
            if (shareSpinner.getSelectedItem() == resources.getString(R.string.ekey_edit_temporary)) {
                startDate = requireView().findViewById<CustomRangeDateInput>(ViewIds.fingerprint_edit_fragment_date_input).startDate
                endDate = requireView().findViewById<CustomRangeDateInput>(ViewIds.fingerprint_edit_fragment_date_input).endDate
            }

            // Only the start is tested here. For temporary, validateInput has already rejected a
            // start or end ≤0.
            if (startDate > 0) {
                // The lock addresses the fingerprint by fingerprintNumber, while the server uses
                // fpId.
                lockController.modifyFingerprintPeriod(
                    context!!,
                    key!!,
                    shareCode!!.fingerprintNumber!!.toLong(),
                    startDate,
                    endDate,
                    object : LockCallback<DeviceWrapper> {
                        override fun onSuccess(response: DeviceWrapper) {
                            // The lock callback may arrive off the main thread, and sendFingerprint
                            // touches views and shows dialogs.
                            requireBaseActivity().runOnUiThread { sendFingerprint(label) }
                        }

                        // A null description is replaced with an empty string before the alert is
                        // shown.
                        override fun onError(error: Error) {
                            requireBaseActivity().runOnUiThread {
                                AppUtils.dismissProgress()
                                var error_msg = error.getDescription()
                                if (error_msg == null || error_msg.length == 0) {
                                    error_msg = ""
                                }
                                AppUtils.showAlert(requireBaseActivity(), error_msg)
                            }
                        }

                        // A connection failure shows the same Bluetooth-failed message as a stale
                        // key.
                        override fun onFailure(lockAddress: String) {
                            requireBaseActivity().runOnUiThread {
                                AppUtils.dismissProgress()
                                val error_msg =
                                    resources.getString(R.string.fingerprint_edit_bluetooth_failed)
                                AppUtils.showAlert(requireBaseActivity(), error_msg)
                            }
                        }
                    })
            } else {
                sendFingerprint(label)
            }
        }
    }

    /**
     * Requires shareCode to be set (by loadFingerprint or initData) and the view to exist.
     */
    fun buildShareCode(): FingerprintItem {
        // Ids, fingerprint number and label are copied from shareCode, not from the label field;
        // the typed label reaches the server only through sendFingerprint's parameter.
        val fingerprintItem = FingerprintListResponse().FingerprintItem()
        fingerprintItem.fpId = shareCode!!.fpId
        fingerprintItem.lockId = shareCode!!.lockId
        fingerprintItem.fingerprintNumber = shareCode!!.fingerprintNumber
        fingerprintItem.label = shareCode!!.label
        fingerprintItem.startDate = shareCode!!.startDate
        fingerprintItem.endDate = shareCode!!.endDate
        var shareSpinner: CustomSpinnerView? =
            requireView().findViewById<CustomSpinnerView>(ViewIds.fingerprint_edit_share_spinner)
        // Perpetual stores 0 and 9999999999999 regardless of the date input. Any other selection,
        // including the title, takes whatever range the date input holds.
        if (shareSpinner!!.selectedItem == resources.getString(R.string.ekey_edit_perpetual)) {
            fingerprintItem.startDate = 0L
            fingerprintItem.endDate = 9999999999999L
        } else {
            val startDate: Long? = requireView().findViewById<CustomRangeDateInput>(ViewIds.fingerprint_edit_fragment_date_input).startDate
            val endDate: Long? = requireView().findViewById<CustomRangeDateInput>(ViewIds.fingerprint_edit_fragment_date_input).endDate
            fingerprintItem.startDate = startDate
            fingerprintItem.endDate = endDate
        }

        // Carries fingerprintData inside the item so initData can recover it from the saved
        // bundle.
        fingerprintItem.unavaibleCode = fingerprintData
        return fingerprintItem
    }

    /**
     * Returns false after showing an alert for an empty label, or for a temporary range with a
     * start or end ≤0. Perpetual passes whatever dates the input holds.
     */
    private fun validateInput(): Boolean {
        if (InputValidator
                .isViewTextEmpty(requireView().findViewById<EditTextRegular>(ViewIds.fingerprint_edit_fragment_label_text))
        ) {
            val error_msg = "Label cannot be empty"
            AppUtils.showAlert(requireBaseActivity(), error_msg)
        } else {
            val shareSpinner = requireView().findViewById<CustomSpinnerView>(ViewIds.fingerprint_edit_share_spinner)
            if (shareSpinner.getSelectedItem() == resources.getString(R.string.ekey_edit_temporary)) {
                val startDate: Long? = requireView().findViewById<CustomRangeDateInput>(ViewIds.fingerprint_edit_fragment_date_input).startDate
                val endDate: Long? = requireView().findViewById<CustomRangeDateInput>(ViewIds.fingerprint_edit_fragment_date_input).endDate
                if ((startDate as Long) <= 0L || (endDate as Long) <= 0L) {
                    val error_msg = resources.getString(R.string.calendar_empty_not_valid)
                    AppUtils.showAlert(requireBaseActivity(), error_msg)
                    return false
                }
            }
            return true
        }
        // Reached only from the empty-label branch, after its alert.
        return false
    }

    override fun onClick(v: View?) {
        // Each click is matched by comparing the clicked view with the buttons looked up again by
        // id.
        if (v == requireView().findViewById<ImageView>(ViewIds.fingerprint_edit_fragment_back_btn)) {
            requireBaseActivity().onBackPressed()
        } else if (v == requireView().findViewById<ImageView>(ViewIds.fingerprint_edit_fragment_save_btn)) {
            if (!validateInput()) return
            val labelText: AppCompatEditText? = requireView().findViewById<EditTextRegular>(ViewIds.fingerprint_edit_fragment_label_text)
            // The typed label is passed on as-is; buildShareCode keeps shareCode's stored label.
            submitFingerprint(labelText!!.text.toString())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialized = false
        // Built here, before onViewCreated, because setupShareSpinner and setDateRange index into
        // it.
        shareTypes = ArrayList()
        // adapting the usual XML array to a List<T>
        for (aShareTypeArray in resources.getStringArray(R.array.share_type_array)) {
            shareTypes!!.add(aShareTypeArray)
        }
        // The title sits at index 0, so setDateRange subtracts one from a list index to get the
        // spinner selection.
        shareTypes!!.add(0, resources.getString(R.string.share_type_title))
    }

    /**
     * A start ≤0 selects perpetual and clears the date input to 0, 0. Otherwise it selects
     * temporary and shows the given range.
     */
    fun setDateRange(startDate: Long, endDate: Long) {
        if (startDate <= 0) {
            var item = shareTypes!!.indexOf(resources.getString(R.string.ekey_edit_perpetual))
            // indexOf gives -1 when the string is missing and 0 only for the title, so only
            // positive indexes are selected. For example, an entry at list index 2 becomes
            // selection 1.
            if (item > 0) {
                item -= 1
                val shareSpinner = requireView().findViewById<CustomSpinnerView>(ViewIds.fingerprint_edit_share_spinner)
                shareSpinner.setSelection(item)
            }
            requireView().findViewById<CustomRangeDateInput>(ViewIds.fingerprint_edit_fragment_date_input).setDate(0L, 0L)
        } else {
            var item = shareTypes!!.indexOf(resources.getString(R.string.ekey_edit_temporary))
            if (item > 0) {
                item -= 1
                val shareSpinner = requireView().findViewById<CustomSpinnerView>(ViewIds.fingerprint_edit_share_spinner)
                shareSpinner.setSelection(item)
            }
            requireView().findViewById<CustomRangeDateInput>(ViewIds.fingerprint_edit_fragment_date_input).setDate(startDate, endDate)
        }
    }

    companion object {
        /**
         * Returned by getScreenName.
         */
        private var TAG: String = "FingerprintEditFragments"
    }
}
