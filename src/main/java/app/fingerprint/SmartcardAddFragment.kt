/*
 * Drives one card enrolment from the lock read to the server record. setInitialData supplies the
 * lock address and the cards already in use. initData restores any saved form and finds the stored
 * Key by token and address, and onActivityCreated has the lock read a card unless a number is
 * already known. The range page returns its choice through startTime and endTime, which
 * refreshViews applies after the pendingInput snapshot. Save validates the form, sends the card to
 * the server and writes a limited period to the lock; back removes a read card from the lock.
 */
package app.fingerprint

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import app.api.OperationResponse
import app.api.request.ApiRequest
import app.api.request.LockController
import app.ble.DeviceWrapper
import app.ble.LongHolder
import app.error.SdkException
import app.lock.ViewIds
import app.lock.data.KeyRepository
import app.lock.model.CardData
import app.lock.model.NoopHandler
import app.network.LockCallback
import app.network.callback.ResponseCallback
import app.ui.fragment.BaseFragment2
import app.util.AppUtils
import app.util.InputValidator
import app.util.PrefsUtils
import co.sybera.app.R
import co.sybera.app.activity.MainActivity
import co.sybera.app.database.core.entity.Key
import co.sybera.app.view.CustomRangeDateInput
import co.sybera.app.view.CustomSpinnerView
import co.sybera.app.view.EditTextRegular
import co.sybera.app.view.TextViewRegular
import com.ttlock.bl.sdk.entity.Error
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Adds a smart card: the lock reads the card when the screen opens, then save sends the card
 * number with its label and period to the server. Built like FingerprintAddFragment.
 */
class SmartcardAddFragment : BaseFragment2(), View.OnClickListener {

    /**
     * Lock address passed to findKeyByTokenAndLockMac with the stored token; a value that matches
     * no stored key leaves key null.
     */
    private var address: String? = null
    /**
     * Copied into every CardData snapshot as unavaibleCode and never changed here; initData turns
     * a missing list into an empty one.
     */
    private var usedCards: ArrayList<NoopHandler>? = null
    /**
     * Null when no stored key matches, in which case startCardReading stops quietly; the save and
     * back paths expect it to be set.
     */
    private var key: Key? = null
    /**
     * Form snapshot written by onPause, by state restoration and by submitCard, and consumed once
     * by refreshViews, which then clears it.
     */
    private var pendingInput: CardData? = null
    /**
     * Together with endTime, this holds the range chosen on the date range page; both stay set
     * until refreshViews applies them and resets them to null.
     */
    private var startTime: Long? = null
    private var endTime: Long? = null
    /**
     * Decimal text of the number the lock read, empty until a read succeeds. Whether it is empty
     * decides if onActivityCreated starts a read, if validateForm allows saving and if back
     * deletes the card from the lock.
     */
    private var cardNumber: String? = ""
    private var shareTypes: ArrayList<String>? = null
    private var addRequest: ApiRequest<OperationResponse>? = null

    private val cardInputKey = "SMARTCARD_ADD_KEY"
    private val macAddressKey = "SMARTCARD_ADD_MAC_ADDRESS"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built fresh on each creation from resources; the spinner shows this list, and
        // applyDateRange finds types in it by their display text.
        shareTypes = ArrayList()
        for (type in resources.getStringArray(R.array.share_type_array)) {
            shareTypes!!.add(type)
        }
        // The title sits at index 0, so the spinner selection is the list index minus one.
        shareTypes!!.add(0, resources.getString(R.string.share_type_title))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Behind another page (the date range picker) the view is gone; onPause's snapshot is saved.
        outState.putSerializable(cardInputKey, if (view != null) buildCardInput() else pendingInput)
        outState.putString(macAddressKey, address)
        super.onSaveInstanceState(outState)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_smartcard_add_layout
    }

    override fun getScreenName(): String {
        return TAG
    }

    override fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            val restoredAddress = savedInstanceState.getString(macAddressKey)
            val restoredInput = savedInstanceState.getSerializable(cardInputKey) as? CardData
            // An empty or missing saved address keeps whatever setInitialData set.
            if (!restoredAddress.isNullOrEmpty()) {
                address = restoredAddress
            }
            // Restoring the card number as well makes onActivityCreated skip a second lock read;
            // the snapshot's label and dates wait in pendingInput for refreshViews.
            if (restoredInput != null) {
                pendingInput = restoredInput
                usedCards = restoredInput.unavaibleCode
                cardNumber = restoredInput.cardNumber
            }
        }
        if (usedCards == null) {
            usedCards = ArrayList()
        }
        // A null result leaves the door name as the layout has it, since refreshViews only fills
        // that name from a key.
        key = KeyRepository.findKeyByTokenAndLockMac(PrefsUtils.getStringPref(context, "token"), address)
    }

    override fun onViewCreated(view: View) {
        view.findViewById<CustomSpinnerView>(ViewIds.smartcard_add_share_spinner).setArray(shareTypes!!)
        view.findViewById<CustomSpinnerView>(ViewIds.smartcard_add_share_spinner).setSelection(0)
    }

    override fun setListeners() {
        requireView().findViewById<ImageView>(ViewIds.smartcard_add_fragment_back_btn).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.smartcard_add_fragment_save_btn).setOnClickListener(this)

        // Tapping the range opens DateRangeFragment on the current range; its result is written to
        // startTime and endTime, not to the views.
        requireView().findViewById<CustomRangeDateInput>(ViewIds.smartcard_add_fragment_date_input).setListener(object : CustomRangeDateInput.CustomRangeDateInputListener {
            override fun onRangeSelected(startMillis: Long, endMillis: Long) {
                val rangeFragment = DateRangeFragment()
                rangeFragment.setSelectedRange(startMillis, endMillis)
                rangeFragment.setListener(object : DateRangeFragment.RangeSelectionListener {
                    override fun onRangeSelected(startTime: Long, endTime: Long) {
                        // Applied by refreshViews when this screen is shown again.
                        this@SmartcardAddFragment.startTime = startTime
                        this@SmartcardAddFragment.endTime = endTime
                    }
                })
                MainActivity.instance!!.showPage(rangeFragment)
            }
        })

        requireView().findViewById<CustomSpinnerView>(ViewIds.smartcard_add_share_spinner).setListener(object : CustomSpinnerView.SpinnerOnClickListener {
            override fun onItemSelected(position: Int, item: String?) {
                val dateInput = requireView().findViewById<CustomRangeDateInput>(ViewIds.smartcard_add_fragment_date_input)
                // Types are matched by display text, so an item equal to neither string changes
                // nothing.
                if (item == resources.getString(R.string.ekey_edit_perpetual)) {
                    dateInput.visibility = View.GONE
                } else if (item == resources.getString(R.string.ekey_edit_temporary)) {
                    dateInput.visibility = View.VISIBLE
                    // A missing end also counts as 0, so only a range with neither end set is
                    // filled in below.
                    val start = dateInput.startDate ?: 0L
                    val end = dateInput.endDate ?: 0L
                    // An empty range defaults to the whole of today.
                    if (start == 0L && end == 0L) {
                        val calendarStart = Calendar.getInstance()
                        calendarStart.timeInMillis = AppUtils.currentTimeMillis()
                        calendarStart[Calendar.HOUR_OF_DAY] = 0
                        calendarStart[Calendar.MINUTE] = 0
                        calendarStart[Calendar.SECOND] = 0
                        calendarStart[Calendar.MILLISECOND] = 0
                        val calendarEnd = Calendar.getInstance()
                        calendarEnd.timeInMillis = AppUtils.currentTimeMillis()
                        calendarEnd[Calendar.HOUR_OF_DAY] = 23
                        calendarEnd[Calendar.MINUTE] = 59
                        calendarEnd[Calendar.SECOND] = 59
                        calendarEnd[Calendar.MILLISECOND] = 0
                        // Worked case: any time today gives 00:00:00.000 to 23:59:59.000 local
                        // time; the end's milliseconds are set to 0, not 999.
                        dateInput.setDate(calendarStart.timeInMillis, calendarEnd.timeInMillis)
                    }
                }
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A card already read (restored state) is not read again.
        if (cardNumber.isNullOrEmpty()) {
            startCardReading()
        }
    }

    override fun onPause() {
        // Kept so refreshViews can refill the form after the date range page.
        pendingInput = buildCardInput()
        super.onPause()
    }

    override fun refreshViews() {
        if (key != null) {
            // The door name comes from the key's lockType, with the unknown string used for a null
            // or empty value.
            var lockName: String? = key!!.lockType
            if (lockName.isNullOrEmpty()) {
                lockName = resources.getString(R.string.unknown)
            }
            requireView().findViewById<TextViewRegular>(ViewIds.smartcard_add_fragment_door_name).text = lockName
        }
        // The saved input goes first, so a range just picked overrides it.
        if (pendingInput != null) {
            requireView().findViewById<EditTextRegular>(ViewIds.smartcard_add_fragment_label_text).setText(pendingInput!!.label)
            applyDateRange(pendingInput!!.startDate ?: 0L, pendingInput!!.endDate ?: 0L)
            // Cleared so that a later refresh does not overwrite what the user has changed since.
            pendingInput = null
        }
        if (startTime != null && endTime != null) {
            applyDateRange(startTime!!, endTime!!)
            startTime = null
            endTime = null
        }
    }

    /**
     * Call this before the fragment's data is initialised, because initData uses the address for
     * the key lookup. After recreation, the saved address wins when it is non-empty, and the saved
     * used-card list wins when a snapshot exists.
     */
    fun setInitialData(address: String, usedCards: ArrayList<NoopHandler>) {
        this.address = address
        this.usedCards = usedCards
    }

    /**
     * Asks the lock to read a card. The same freshness and network checks as the fingerprint
     * enrolment apply.
     */
    private fun startCardReading() {
        key = KeyRepository.findKeyByTokenAndLockMac(PrefsUtils.getStringPref(context, "token"), address)
        if (key == null) {
            return
        }
        // Milliseconds since the key was last updated. For example, an update 12000 ms ago gives
        // 12 s, which is 10 or more, so the screen alerts and leaves; 9999 ms truncates to 9 s,
        // and the read goes ahead.
        val t = AppUtils.currentTimeMillis() - key!!.updateDate
        if (TimeUnit.MILLISECONDS.toSeconds(t) >= 10) {
            AppUtils.showAlert(requireBaseActivity(), resources.getString(R.string.smartcard_edit_bluetooth_failed))
            requireView().post { requireBaseActivity().onBackPressed() }
            return
        }
        if (!AppUtils.isNetworkAvailable(requireContext())) {
            AppUtils.showAlert(requireBaseActivity(), resources.getString(R.string.error_connection_offline))
            return
        }
        // The progress dialog stays up until one of the callbacks below dismisses it.
        AppUtils.showProgressWithMessage(requireContext(), "Please put the card on the lock")
        // Every callback switches to the UI thread before touching dialogs or views.
        LockController().addIcCard(requireContext(), key!!, 0, 0, object : LockCallback<DeviceWrapper> {
            // A failed connection alerts and closes the screen, while a lock error below alerts
            // and keeps the screen open.
            override fun onFailure(lockAddress: String) {
                requireBaseActivity().runOnUiThread {
                    AppUtils.dismissProgress()
                    AppUtils.showAlert(requireBaseActivity(), resources.getString(R.string.smartcard_edit_bluetooth_failed))
                    requireBaseActivity().onBackPressed()
                }
            }

            // The screen stays open with an empty card number, so validateForm refuses to save.
            override fun onError(error: Error) {
                requireBaseActivity().runOnUiThread {
                    AppUtils.dismissProgress()
                    AppUtils.showAlert(requireBaseActivity(), error.description ?: "")
                }
            }

            override fun onSuccess(response: DeviceWrapper) {
                requireBaseActivity().runOnUiThread {
                    // The payload is cast to LongHolder and the number is stored as decimal text,
                    // which submitCard and the back button parse back with toLong().
                    cardNumber = (response.payload as LongHolder).value.toString()
                    AppUtils.dismissProgress()
                }
            }
        })
    }

    /**
     * Reads the current views, so it may run only while the view exists. A perpetual choice fixes
     * the start to 0; otherwise the date input's start and end are copied, and they are null when
     * unset.
     */
    private fun buildCardInput(): CardData {
        val input = CardData()
        input.label = requireView().findViewById<EditTextRegular>(ViewIds.smartcard_add_fragment_label_text).text.toString()
        if (requireView().findViewById<CustomSpinnerView>(ViewIds.smartcard_add_share_spinner).selectedItem == resources.getString(R.string.ekey_edit_perpetual)) {
            // 9999999999999L is the "no expiry" end date, as for fingerprints.
            input.startDate = 0
            input.endDate = 9999999999999L
        } else {
            input.startDate = requireView().findViewById<CustomRangeDateInput>(ViewIds.smartcard_add_fragment_date_input).startDate
            input.endDate = requireView().findViewById<CustomRangeDateInput>(ViewIds.smartcard_add_fragment_date_input).endDate
        }
        input.unavaibleCode = usedCards
        input.cardNumber = cardNumber
        return input
    }

    /**
     * A start of 0 or less means perpetual. indexOf gives -1 for a missing string and 0 only for
     * the title, so index > 0 skips both; for example, a type at list index 2 becomes spinner
     * selection 1.
     */
    private fun applyDateRange(startMillis: Long, endMillis: Long) {
        val spinner = requireView().findViewById<CustomSpinnerView>(ViewIds.smartcard_add_share_spinner)
        val dateInput = requireView().findViewById<CustomRangeDateInput>(ViewIds.smartcard_add_fragment_date_input)
        if (startMillis <= 0) {
            val index = shareTypes!!.indexOf(resources.getString(R.string.ekey_edit_perpetual))
            if (index > 0) spinner.setSelection(index - 1)
            dateInput.setDate(0, 0)
        } else {
            val index = shareTypes!!.indexOf(resources.getString(R.string.ekey_edit_temporary))
            if (index > 0) spinner.setSelection(index - 1)
            dateInput.setDate(startMillis, endMillis)
        }
    }

    /**
     * Checks in order that a card was read, that the label is non-empty and that a temporary type
     * has both ends above 0; a perpetual type skips the date check. The first failure shows its
     * alert and stops the checks.
     */
    private fun validateForm(): Boolean {
        if (cardNumber.isNullOrEmpty()) {
            AppUtils.showAlert(requireBaseActivity(), resources.getString(R.string.smartcard_edit_bluetooth_failed))
            return false
        }
        if (InputValidator.isViewTextEmpty(requireView().findViewById<EditTextRegular>(ViewIds.smartcard_add_fragment_label_text))) {
            AppUtils.showAlert(requireBaseActivity(), "Label cannot be empty")
            return false
        }
        if (requireView().findViewById<CustomSpinnerView>(ViewIds.smartcard_add_share_spinner).selectedItem == resources.getString(R.string.ekey_edit_temporary)) {
            val start = requireView().findViewById<CustomRangeDateInput>(ViewIds.smartcard_add_fragment_date_input).startDate ?: 0L
            val end = requireView().findViewById<CustomRangeDateInput>(ViewIds.smartcard_add_fragment_date_input).endDate ?: 0L
            if (start <= 0 || end <= 0) {
                AppUtils.showAlert(requireBaseActivity(), resources.getString(R.string.calendar_empty_not_valid))
                return false
            }
        }
        return true
    }

    private fun submitCard() {
        val request = ApiRequest<OperationResponse>()
        // Both outcomes remove the request first and then touch the UI only if the activity is
        // still alive; reload_server is set only on success.
        request.setListener(object : ResponseCallback<OperationResponse> {
            override fun onError(error: SdkException) {
                removeDisposable(addRequest)
                if (isActivityAlive()) {
                    AppUtils.dismissProgress()
                    error.message?.let { AppUtils.showAlert(requireBaseActivity(), it) }
                }
            }

            override fun onSuccess(response: OperationResponse) {
                removeDisposable(addRequest)
                if (isActivityAlive()) {
                    AppUtils.dismissProgress()
                    PrefsUtils.putBooleanPref(context, "reload_server", true)
                    requireBaseActivity().onBackPressed()
                }
            }
        })
        // Stored before the request runs, so removeDisposable in the listener refers to this
        // request.
        addRequest = request

        // The end of the current local day is sent as the request date, as for fingerprints.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = AppUtils.currentTimeMillis()
        calendar[Calendar.HOUR_OF_DAY] = 23
        calendar[Calendar.MINUTE] = 59
        calendar[Calendar.SECOND] = 59
        calendar[Calendar.MILLISECOND] = 0

        val input = buildCardInput()
        pendingInput = input
        AppUtils.showProgress(requireContext())
        addDisposable(request)
        // All values go as decimal text, so a perpetual card sends start 0 with the end sentinel.
        // validateForm has already ensured that a card number and a label are present.
        request.addIdentityCard2(key!!.lockId.toString(), input.cardNumber!!, input.label!!,
                input.startDate.toString(), input.endDate.toString(), calendar.timeInMillis.toString())

        // Only a limited period needs to be written to the lock; the result is not waited for, and
        // a period the lock could not take is reported.
        if (input.endDate!! < 9999999999999L) {
            // The card number text is turned back into a Long for the lock.
            LockController().modifyIcCardPeriod(requireContext(), key!!, input.cardNumber!!.toLong(), input.startDate!!, input.endDate!!,
                    FingerprintAddFragment.PeriodFailureCallback(requireBaseActivity(), resources.getString(R.string.smartcard_edit_bluetooth_failed)))
        }
    }

    override fun onClick(v: View) {
        // Backing out deletes a card the lock has read from the lock again, so an unsaved card is
        // not left on it.
        if (v === requireView().findViewById<ImageView>(ViewIds.smartcard_add_fragment_back_btn)) {
            if (!cardNumber.isNullOrEmpty()) {
                LockController().deleteIcCard(requireContext(), key!!, cardNumber!!.toLong(), FingerprintAddFragment.EmptyFingerprintCallback())
            }
            requireBaseActivity().onBackPressed()
        } else if (v === requireView().findViewById<ImageView>(ViewIds.smartcard_add_fragment_save_btn)) {
            if (validateForm()) {
                if (AppUtils.isNetworkAvailable(requireContext())) {
                    submitCard()
                } else {
                    AppUtils.showAlert(requireBaseActivity(), resources.getString(R.string.error_connection_offline))
                }
            }
        }
    }

    companion object {
        var TAG = "SmartcardAddFragments"
    }
}
