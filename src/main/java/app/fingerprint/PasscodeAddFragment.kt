/*
 * Lets a user add a keypad passcode to the lock whose MAC address is handed in through
 * setLockData: a perpetual code, a temporary code with a date range, or, when the code field is
 * left empty and the dialog is confirmed, a request sent without a code. Pressing save runs
 * validateInput, then scans passcodeList for the same code. A live match stops with an alert, and
 * an expired match is deleted first through deletePasscodeAt, which then calls sendPasscode.
 * sendPasscode picks a route from the age of the key's sentAt. At 10 seconds or more the command
 * goes to the hub. Otherwise it goes through LockController, and on success the code is also
 * recorded on the server by sendAddPasscodeRequest. The form survives pauses and recreation
 * through the passcodeInput snapshot and the bundle keys, and refreshViews writes that snapshot
 * and any range returned by DateRangeFragment back into the views.
 */
package app.fingerprint

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import co.sybera.app.App
import co.sybera.app.R
import co.sybera.app.activity.MainActivity
import co.sybera.app.database.core.entity.Key
import co.sybera.app.view.CustomRangeDateInput
import co.sybera.app.view.CustomSpinnerView
import co.sybera.app.view.EditTextRegular
import co.sybera.app.view.TextViewRegular
import app.lock.ViewIds
import app.api.request.ApiRequest
import app.api.request.LockController
import app.network.LockCallback
import app.network.callback.ResponseCallback
import app.lock.data.KeyRepository
import app.dialog.ConfirmDialogFragment
import app.lock.model.PasscodeEntry
import app.lock.model.PasscodeInfo
import app.ble.DeviceWrapper
import app.error.SdkException
import app.api.AckResponse
import app.api.BaseResponse
import app.api.PasscodeListResponse
import app.ui.fragment.BaseFragment2
import app.util.AppConstants
import app.util.AppUtils
import app.util.InputValidator
import app.util.PrefsUtils
import com.bumptech.glide.Glide
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

class PasscodeAddFragment : BaseFragment2(), View.OnClickListener {
    /**
     * Set by setLockData or read back in initData, and saved under macAddressStateKey. Together
     * with the "token" preference it is the lookup key for currentDoor in initData,
     * deletePasscodeAt and sendPasscode.
     */
    private var macAddress: String? = null
    /**
     * Looked up again before each lock or hub command. When it is null, sendPasscode and
     * deletePasscodeAt do nothing. sendAddPasscodeRequest and requestGeneratedPasscode dereference
     * it with !!, so they need a key to have been found.
     */
    private var currentDoor: Key? = null
    /**
     * The lock's existing passcodes. onClick scans them for duplicates, and deletePasscodeAt
     * indexes into them. initData makes sure this is non-null, and entries are removed once a
     * delete succeeds or errors on the lock.
     */
    private var passcodeList: ArrayList<PasscodeEntry>? = null
    /**
     * Snapshot of the form built by buildPasscodeInput. It is written by onPause, initData,
     * sendAddPasscodeRequest and requestGeneratedPasscode, and refreshViews nulls it after putting
     * it back.
     */
    private var passcodeInput: PasscodeInfo? = null
    /**
     * Kept in a field so the request callbacks can hand the same object to removeDisposable.
     */
    var deleteRequest: ApiRequest<BaseResponse>? = null
    /**
     * Shared by sendAddPasscodeRequest and requestGeneratedPasscode; each one replaces it before
     * registering it with addDisposable.
     */
    var addRequest: ApiRequest<AckResponse>? = null
    /**
     * Range returned by DateRangeFragment, together with endDate. It is held here until
     * refreshViews applies it and sets both back to null.
     */
    private var startDate: Long? = null
    private var endDate: Long? = null
    /**
     * The entry being deleted. The delete callbacks in deletePasscodeAt set it just before the
     * entry is removed from passcodeList, and the server callbacks clear it.
     */
    var pendingPasscode: PasscodeEntry? = null
    /**
     * Spinner entries. Index 0 is the title, and applyDateRange subtracts one from list positions
     * to get spinner selections.
     */
    private var shareTypes: ArrayList<String>? = null
    /**
     * False until initData reads a bundle or refreshViews runs.
     */
    private var restoredState: Boolean? = null

    // Layout resource of this screen
    override fun getLayoutId(): Int {
        return R.layout.fragment_pass_code_add_layout
    }

    // Fill the share type list, with the title as first entry
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        restoredState = false
        // Example: a share_type_array of two names gives a three-item list, with the title at 0
        // and the names at 1 and 2.
        shareTypes = ArrayList()
        val shares = resources.getStringArray(R.array.share_type_array)
        for (index in shares.indices) {
            shareTypes!!.add(shares[index])
        }
        // Inserting at 0 shifts every share type one place right, which is the offset
        // applyDateRange undoes with its index - 1.
        shareTypes!!.add(0, resources.getString(R.string.share_type_title))
    }

    // Set up the share type spinner
    override fun onViewCreated(view: View) {
        setupShareSpinner(view)
    }

    /*
     * Restore saved data after activity restore
     */
    override fun initData(savedInstanceState: Bundle?) {
        // A non-null bundle means the fragment is being recreated, so the MAC address and the form
        // snapshot come from onSaveInstanceState rather than from setLockData.
        if (savedInstanceState != null) {
            restoredState = true
            val macAddress = savedInstanceState.getString(macAddressStateKey)
            // The is-check below ignores a missing entry or one that is not a PasscodeInfo.
            val passcodeValue = savedInstanceState.getSerializable(passcodeStateKey)
            // A missing or empty saved address keeps whatever setLockData stored.
            if (!macAddress.isNullOrEmpty()) {
                this.macAddress = macAddress
            }
            if (passcodeValue is PasscodeInfo) {
                passcodeInput = passcodeValue
                // buildPasscodeInput packs passcodeList into unavaibleCode, so this restores the
                // list of existing codes along with the typed input.
                passcodeList = passcodeValue.unavaibleCode
            }
        } else {
            restoredState = false
        }
        // The !! uses of passcodeList in onClick and deletePasscodeAt rely on this; without data
        // the list is simply empty.
        if (passcodeList == null) {
            passcodeList = ArrayList()
        }
        val token = PrefsUtils.getStringPref(context, "token")
        // The lookup needs macAddress from setLockData or the saved state. Without it currentDoor
        // can be null, and refreshViews then shows no door name.
        currentDoor = KeyRepository.findKeyByTokenAndLockMac(token, macAddress)
    }

    /**
     * Writes state held in fields into the views: the door name, the saved form snapshot, the
     * range picked in DateRangeFragment, and, for two model prefixes, a fixed avatar image.
     */
    override fun refreshViews() {
        if (restoredState == false) {
            restoredState = true
        }
        if (currentDoor != null) {
            // The key's lockType is shown as the door name; a null or empty value shows the
            // unknown string instead.
            val lockName = currentDoor!!.lockType
            val doorName: String =
                if (lockName.isNullOrEmpty()) {
                    resources.getString(R.string.unknown)
                } else {
                    lockName
                }

            requireView().findViewById<TextViewRegular>(ViewIds.passcode_add_fragment_door_name).text =
                doorName
        }
        // The input kept by onPause or initData is applied once and then cleared, so a later
        // refreshViews does not overwrite what the user typed since.
        if (passcodeInput != null) {
            // Restore the input kept in onPause or onSaveInstanceState
            val pendingPasscode = passcodeInput!!
            requireView().findViewById<EditText>(ViewIds.passcode_add_fragment_codes_text)
                .setText(pendingPasscode.code)
            // A perpetual snapshot carries 0 and 0 here, which applyDateRange turns back into the
            // perpetual selection with a cleared date input.
            val startDate: Long = pendingPasscode.startDate!!
            val endDate: Long = pendingPasscode.endDate!!
            applyDateRange(startDate, endDate)
            passcodeInput = null
        }
        // This runs after the snapshot, so a range just returned by DateRangeFragment replaces the
        // dates of the snapshot that onPause took when that page opened.
        if (startDate != null && endDate != null) {
            applyDateRange(startDate!!, endDate!!)
            startDate = null
            endDate = null
        }

        val start = 0
        // end is an inclusive index, which is why the substring below ends at end + 1.
        val end = 4
        // substring(0, 5) keeps the first five, so "SN158xyz" gives "SN158". Without a key, or
        // with a model number shorter than that, the model is compared as it is.
        val modelNumber = currentDoor?.modelNumber ?: ""
        val modelPrefix = if (modelNumber.length > end) modelNumber.substring(start, end + 1) else modelNumber
        // Only these two prefixes change the image; any other model leaves the avatar as it is.
        if (modelPrefix == "SN158" || modelPrefix == "SN149") {
            Glide.with(context!!)
                .load(R.drawable.default_lock)
                .into(requireView().findViewById<ImageView>(ViewIds.passcode_add_fragment_door_avatar))
        }
    }

    /**
     * Chooses the mode from the start alone. A start of 0 or less means perpetual and clears the
     * date input, whatever the end is. For example, (0, 5000) gives perpetual with (0, 0), while
     * (1000, 5000) gives temporary with that range.
     */
    private fun applyDateRange(startMillis: Long, endMillis: Long) {
        if (startMillis <= 0) {
            val perpetualIndex = shareTypes!!.indexOf(resources.getString(R.string.ekey_edit_perpetual))
            // indexOf gives -1 when the string is missing and 0 only for the title, so > 0 skips
            // both before the one-place shift.
            if (perpetualIndex > 0) {
                requireView().findViewById<CustomSpinnerView>(ViewIds.passcode_add_share_spinner)
                    .setSelection(perpetualIndex - 1)
            }
            requireView().findViewById<CustomRangeDateInput>(ViewIds.passcode_add_fragment_date_input)
                .setDate(0L, 0L)
        } else {
            // Same shift as the perpetual branch: a temporary entry at list index 2 becomes
            // spinner selection 1.
            val temporaryIndex = shareTypes!!.indexOf(resources.getString(R.string.ekey_edit_temporary))
            if (temporaryIndex > 0) {
                requireView().findViewById<CustomSpinnerView>(ViewIds.passcode_add_share_spinner)
                    .setSelection(temporaryIndex - 1)
            }
            requireView().findViewById<CustomRangeDateInput>(ViewIds.passcode_add_fragment_date_input)
                .setDate(startMillis, endMillis)
        }
    }

    override fun getScreenName(): String {
        // Reads the mutable companion value, so a change to screenName shows up here.
        return Companion.screenName
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Behind another page (the date range picker) the view is gone; onPause's snapshot is saved.
        val passcodeInfo = if (view != null) buildPasscodeInput() else passcodeInput
        // Written under the same keys that initData reads back.
        outState.putSerializable(passcodeStateKey, passcodeInfo)
        outState.putString(macAddressStateKey, macAddress)
        super.onSaveInstanceState(outState)
    }

    /**
     * The input is captured here so refreshViews can put it back when the fragment resumes.
     */
    override fun onPause() {
        // Taken while the view still exists. This lets onSaveInstanceState fall back to it once
        // the view is gone, and lets refreshViews restore it on return.
        passcodeInput = buildPasscodeInput()
        super.onPause()
    }

    /**
     * Views are matched by identity against the ones found in the current view; any other clicked
     * view is ignored.
     */
    override fun onClick(v: View) {
        when {
            v === requireView().findViewById<ImageView>(ViewIds.passcode_add_fragment_back_btn) -> {
                requireBaseActivity().onBackPressed()
            }
            v === requireView().findViewById<ImageView>(ViewIds.passcode_add_fragment_save_btn) -> {
                if (validateInput()) {
                    // Read only after validateInput passed, so here the code has a length within
                    // the configured bounds.
                    val passcodeTxtInput = requireView().findViewById<EditTextRegular>(ViewIds.passcode_add_fragment_codes_text).text.toString()
                    // Three states: null means no matching code, true means every match so far is
                    // expired, and false means a live match was seen.
                    var containsCode: Boolean? = null
                    // Index of the most recent expired match; it stays -1 when no match is
                    // expired.
                    var currentPasscodeIndex = -1
                    //Enter sent expired Code instead of add a duplicate code
                    for ((index, passcode) in passcodeList!!.withIndex()) {

                        // 1. Check to see if the server passcode maches the text view input code
                        val passcodeMatch = passcode.keyboardPwd
                        if (!passcodeMatch.isNullOrEmpty()) {
                            // The comparison ignores case, so "abC1" and "ABc1" count as the same
                            // code.
                            if (passcodeMatch.equals(passcodeTxtInput, true)) {
                                // Any entry whose code matches must have isExpired set.
                                val expired = passcode.isExpired!!
                                if (expired) {
                                    // This runs before the continue below, so an expired match
                                    // after a live one still moves the index. Example: for [live,
                                    // expired] the index becomes 1, but the result is false and
                                    // the alert stops the save.
                                    currentPasscodeIndex = index
                                }
                                // 2. If we don't have a value set, initialize
                                if (containsCode == null) {
                                    // Example: for [expired, expired] this becomes true at index
                                    // 0, stays true, and the index ends at 1, the last expired
                                    // match.
                                    containsCode = expired
                                } else {
                                    // 3. a. If we already have a cached value, check to see if it has been assigned false already
                                    // If it has, that means another passcode has already been found that is not expired
                                    // Thus we can skip comparing since there won't be any changes to reults
                                    if (!containsCode) {
                                        continue
                                    }
                                    // 3. b. If we already have a cached value, set the value to this one
                                    //  at this point we know the existing value is expired, so
                                    //   we chose to override it
                                    containsCode = expired
                                }
                            }
                        }
                    }
                    // Example: for [expired, live] the flag goes true and then false, so the
                    // duplicate alert is shown.
                    if (containsCode != null) {
                        // If the found containsCode value equals false, then we have
                        // found an existing non-expired search code
                        if (containsCode == false) {
                            AppUtils.showAlert(
                                requireBaseActivity(),
                                resources.getString(R.string.duplicate_error)
                            )
                            // Return early, we don't need to compute anything else
                            return
                        }
                    } else {
                        // By this point we know our codes search resolver has returned all expired
                        // or no results
                        containsCode = false
                    }
                    // When containsCode is true the add is not sent here. deletePasscodeAt calls
                    // sendPasscode once the expired entry has been removed, or its removal sent
                    // to the hub.
                    if (containsCode == true) {
                        // The index is valid here, because true is only reached after at least one
                        // expired match has recorded its position.
                        deletePasscodeAt(currentPasscodeIndex)
                    } else {
                        sendPasscode()
                    }
                }
            }
        }
    }

    /*
    * Add Passcode data validation
    */
    private fun validateInput(): Boolean {
        // Only a temporary share type checks the dates. The dates must both be positive, and !!
        // means the date input must hold non-null values at this point.
        var valid = true
        // Compared against the display string, so this depends on the spinner returning the text
        // of the chosen entry.
        if (requireView().findViewById<CustomSpinnerView>(
                ViewIds.passcode_add_share_spinner
            ).selectedItem == resources.getString(R.string.ekey_edit_temporary)
        ) {
            val startDate =
                requireView().findViewById<CustomRangeDateInput>(ViewIds.passcode_add_fragment_date_input).startDate!!
            val endDate =
                requireView().findViewById<CustomRangeDateInput>(ViewIds.passcode_add_fragment_date_input).endDate!!
            if ((startDate <= 0) || (endDate <= 0)) {
                AppUtils.showAlert(
                    requireBaseActivity(),
                    resources.getString(R.string.calendar_empty_not_valid)
                )
                valid = false
            }
        }

        // An empty code only opens the confirm dialog and returns false, so onClick sends nothing.
        // Confirming sends the request without a code through requestGeneratedPasscode.
        if (InputValidator.isViewTextEmpty(requireView().findViewById<EditTextRegular>(ViewIds.passcode_add_fragment_codes_text)) && valid) {
            AppUtils.showConfirmDialog(
                requireBaseActivity(),
                resources.getString(R.string.passcode_autogenerate),
                "Yes",
                "No",
                object : ConfirmDialogFragment.ConfirmListener {
                    override fun onConfirm() {
                        requestGeneratedPasscode()
                    }

                    override fun onCancel() {}
                })
            valid = false
        } else {
            // The code must have at least passwordMinLength and at most patternGridSize
            // characters. The message prints the minimum minus one, so a minimum of 6 reads "more
            // than 5".
            if (requireView().findViewById<EditTextRegular>(ViewIds.passcode_add_fragment_codes_text).text.toString().length < AppConstants.passwordMinLength) {
                AppUtils.showAlert(
                    requireBaseActivity(),
                    "Passcode  must be more than " + (AppConstants.passwordMinLength - 1) + " character"
                )
                valid = false
            } else if (requireView().findViewById<EditTextRegular>(ViewIds.passcode_add_fragment_codes_text).text.toString().length > AppConstants.patternGridSize) {

                AppUtils.showAlert(
                    requireBaseActivity(),
                    resources.getString(R.string.password_length_invalid)
                )

                valid = false
            }
        }
        return valid
    }


    //    Method to setting up spinner for KeyShare
    private fun setupShareSpinner(view: View) {
        // The list given to the spinner includes the title at index 0.
        view.findViewById<CustomSpinnerView>(ViewIds.passcode_add_share_spinner)
            .setArray(shareTypes!!)
        // Starts on the first entry; applyDateRange later moves it when a snapshot or range is
        // applied.
        view.findViewById<CustomSpinnerView>(ViewIds.passcode_add_share_spinner).setSelection(0)
    }


    /**
     * Bind the button, date range and [CustomSpinnerView] listeners
     */
    override fun setListeners() {
        // Both buttons share this fragment as listener, and onClick tells them apart.
        requireView().findViewById<ImageView>(ViewIds.passcode_add_fragment_back_btn).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.passcode_add_fragment_save_btn).setOnClickListener(this)
        // Picking a range opens DateRangeFragment as a separate page. The result is only stored in
        // the fields and reaches the view in refreshViews.
        requireView().findViewById<CustomRangeDateInput>(ViewIds.passcode_add_fragment_date_input)
            .setListener(object : CustomRangeDateInput.CustomRangeDateInputListener {

                override fun onRangeSelected(startDate: Long, endDate: Long) {
                    // The picker starts from the range the input currently holds.
                    MainActivity.instance!!.showPage(DateRangeFragment().apply {
                        setSelectedRange(startDate, endDate)
                        setListener(object : DateRangeFragment.RangeSelectionListener {
                            override fun onRangeSelected(startDate: Long, endDate: Long) {
                                // Held in the fields only; refreshViews applies it when this
                                // fragment is shown again.
                                this@PasscodeAddFragment.startDate = startDate
                                this@PasscodeAddFragment.endDate = endDate
                            }
                        })
                    })
                }
            })

        requireView().findViewById<CustomSpinnerView>(ViewIds.passcode_add_share_spinner)
            .setListener(object : CustomSpinnerView.SpinnerOnClickListener {
                /*
                * Method to handle ClickListener of the [CustomSpinnerView]
                */
                override fun onItemSelected(index: Int, data: String) {
                    // Perpetual hides the date input without clearing its values;
                    // buildPasscodeInput writes 0 for perpetual anyway.
                    if (data == resources.getString(R.string.ekey_edit_perpetual)) {
                        requireView().findViewById<CustomRangeDateInput>(ViewIds.passcode_add_fragment_date_input)
                            .visibility = View.GONE
                    } else {
                        // The branch re-reads the spinner's selected item instead of using data.
                        if (requireView().findViewById<CustomSpinnerView>(
                                ViewIds.passcode_add_share_spinner
                            ).selectedItem == resources.getString(R.string.ekey_edit_temporary)) {

                            val inputView =
                                requireView().findViewById<CustomRangeDateInput>(ViewIds.passcode_add_fragment_date_input)
                            inputView.visibility = View.VISIBLE
                            val inputStartDate = inputView.startDate
                            val inputEndDate = inputView.endDate
                            // The default range is filled only when both ends are null or 0, so a
                            // range already chosen is kept.
                            if (inputStartDate == null || inputStartDate == 0L) {
                                if (inputEndDate == null || inputEndDate == 0L) {
                                    val startCal = Calendar.getInstance()
                                    startCal.timeInMillis = AppUtils.currentTimeMillis()
                                    startCal[Calendar.HOUR_OF_DAY] = 0
                                    startCal[Calendar.MINUTE] = 0
                                    startCal[Calendar.SECOND] = 0
                                    startCal[Calendar.MILLISECOND] = 0
                                    // Example: at 14:30 this is 00:00:00.000 of the current day in
                                    // the default time zone.
                                    val startTime = startCal.timeInMillis

                                    val endCal = Calendar.getInstance()
                                    endCal.timeInMillis = AppUtils.currentTimeMillis()
                                    endCal[Calendar.HOUR_OF_DAY] = 23
                                    endCal[Calendar.MINUTE] = 59
                                    endCal[Calendar.SECOND] = 59
                                    // Milliseconds are set to 0, so the default end is
                                    // 23:59:59.000 of the same day.
                                    endCal[Calendar.MILLISECOND] = 0
                                    val endTime = endCal.timeInMillis

                                    requireView().findViewById<CustomRangeDateInput>(ViewIds.passcode_add_fragment_date_input)
                                        .setDate(startTime, endTime)
                                }
                            }
                        }

                    }

                }
            })
    }

    /*
     * Method to set lock data (MAC address and the existing passcodes)
     * */
    fun setLockData(address: String, passcodeData: ArrayList<PasscodeEntry>) {
        // This must be called before the fragment is shown, because initData and the lock
        // lookups rely on macAddress.
        macAddress = address
        // The same list object is kept, so the removeAt calls in deletePasscodeAt also change the
        // caller's list.
        passcodeList = passcodeData
    }

    /**
     * These are the bundle keys shared by onSaveInstanceState and initData, so both must use
     * the same strings.
     */
    private val macAddressStateKey = "CODE_ADD_MAC_ADDRESS"
    private val passcodeStateKey = "CODE_ADD_KEY"

    /*
    * Method to send add passcode request
    * */
    private fun sendAddPasscodeRequest() {

        // Records a code that the lock has already accepted on the server. It is called only from
        // the success callbacks in sendPasscode.
        val request = ApiRequest<AckResponse>()
        request.setListener(object : ResponseCallback<AckResponse> {
            override fun onError(error: SdkException) {
                // Each path first unregisters the request, then touches the UI only while the
                // activity is alive.
                removeDisposable(addRequest)
                if (isActivityAlive()) {
                    AppUtils.dismissProgress()
                    val msg = error.message
                    if (msg != null) {
                        // An error without a message dismisses the progress and shows no alert.
                        AppUtils.showAlert(requireBaseActivity(), msg)
                    }
                }
            }

            override fun onSuccess(response: AckResponse) {
                removeDisposable(addRequest)
                if (isActivityAlive()) {
                    pendingPasscode = null
                    AppUtils.dismissProgress()
                    // The "reload_server" preference is set to true before the screen is left.
                    PrefsUtils.putBooleanPref(context, "reload_server", true)
                    requireBaseActivity().onBackPressed()
                }
            }
        })
        addRequest = request
        // Rebuilt from the current views, so the request carries what is on screen now and not an
        // older snapshot.
        passcodeInput = buildPasscodeInput()
        AppUtils.showProgress(context!!)

        addDisposable(addRequest)
        // The dates travel as strings; a perpetual snapshot sends "0" for both.
        addRequest!!.addPassCode2(
            currentDoor!!.lockId.toString(),
            passcodeInput!!.code!!,
            passcodeInput!!.startDate.toString(),
            passcodeInput!!.endDate.toString(),
            passcodeInput!!.labelPasscode
        )
    }

    /*
    * Method to send addPasscode command over HUB
    * */
    private fun addPasscodeOverHub(
        lockId: String,
        startDate: Long,
        endDate: Long,
        passcode: String,
    ) {

        // Every field is sent as a string, including the millisecond dates.
        val addReqJSON = JSONObject()
        addReqJSON.put("passcode", passcode)
        addReqJSON.put("startDate", startDate.toString())
        addReqJSON.put("endDate", endDate.toString())

        // Both branches show an alert. Without "own_hub" nothing is sent, so the caller's flow
        // ends with only that alert.
        if (!PrefsUtils.getBooleanPref(context, "own_hub")) {

            AppUtils.showAlert(
                requireBaseActivity(),
                resources.getString(R.string.passcode_create_bluetooth_failed)
            )

        } else {
            AppUtils.showAlert(
                requireBaseActivity(),
                requireBaseActivity().resources.getString(R.string.bluetooth_failed_hub)
            )

            val addPasscodeRequest = ApiRequest<BaseResponse>()
            // The reply is only logged, so the screen stays open and no server record is made for
            // this path.
            addPasscodeRequest.setListener(AddPasscodeCallback())
            addPasscodeRequest.sendHubCommand("addPasscode", lockId, addReqJSON.toString())
        }
    }

    /**
     * This callback only logs and does not update the UI.
     */
    class AddPasscodeCallback : ResponseCallback<BaseResponse> {
        override fun onError(error: SdkException) {
            AppUtils.logMessage(
                Log.INFO, error.message
            )
        }

        override fun onSuccess(response: BaseResponse) {
            AppUtils.logMessage(
                Log.INFO, "Sent Add Passcode command successfully"
            )
        }
    }

    /**
     * The delete counterpart of AddPasscodeCallback. It only logs the hub's reply and touches no
     * state of the fragment.
     */
    class DeletePasscodeCallback : ResponseCallback<BaseResponse> {
        override fun onError(error: SdkException) {
            AppUtils.logMessage(
                Log.INFO, error.message
            )
        }

        override fun onSuccess(response: BaseResponse) {
            AppUtils.logMessage(
                Log.INFO, "Sent Delete Passcode command successfully"
            )
        }
    }

    /*
    * Method to delete passcode
    * */
    private fun deletePasscodeAt(deleteIndexData: Int) {
        // deleteIndexData must be a valid index into passcodeList; onClick passes the last expired
        // match. If no key is found nothing happens, and the new code is not sent either.
        currentDoor =
            KeyRepository.findKeyByTokenAndLockMac(
                PrefsUtils.getStringPref(
                    context,
                    "token"
                ), macAddress
            )

        currentDoor?.let { key ->
            val api = App.getLockApi()!!
            val bleEnabled = api.isBLEEnabled(requireBaseActivity())
            AppUtils.logMessage(Log.INFO, bleEnabled.toString())

            val updateDate = key.sentAt
            val currentTimeInMillis = AppUtils.currentTimeMillis()
            val diff = currentTimeInMillis - updateDate
            // toSeconds truncates. For example, a sentAt 9 999 ms ago gives 9 and takes the lock
            // path, while 10 000 ms gives 10 and takes the hub.
            val diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff)

            // When the key was updated 10 or more seconds ago, the command goes over the hub
            if (diffSeconds >= 10) {
                // The hub path keeps the entry in passcodeList and does not ask the server to
                // delete it.
                val passcode: PasscodeEntry = passcodeList!!.get(deleteIndexData)
                deletePasscodeOverHub(
                    currentDoor!!.lockId.toString(),
                    passcode.keyboardPwd!!,
                    passcode.keyboardPwdId.toString()
                )
                // The new code follows the delete, over the hub as well.
                sendPasscode()
            } else {
                // Offline stops both the delete and the add that would follow it.
                if (!AppUtils.isNetworkAvailable(context!!)) {
                    AppUtils.showAlert(
                        requireBaseActivity(),
                        resources.getString(R.string.error_connection_offline)
                    )
                    return
                }
                val passcode: PasscodeEntry = passcodeList!!.get(deleteIndexData)
                // Entries without a keyboardPwdType are deleted as type 1.
                var keyboardPwdType: Int = 1
                passcode.keyboardPwdType?.let {
                    keyboardPwdType = it
                }
                AppUtils.showProgress(context!!)
                val controller =
                    LockController()

                controller.deleteKeyboardPassword(
                    context!!,
                    currentDoor!!,
                    passcode.keyboardPwd!!,
                    keyboardPwdType,
                    object:
                        LockCallback<DeviceWrapper> {
                        override fun onSuccess(response: DeviceWrapper) {
                            // The list change and the follow-up requests are posted to the UI
                            // thread.
                            requireBaseActivity().runOnUiThread {
                                // The entry is captured before removeAt, so the server delete
                                // still gets it after it leaves the list.
                                pendingPasscode = passcodeList!!.get(deleteIndexData)
                                passcodeList!!.removeAt(deleteIndexData)
                                deletePasscodeFromServer(pendingPasscode!!)
                                sendPasscode()
                            }
                        }

                        // When the lock cannot be reached, the delete is retried over the hub, and
                        // the add follows it.
                        override fun onFailure(lockAddress: String) {
                            // The hub alerts from deletePasscodeOverHub and then from sendPasscode
                            // follow each other here.
                            AppUtils.dismissProgress()
                            deletePasscodeOverHub(
                                currentDoor!!.lockId.toString(),
                                passcode.keyboardPwd!!,
                                passcode.keyboardPwdId.toString()
                            )
                            sendPasscode()
                        }

                        // A lock error is handled like success: the entry is removed locally and
                        // on the server, and the add still goes ahead.
                        override fun onError(error: com.ttlock.bl.sdk.entity.Error) {
                            AppUtils.dismissProgress()
                            pendingPasscode = passcodeList!!.get(deleteIndexData)
                            passcodeList!!.removeAt(deleteIndexData)
                            deletePasscodeFromServer(pendingPasscode!!)
                            sendPasscode()
                        }
                    }
                )
            }
        }
    }




    /*
    * Method to send delete passcode request over API
    * */
    private fun deletePasscodeFromServer(item: PasscodeEntry) {
        // Only keyboardPwdId and lockId are copied, so the server request identifies the code by
        // those two fields.
        val request = ApiRequest<BaseResponse>()
        request.setListener(object : ResponseCallback<BaseResponse> {
            override fun onError(error: SdkException) {
                removeDisposable(deleteRequest)
                if (isActivityAlive()) {
                    // On failure the entry is already gone from passcodeList and is not put back.
                    pendingPasscode = null
                }
            }

            override fun onSuccess(response: BaseResponse) {
                removeDisposable(deleteRequest)
                if (isActivityAlive()) {
                    pendingPasscode = null
                    // Only a successful delete sets "reload_server".
                    PrefsUtils.putBooleanPref(context, "reload_server", true)
                }
            }
        })
        deleteRequest = request
        // PasscodeItem is created through a new PasscodeListResponse instance, as an inner class
        // needs an outer one.
        val passcodeItem = PasscodeListResponse().PasscodeItem()
        passcodeItem.keyboardPwdId = item.keyboardPwdId
        passcodeItem.lockId = item.lockId
        addDisposable(deleteRequest)
        deleteRequest!!.deletePasscode2(passcodeItem)
    }

    /*
    * Method to send deletePasscode command over HUB
    * */
    private fun deletePasscodeOverHub(lockId: String, passcode: String, passcodeId: String) {
        // The command carries the code and its id as strings; the hub reply is only logged by
        // DeletePasscodeCallback.
        val deleteReqJSON = JSONObject()
        deleteReqJSON.put("passcode", passcode)
        deleteReqJSON.put("passcodeId", passcodeId)

        // As in addPasscodeOverHub, both branches alert, and only "own_hub" set to true sends the
        // command.
        if (!PrefsUtils.getBooleanPref(context, "own_hub")) {
            AppUtils.showAlert(
                requireBaseActivity(),
                resources.getString(R.string.passcode_delete_bluetooth_failed)
            )


        } else {
            AppUtils.showAlert(
                requireBaseActivity(),
                requireBaseActivity().resources.getString(R.string.bluetooth_failed_hub)
            )

            val deletePasscodeRequest = ApiRequest<BaseResponse>()
            deletePasscodeRequest.setListener(DeletePasscodeCallback())
            deletePasscodeRequest.sendHubCommand(
                "deletePasscode",
                lockId,
                deleteReqJSON.toString()
            )
        }
    }

    /**
     * Needs the view, because requireView throws once it is gone. For that reason
     * onSaveInstanceState falls back to the onPause snapshot.
     */
    private fun buildPasscodeInput(): PasscodeInfo {
        val passcodeInput = PasscodeInfo()
        passcodeInput.code = requireView().findViewById<EditTextRegular>(ViewIds.passcode_add_fragment_codes_text).text.toString()
        if (requireView().findViewById<CustomSpinnerView>(
                ViewIds.passcode_add_share_spinner
            ).selectedItem == resources.getString(R.string.ekey_edit_perpetual)
        ) {

            // Perpetual is stored as 0 and 0, which applyDateRange and the server request read as
            // having no range.
            passcodeInput.startDate = 0
            passcodeInput.endDate = 0
        } else {
            val startDate =
                requireView().findViewById<CustomRangeDateInput>(ViewIds.passcode_add_fragment_date_input).startDate
            val endDate =
                requireView().findViewById<CustomRangeDateInput>(ViewIds.passcode_add_fragment_date_input).endDate

            // Any type other than perpetual copies the input's values as they are, and these can
            // be null before a range is chosen.
            passcodeInput.startDate = startDate
            passcodeInput.endDate = endDate

        }
        // The list travels with the input so initData can recover passcodeList as well.
        passcodeInput.unavaibleCode = passcodeList
        // The label is read here and sent by sendAddPasscodeRequest and requestGeneratedPasscode.
        passcodeInput.labelPasscode =
            requireView().findViewById<EditTextRegular>(ViewIds.passcode_add_fragment_label_text).text.toString()

        return passcodeInput
    }

    /*
    * Method to send Passcode request.
    * */
    private fun sendPasscode() {

        // Looked up again so a key refreshed since initData is used. If it is null, the method
        // returns with no alert and no request.
        currentDoor =
            KeyRepository.findKeyByTokenAndLockMac(
                PrefsUtils.getStringPref(
                    context,
                    "token"
                ), macAddress
            )

        if (currentDoor != null) {
            val key = currentDoor!!
            val api = App.getLockApi()!!
            val bleEnabled = api.isBLEEnabled(requireBaseActivity())
            AppUtils.logMessage(Log.INFO, bleEnabled.toString())

            val updateDate = key.sentAt
            val currentTimeInMillis = AppUtils.currentTimeMillis()
            val diff = currentTimeInMillis - updateDate
            // Same age rule as deletePasscodeAt; a sentAt 30 000 ms ago gives 30 and takes the
            // hub.
            val diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff)

            // When the key was updated 10 or more seconds ago, the command goes over the hub
            if (diffSeconds >= 10) {
                // The hub gets the range the lock would: the picked dates for a temporary code
                // (validateInput has checked them), from now with no end for any other type.
                val temporary = requireView().findViewById<CustomSpinnerView>(
                    ViewIds.passcode_add_share_spinner
                ).selectedItem == resources.getString(R.string.ekey_edit_temporary)
                addPasscodeOverHub(
                    currentDoor!!.lockId.toString(),
                    if (temporary) requireView().findViewById<CustomRangeDateInput>(ViewIds.passcode_add_fragment_date_input).startDate!! else AppUtils.currentTimeMillis(),
                    if (temporary) requireView().findViewById<CustomRangeDateInput>(ViewIds.passcode_add_fragment_date_input).endDate!! else 9999999999000,
                    requireView().findViewById<EditTextRegular>(ViewIds.passcode_add_fragment_codes_text).text.toString()
                )
            } else {
                // Only the lock path checks the network; the hub path above sends without this
                // check.
                if (!AppUtils.isNetworkAvailable(context!!)) {
                    AppUtils.showAlert(
                        requireBaseActivity(),
                        resources.getString(R.string.error_connection_offline)
                    )
                    return
                }

                // The progress is dismissed in the failure and error callbacks. On success,
                // sendAddPasscodeRequest shows it again and dismisses it when the server answers.
                AppUtils.showProgress(context!!)
                val controller = LockController()
                if (requireView().findViewById<CustomSpinnerView>(
                        ViewIds.passcode_add_share_spinner
                    ).selectedItem == resources.getString(R.string.ekey_edit_temporary)
                ) {
                    // Passed on nullable; validateInput has already required both to be positive
                    // for the temporary type.
                    val start =
                        requireView().findViewById<CustomRangeDateInput>(ViewIds.passcode_add_fragment_date_input).startDate
                    val end =
                        requireView().findViewById<CustomRangeDateInput>(ViewIds.passcode_add_fragment_date_input).endDate
                    controller.addTemporaryPasscode(
                        context!!,
                        currentDoor!!,
                        requireView().findViewById<EditTextRegular>(ViewIds.passcode_add_fragment_codes_text).text.toString(),
                        start,
                        end,
                        object : LockCallback<DeviceWrapper> {
                            override fun onSuccess(response: DeviceWrapper) {
                                requireBaseActivity().runOnUiThread {
                                    // Success on the lock is followed by the server record, which
                                    // closes the screen when it succeeds.
                                    sendAddPasscodeRequest()
                                }
                            }

                            override fun onFailure(lockAddress: String) {
                                AppUtils.dismissProgress()
                                // The hub gets the same start and end that the lock was given.
                                addPasscodeOverHub(
                                    currentDoor!!.lockId.toString(),
                                    start,
                                    end,
                                    requireView().findViewById<EditTextRegular>(ViewIds.passcode_add_fragment_codes_text).text.toString()
                                )
                            }

                            override fun onError(error: com.ttlock.bl.sdk.entity.Error) {
                                AppUtils.dismissProgress()
                                // A null or empty description gives an empty alert.
                                var description = error.description
                                if (description.isNullOrEmpty()) {
                                    description = ""
                                }
                                if (description.lowercase(Locale.getDefault()).contains("password")) {
                                    // The check lowercases in the default locale and the replace
                                    // ignores case. For example, "Password exists" becomes
                                    // "passcode exists".
                                    description = description.replace("password", "passcode", true)
                                }
                                AppUtils.showAlert(requireBaseActivity(), description)
                            }
                        }
                    )
                } else {
                    // Taken once, so the lock call and the hub fallback get the same start.
                    val startDate = AppUtils.currentTimeMillis()
                    controller.addPermanentPasscode(
                        context!!,
                        currentDoor!!,
                        requireView().findViewById<EditTextRegular>(ViewIds.passcode_add_fragment_codes_text).text.toString(),
                        startDate,
                        object : LockCallback<DeviceWrapper> {
                            override fun onSuccess(response: DeviceWrapper) {
                                requireBaseActivity().runOnUiThread {
                                    // Same follow-up as the temporary branch: the server record,
                                    // and then back on success.
                                    sendAddPasscodeRequest()
                                }
                            }

                            override fun onFailure(lockAddress: String) {
                                AppUtils.dismissProgress()
                                // The hub is given the same fixed end that the hub branch at the
                                // top of this method uses for codes that are not temporary.
                                addPasscodeOverHub(
                                    currentDoor!!.lockId.toString(),
                                    startDate,
                                    9999999999000,
                                    requireView().findViewById<EditTextRegular>(ViewIds.passcode_add_fragment_codes_text).text.toString()
                                )
                            }

                            override fun onError(error: com.ttlock.bl.sdk.entity.Error) {
                                AppUtils.dismissProgress()
                                var messages = error.description
                                if (messages.isNullOrEmpty()) {
                                    messages = ""
                                }
                                if (messages.lowercase(Locale.getDefault()).contains("password")) {
                                    // Same rewrite as the temporary branch: "Wrong Password" is
                                    // shown as "Wrong passcode".
                                    messages = messages.replace("password", "passcode", true)
                                }
                                AppUtils.showAlert(requireBaseActivity(), messages)
                            }
                        }
                    )

                }
            }
        }
    }

    /* Method to send requestGeneratedPasscode request*/
    private fun requestGeneratedPasscode() {

        // Reached only from the confirm dialog in validateInput. It sends the dates and the label
        // without a code, and issues no lock or hub command itself.
        val request = ApiRequest<AckResponse>()
        request.setListener(object : ResponseCallback<AckResponse> {
            override fun onError(error: SdkException) {
                removeDisposable(addRequest)
                if (isActivityAlive()) {
                    AppUtils.dismissProgress()
                    val msg = error.message
                    if (msg != null) {
                        AppUtils.showAlert(requireBaseActivity(), msg)
                    }
                }
            }

            override fun onSuccess(response: AckResponse) {
                removeDisposable(addRequest)
                if (isActivityAlive()) {
                    pendingPasscode = null

                    AppUtils.dismissProgress()

                    PrefsUtils.putBooleanPref(context, "reload_server", true)
                    requireBaseActivity().onBackPressed()
                }
            }
        })
        addRequest = request
        // The snapshot supplies the dates. A perpetual selection sends "0" for both, and the label
        // is passed through toString.
        passcodeInput = buildPasscodeInput()
        AppUtils.showProgress(context!!)

        addDisposable(addRequest)
        // Sharing addRequest with sendAddPasscodeRequest means the callbacks unregister whichever
        // request was stored last.
        addRequest!!.getPassCode2(
            currentDoor!!.lockId.toString(),
            passcodeInput!!.startDate.toString(),
            passcodeInput!!.endDate.toString(),
            passcodeInput!!.labelPasscode.toString()
        )

    }

    companion object {
        /**
         * A var, so code elsewhere can change the name that getScreenName reports.
         */
        var screenName = "PasscodeAddFragments"
    }
}
