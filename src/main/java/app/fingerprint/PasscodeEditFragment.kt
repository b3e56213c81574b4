/*
 * Edits one existing lock passcode. The caller hands in a copy of the code and the list of the
 * lock's other codes, the form shows them, and Save pushes the change first to the lock over
 * Bluetooth and then to the server. passcodeInfo is the shared working copy: initPasscodeInfo or a
 * restored bundle fills it, refreshViews paints it into the form, and onPause, onSaveInstanceState
 * and submitPasscodeEdit rebuild it from the form. On Save, validateInput runs and the typed code
 * is checked against passcodeList; an expired entry with the same code is first removed from the
 * lock and the server. Only a lock success leads to requestPasscodeEdit, whose server success
 * stores a new master code locally and leaves the screen.
 */
package app.fingerprint

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import app.lock.ViewIds
import app.api.request.ApiRequest
import app.api.request.LockController
import app.network.LockCallback
import app.network.callback.ResponseCallback
import app.ui.fragment.BaseFragment2
import app.lock.data.KeyRepository
import app.lock.model.PasscodeEntry
import app.error.SdkException
import app.ble.DeviceWrapper
import app.api.BaseResponse
import app.api.PasscodeListResponse
import app.util.AppConstants
import app.util.AppUtils
import app.util.InputValidator
import app.util.PrefsUtils
import co.sybera.app.App
import co.sybera.app.R
import co.sybera.app.activity.MainActivity
import co.sybera.app.database.core.entity.Key
import co.sybera.app.view.CustomRangeDateInput
import co.sybera.app.view.CustomSpinnerView
import co.sybera.app.view.EditTextRegular
import co.sybera.app.view.TextViewNavigationBold
import co.sybera.app.view.TextViewRegular
import com.ttlock.bl.sdk.entity.Error
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The fragment is its own click listener, and onClick tells the back and save buttons apart by
 * comparing view identity.
 */
class PasscodeEditFragment : BaseFragment2(), View.OnClickListener {
    /**
     * Only stores the entry. deletePasscode overwrites it with the entry it removes, and each
     * server answer in deletePasscodeFromServer and requestPasscodeEdit clears it back to null.
     */
    fun setSelectedPasscode(selectedPasscode: PasscodeEntry?) {
        this.selectedPasscode = selectedPasscode
    }


    /**
     * Together with the stored token pref, this is the lookup key for lockKey in initData,
     * deletePasscode and submitPasscodeEdit. It is kept in the saved bundle under macAddressKey.
     */
    private var macAddress: String? = null

    // Shows unavailable passcode list
    private var passcodeList: ArrayList<PasscodeEntry>? = null

    // Key of the lock whose passcode is edited
    private var lockKey: Key? = null
    /**
     * Working copy of the edited code: keyboardPwd keeps the code the lock holds now, and
     * newKeyboardPwd holds the typed one. Most methods dereference it with !!, so initPasscodeInfo
     * or a restored bundle must set it before the view is used.
     */
    private var passcodeInfo: PasscodeListResponse.PasscodeItem? = null
    /**
     * Set to false in onCreate, then set to true by initData on a bundle restore or by the first
     * refreshViews.
     */
    private var restoredFromState: Boolean? = null

    /**
     * With endDate, this holds the range picked in DateRangeFragment. Both wait here until
     * refreshViews applies them and sets them back to null.
     */
    private var startDate: Long? = null

    private var endDate: Long? = null

    /**
     * Spinner choices built in onCreate: the share_type_title entry at index 0, then
     * share_type_array in order. setDateRange searches this list by string.
     */
    private var shareTypes: ArrayList<String>? = null
    /**
     * Both requests are held in fields so that their listeners can pass the same object to
     * removeDisposable.
     */
    private var editRequest: ApiRequest<BaseResponse>? = null
    private var deletePasscodeRequest: ApiRequest<BaseResponse>? = null
    private var selectedPasscode: PasscodeEntry? = null
    override fun getLayoutId(): Int = R.layout.fragment_pass_code_add_layout

    /**
     * Bundle keys shared by onSaveInstanceState and initData.
     */
    private val macAddressKey = "CODE_EDIT_MAC_ADDRESS"
    private val passcodeKey = "CODE_EDIT_KEY"

    /**
     * Copies the given item field by field into a new PasscodeItem, so edits in the form never
     * touch the caller's object. passcodeData becomes the list of codes that Save must not
     * duplicate. newKeyboardPwd starts equal to the current code, and refreshViews shows it in the
     * code field.
     */
    fun initPasscodeInfo(
        macAddress: String,
        code: PasscodeListResponse.PasscodeItem,
        passcodeData: ArrayList<PasscodeEntry>
    ) {
        this.macAddress = macAddress
        passcodeList = passcodeData
        val temp = code

        val a: PasscodeListResponse.PasscodeItem = PasscodeListResponse().PasscodeItem()
        a.setIsMaster(temp.getIsMaster())
        a.setKeyboardPwdId(temp.getKeyboardPwdId())
        a.setLockId(temp.getLockId())
        a.setKeyboardPwd(temp.getKeyboardPwd())
        a.setNewKeyboardPwd(temp.getKeyboardPwd())
        a.setKeyboardPwdVersion(temp.getKeyboardPwdVersion())
        a.setKeyboardPwdType(temp.getKeyboardPwdType())

        // Missing dates and dates of 1 or less are reset to 0
        val codeStartDate = temp.getStartDate() ?: 0L
        val codeEndDate = temp.getEndDate() ?: 0L
        val startDate = if (codeStartDate <= 1L) 0L else codeStartDate
        val endDate = if (codeEndDate > 1L) codeEndDate else 0L

        // A start of 0 later makes setDateRange choose the perpetual share type. For example, a
        // start of 1 and an end of 5000 become 0 and 5000, so the code shows as perpetual with a
        // cleared date input.
        a.setStartDate(startDate)
        a.setEndDate(endDate)
        a.setSendDate(temp.getSendDate())
        a.labelPasscode = temp.getLabelPasscode()

        passcodeInfo = a
    }

    /**
     * Loads shareTypes into the spinner, so onCreate must have run first. Selection 0 is the
     * share_type_title entry.
     */
    fun setupShareSpinner(view: View) {
        val shareSpinner = view.findViewById<CustomSpinnerView>(ViewIds.passcode_add_share_spinner)
        shareSpinner.setArray(shareTypes!!)
        view.findViewById<CustomSpinnerView>(ViewIds.passcode_add_share_spinner).setSelection(0)
    }

    /**
     * Snapshots the form so that a later onSaveInstanceState without a view still saves the typed
     * code and range. buildPasscodeInfoFromForm needs both the view and a non-null passcodeInfo at
     * this point.
     */
    override fun onPause() {
        val info = buildPasscodeInfoFromForm()
        passcodeInfo = info

        super.onPause()
    }

    /**
     * The item also carries passcodeList through getUnavaibleCode, so initData can rebuild
     * both from one bundle entry.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Behind another page (the date range picker) the view is gone; onPause's snapshot is saved.
        val info = if (view != null) buildPasscodeInfoFromForm() else passcodeInfo
        outState.putSerializable(passcodeKey, info)
        outState.putString(macAddressKey, macAddress)

        super.onSaveInstanceState(outState)
    }

    override fun setListeners() {
        requireView().findViewById<ImageView>(ViewIds.passcode_add_fragment_back_btn)
            .setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.passcode_add_fragment_save_btn)
            .setOnClickListener(this)

        requireView().findViewById<CustomRangeDateInput>(ViewIds.passcode_add_fragment_date_input)
            .setListener(object : CustomRangeDateInput.CustomRangeDateInputListener {
                // Opens DateRangeFragment on the current range. Its result goes into startDate and
                // endDate rather than straight to the view, and refreshViews picks it up from
                // there.
                override fun onRangeSelected(startDate: Long, endDate: Long) {
                    val mainActivity = MainActivity.instance
                    val fragment = DateRangeFragment()
                    fragment.setSelectedRange(startDate, endDate)
                    fragment.setListener(object : DateRangeFragment.RangeSelectionListener {
                        override fun onRangeSelected(start: Long, end: Long) {
                            this@PasscodeEditFragment.startDate = start
                            this@PasscodeEditFragment.endDate = end
                        }
                    })
                    mainActivity!!.showPage(fragment)
                }
            })

        requireView().findViewById<CustomSpinnerView>(ViewIds.passcode_add_share_spinner)
            .setListener(object : CustomSpinnerView.SpinnerOnClickListener {
                // Perpetual hides the date input and temporary shows it. Any other item, such as
                // the title entry, leaves the visibility as it was.
                override fun onItemSelected(position: Int, string: String) {
                    if ((requireView().findViewById<CustomSpinnerView>(ViewIds.passcode_add_share_spinner)).selectedItem == resources.getString(
                            R.string.ekey_edit_perpetual
                        )
                    ) requireView().findViewById<CustomRangeDateInput>(ViewIds.passcode_add_fragment_date_input).visibility =
                        View.GONE
                    else if ((requireView().findViewById<CustomSpinnerView>(ViewIds.passcode_add_share_spinner)).selectedItem == resources.getString(
                            R.string.ekey_edit_temporary
                        )
                    ) requireView().findViewById<CustomRangeDateInput>(ViewIds.passcode_add_fragment_date_input).visibility =
                        View.VISIBLE
                }
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun refreshViews() {
        if (restoredFromState == false) restoredFromState = true
        // lockType is shown as the door name, with the unknown string as the fallback when it is
        // null or empty.
        if (lockKey != null) {
            var doorName = lockKey!!.lockType
            doorName =
                if (doorName != null && !doorName.isEmpty()) doorName else resources.getString(R.string.unknown)
            val doorNameTextView =
                requireView().findViewById<TextViewRegular>(ViewIds.passcode_add_fragment_door_name)
            doorNameTextView.text = doorName
        }

        if (passcodeInfo != null) {
            val shareLayout =
                requireView().findViewById<LinearLayout>(ViewIds.passcode_add_fragment_share_layout)
            // The share type and range apply only to non-master codes, so the master code hides
            // that section.
            if (passcodeInfo!!.getIsMaster() == true) {
                shareLayout.visibility = View.GONE
            } else {
                shareLayout.visibility = View.VISIBLE
            }

            val codeTextView =
                requireView().findViewById<EditTextRegular>(ViewIds.passcode_add_fragment_codes_text)
            // Shows newKeyboardPwd rather than keyboardPwd, so text typed before a pause or
            // restore comes back.
            codeTextView.setText(passcodeInfo!!.getNewKeyboardPwd())

            // Dates come from the working copy, where initPasscodeInfo replaced nulls with 0. A
            // start of 0 selects perpetual.
            setDateRange(
                passcodeInfo!!.getStartDate()!!,
                passcodeInfo!!.getEndDate()!!
            )
        }

        // Runs after the saved dates so that a fresh picker result wins. Clearing the fields stops
        // a later refresh from laying the same range over the user's next change.
        if (startDate != null && endDate != null) {
            setDateRange(startDate!!, endDate!!)
            startDate = null
            endDate = null
        }
    }

    /**
     * The layout is the add-passcode layout, so the title is swapped for the edit title here.
     */
    override fun onViewCreated(view: View) {
        setupShareSpinner(view)

        val titleTextView =
            view.findViewById<TextViewNavigationBold>(ViewIds.passcode_add_fragment_title)
        titleTextView.setText(context!!.resources.getString(R.string.passcode_edit_title))
    }

    override fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            restoredFromState = true
            val address = savedInstanceState.getString(macAddressKey)
            val savedKey = savedInstanceState.getSerializable(passcodeKey)

            // An empty or missing saved address leaves the current macAddress as it is.
            if (address != null && !address.isEmpty()) macAddress = address
            if (savedKey != null && savedKey is PasscodeListResponse.PasscodeItem) {
                passcodeInfo = savedKey
                passcodeList = (savedKey).getUnavaibleCode()
            }
        } else restoredFromState = false
        // Without a list from initPasscodeInfo or the bundle, an empty list lets Save's duplicate
        // loop run and find no match.
        if (passcodeList == null) passcodeList = ArrayList()
        // Looked up by the token pref and macAddress. If it comes back null, refreshViews sets no
        // door name, and Save's lock steps find no key and do nothing.
        lockKey =
            KeyRepository.findKeyByTokenAndLockMac(
                PrefsUtils.getStringPref(context, "token"),
                macAddress
            )
    }

    override fun onClick(view: View) {
        if (view === requireView().findViewById<View>(ViewIds.passcode_add_fragment_back_btn)) {
            requireBaseActivity().onBackPressed()
        } else if (view === requireView().findViewById<View>(ViewIds.passcode_add_fragment_save_btn)) {
            // validateInput shows its own alert when it returns false, so nothing more happens
            // here on bad input.
            if (validateInput()) {
                var containsCode: Boolean? = null

                var matchingIndex = -1

                val textFromPasscodeField =
                    (requireView().findViewById<EditTextRegular>(ViewIds.passcode_add_fragment_codes_text)).getText()
                        .toString()
                // Each entry whose code matches the typed text, ignoring case, decides the
                // outcome. containsCode starts as the first match's expired flag and, once false,
                // stays false, so it ends true only when every match is expired. For example,
                // matches with expired true then false give false and the duplicate alert. A match
                // with a null expired flag throws here.
                for (i in passcodeList!!.indices) {
                    val entry = passcodeList!![i]
                    val keyboardPwd = entry.keyboardPwd
                    if (keyboardPwd.isNullOrEmpty()) continue

                    if (keyboardPwd.equals(textFromPasscodeField, ignoreCase = true)) {
                        val isExpired = entry.isExpired

                        // matchingIndex ends at the last expired match, which is the entry
                        // deletePasscode removes.
                        if (isExpired!!) matchingIndex = i

                        if (containsCode == null) containsCode = isExpired
                        else if (containsCode == true) containsCode = isExpired
                    }
                }

                // No match leaves containsCode null, and it is turned into false so the code goes
                // straight to submitPasscodeEdit.
                if (containsCode != null) {
                    if (containsCode == false) {
                        AppUtils.instance.showAlert(
                            requireBaseActivity(),
                            resources.getString(R.string.duplicate_error)
                        )
                        return
                    }
                } else containsCode = false

                // True only when at least one entry has the typed code and every such entry is
                // expired.
                if (containsCode == true) {
                    // means found item in list which has same as passcode & is master (so need to delete this then create new one)
                    deletePasscode(matchingIndex)
                } else {
                    // means not found item in list which has same as passcode
                    // start editing existing passcode
                    submitPasscodeEdit()
                }
            }
        }
    }

    override fun getScreenName(): String {
        return screenName
    }


    /**
     * Removes the expired entry at matchingIndex from the lock, then from passcodeList and the
     * server, and then starts submitPasscodeEdit. It looks lockKey up again, so the ten-second
     * check uses the stored key's current updateDate.
     */
    fun deletePasscode(matchingIndex: Int) {
        lockKey =
            KeyRepository.findKeyByTokenAndLockMac(
                PrefsUtils.getStringPref(
                    context,
                    "token"
                ), macAddress
            )

        if (lockKey != null) {
            val keyModifiedAt = lockKey!!.updateDate!!
            val duration = AppUtils.instance.currentTimeMillis() - keyModifiedAt
            // Whole seconds since the key's updateDate. For example, 15,000 ms gives 15, which
            // shows the Bluetooth-failed alert; 9,999 ms gives 9, and the delete goes on.
            val seconds = TimeUnit.MILLISECONDS.toSeconds(duration)

            App.sessionController.lockApi!!.isBLEEnabled(requireBaseActivity())

            if (seconds >= 10) AppUtils.instance.showAlert(
                requireBaseActivity(),
                resources.getString(R.string.passcode_edit_bluetooth_failed)
            )
            else if (AppUtils.instance.isNetworkAvailable(requireContext())) {
                val passcodeToUpdate = passcodeList!![matchingIndex]
                var pwdType = passcodeToUpdate.getKeyboardPwdType()

                // A missing type is sent to the lock as 1.
                if (pwdType == null) pwdType = 1

                AppUtils.instance.showProgress(requireContext())
                val lockController = LockController()

                val callback: LockCallback<DeviceWrapper> =
                    object : LockCallback<DeviceWrapper> {
                        override fun onFailure(lockAddress: String) {
                            AppUtils.instance.dismissProgress()
                            AppUtils.instance.showAlert(
                                requireBaseActivity(),
                                resources.getString(R.string.passcode_edit_bluetooth_failed)
                            )
                        }

                        // A lock error takes the same path as onSuccess: the entry is removed and
                        // the server delete and the edit go ahead, here without runOnUiThread.
                        override fun onError(error: Error) {
                            AppUtils.instance.dismissProgress()

                            selectedPasscode = passcodeList!![matchingIndex]
                            passcodeList!!.removeAt(matchingIndex)
                            // once deleted in lock now call server api to delete
                            deletePasscodeFromServer(selectedPasscode!!)

                            // After deleting execute editting (patch call)
                            submitPasscodeEdit()
                        }

                        // Runs on the UI thread because submitPasscodeEdit reads the form views.
                        // submitPasscodeEdit starts at once, without waiting for the server
                        // delete's answer.
                        override fun onSuccess(response: DeviceWrapper) {
                            requireBaseActivity().runOnUiThread(object : Runnable {
                                override fun run() {
                                    selectedPasscode = passcodeList!![matchingIndex]
                                    // Dropping the entry keeps it out of later duplicate checks
                                    // and out of the list saved with passcodeInfo.
                                    passcodeList!!.removeAt(matchingIndex)
                                    // once deleted in lock now call server api to delete
                                    deletePasscodeFromServer(selectedPasscode!!)

                                    // After deleting execute editting (patch call)
                                    submitPasscodeEdit()
                                }
                            })
                        }
                    }

                // delete old passcode first
                lockController.deleteKeyboardPassword(
                    requireContext(),
                    lockKey!!,
                    passcodeToUpdate.keyboardPwd!!, pwdType!!, callback
                )
            } else
                AppUtils.instance.showAlert(
                    requireBaseActivity(),
                    resources.getString(R.string.error_connection_offline)
                )
        }
    }

    /**
     * Sends only the entry's keyboardPwdId and lockId to deletePasscode2. While the activity is
     * alive, either answer clears selectedPasscode, and only success sets the reload_server pref.
     */
    fun deletePasscodeFromServer(entry: PasscodeEntry) {
        deletePasscodeRequest = ApiRequest()
        deletePasscodeRequest!!.setListener(object : ResponseCallback<BaseResponse> {
            override fun onError(e: SdkException) {
                removeDisposable(deletePasscodeRequest)

                if (isActivityAlive()) {
                    selectedPasscode = null
                }
            }

            override fun onSuccess(response: BaseResponse) {
                removeDisposable(deletePasscodeRequest)

                if (isActivityAlive()) {
                    selectedPasscode = null
                    // Flag the server data for reload
                    PrefsUtils.putBooleanPref(
                        context,
                        "reload_server",
                        true
                    )
                }
            }
        })
        val body = PasscodeListResponse().PasscodeItem()
        body.setKeyboardPwdId(entry.getKeyboardPwdId())
        body.setLockId(entry.getLockId())

        // Added before the call and removed again in both listeners.
        addDisposable(deletePasscodeRequest)
        deletePasscodeRequest!!.deletePasscode2(body)
    }

    /**
     * Changes the code on the lock first and calls the server only from the lock's success
     * callback, so a Bluetooth failure leaves both the server and the local key unchanged.
     */
    fun submitPasscodeEdit() {
        lockKey =
            KeyRepository.findKeyByTokenAndLockMac(
                PrefsUtils.getStringPref(
                    context,
                    "token"
                ), macAddress
            )

        if (lockKey != null) {
            val keyModifiedAt = lockKey!!.updateDate!!
            val duration = AppUtils.instance.currentTimeMillis() - keyModifiedAt

            val seconds = TimeUnit.MILLISECONDS.toSeconds(duration)

            App.sessionController.lockApi!!.isBLEEnabled(requireBaseActivity())

            // The same gate as deletePasscode: a key updated ten or more seconds ago gets the
            // Bluetooth-failed alert and no lock call.
            if (seconds >= 10) AppUtils.instance.showAlert(
                requireBaseActivity(),
                resources.getString(R.string.passcode_edit_bluetooth_failed)
            )
            else if (AppUtils.instance.isNetworkAvailable(requireContext())) {
                // Rebuilt from the form so that requestPasscodeEdit later sends the typed code and
                // range rather than the values the screen opened with.
                passcodeInfo = buildPasscodeInfoFromForm()

                AppUtils.instance.showProgress(requireContext())
                val lockController = LockController()

                var startDate: Long
                var endDate: Long

                // Only the temporary type sends the picked range; perpetual or the title entry
                // sends 0 and 0. For temporary, validateInput has already checked that both dates
                // are above 0.
                if ((requireView().findViewById<CustomSpinnerView>(ViewIds.passcode_add_share_spinner)).selectedItem == resources.getString(
                        R.string.ekey_edit_temporary
                    )
                ) {
                    startDate =
                        (requireView().findViewById<CustomRangeDateInput>(ViewIds.passcode_add_fragment_date_input)).startDate!!
                    endDate =
                        (requireView().findViewById<CustomRangeDateInput>(ViewIds.passcode_add_fragment_date_input)).endDate!!
                } else {
                    startDate = 0
                    endDate = 0
                }

                val item = passcodeInfo

                // A null master flag counts as non-master.
                if (item!!.getIsMaster() ?: false) {
                    val newPasscode =
                        (requireView().findViewById<EditTextRegular>(ViewIds.passcode_add_fragment_codes_text)).text
                            .toString()

                    val lockCallback: LockCallback<DeviceWrapper> =
                        object : LockCallback<DeviceWrapper> {
                            override fun onFailure(lockAddress: String) {
                                AppUtils.instance.dismissProgress()
                                AppUtils.instance.showAlert(
                                    requireBaseActivity(),
                                    resources.getString(R.string.passcode_edit_bluetooth_failed)
                                )
                            }

                            override fun onError(error: Error) {
                                AppUtils.instance.dismissProgress()

                                // This text may contain wrong description (password instead of passcode) so need to fix it here
                                var errorMessage = error.description
                                if (errorMessage == null) errorMessage = ""

                                // The check ignores case but the replace does not. "Wrong
                                // password" becomes "Wrong passcode", while "Password wrong"
                                // passes the check and is shown unchanged.
                                val errorMessageText = errorMessage.lowercase(Locale.getDefault())
                                if (errorMessageText.contains("password")) // Convert password to passcode
                                    errorMessage =
                                        errorMessage.replace("password", "passcode")


                                AppUtils.instance.showAlert(requireBaseActivity(), errorMessage)
                            }

                            override fun onSuccess(response: DeviceWrapper) {
                                // Don't update here database here, you can do it only after sending new data to server successfully (it applies on master key only)

                                requireBaseActivity().runOnUiThread(object : Runnable {
                                    override fun run() {
                                        // once changed passcode in lock now call server
                                        requestPasscodeEdit()
                                    }
                                })
                            }
                        }

                    lockController.setAdminKeyboardPassword(
                        requireContext(), lockKey!!,
                        newPasscode, lockCallback
                    )
                } else {
                    // keyboardPwd still holds the code the lock knows, because
                    // buildPasscodeInfoFromForm copies it unchanged. modifyKeyboardPassword
                    // receives it as the old code next to the typed new one.
                    val oldPasscode = item.getKeyboardPwd()
                    val newPasscode =
                        (requireView().findViewById<EditTextRegular>(ViewIds.passcode_add_fragment_codes_text)).text
                            .toString()
                    val pwdType = item.getKeyboardPwdType()

                    val lockCallback: LockCallback<DeviceWrapper> =
                        object : LockCallback<DeviceWrapper> {
                            override fun onFailure(lockAddress: String) {
                                AppUtils.instance.dismissProgress()
                                AppUtils.instance.showAlert(
                                    requireBaseActivity(),
                                    resources.getString(R.string.passcode_edit_bluetooth_failed)
                                )
                            }

                            override fun onError(error: Error) {
                                AppUtils.instance.dismissProgress()

                                var errorMessage = error.description
                                if (errorMessage == null) errorMessage = ""

                                val errorMessageText = errorMessage.lowercase(Locale.getDefault())
                                if (errorMessageText.contains("password")) // Convert password to passcode
                                    errorMessage =
                                        errorMessage.replace("password", "passcode")


                                AppUtils.instance.showAlert(requireBaseActivity(), errorMessage)
                            }

                            override fun onSuccess(response: DeviceWrapper) {
                                // no need to update database here, only update after success from server
                                requireBaseActivity().runOnUiThread(object : Runnable {
                                    override fun run() {
                                        // once changed passcode in lock now call server
                                        requestPasscodeEdit()
                                    }
                                })
                            }
                        }

                    lockController.modifyKeyboardPassword(
                        requireContext(), lockKey!!,
                        oldPasscode!!, newPasscode, pwdType!!,
                        startDate, endDate, lockCallback
                    )
                }
            } else
                AppUtils.instance.showAlert(
                    requireBaseActivity(),
                    resources.getString(R.string.error_connection_offline)
                )
        }
    }

    /**
     * Needs both passcodeInfo and the view. It copies the identity fields and the original
     * keyboardPwd from passcodeInfo and takes the typed code and range from the form.
     */
    private fun buildPasscodeInfoFromForm(): PasscodeListResponse.PasscodeItem {
        val a = PasscodeListResponse().PasscodeItem()
        a.setIsMaster(passcodeInfo!!.getIsMaster())
        a.setKeyboardPwdId(passcodeInfo!!.getKeyboardPwdId())
        a.setLockId(passcodeInfo!!.getLockId())
        a.setKeyboardPwd(passcodeInfo!!.getKeyboardPwd())
        a.setNewKeyboardPwd((requireView().findViewById<EditTextRegular>(ViewIds.passcode_add_fragment_codes_text)).text.toString())
        a.setKeyboardPwdVersion(passcodeInfo!!.getKeyboardPwdVersion())
        a.setKeyboardPwdType(passcodeInfo!!.getKeyboardPwdType())
        a.setSendDate(passcodeInfo!!.getSendDate())
        a.labelPasscode = passcodeInfo!!.getLabelPasscode()

        // Perpetual stores 0 and 0, which setDateRange reads back as perpetual. Any other
        // selection, the title entry included, stores whatever the date input holds.
        if ((requireView().findViewById<CustomSpinnerView>(ViewIds.passcode_add_share_spinner)).selectedItem == resources.getString(
                R.string.ekey_edit_perpetual
            )
        ) {
            a.setStartDate(0L)
            a.setEndDate(0L)
        } else {
            val passCodeStartDate =
                (requireView().findViewById<CustomRangeDateInput>(ViewIds.passcode_add_fragment_date_input)).startDate
            val passCodeEndDate =
                (requireView().findViewById<CustomRangeDateInput>(ViewIds.passcode_add_fragment_date_input)).endDate
            a.setStartDate(passCodeStartDate)
            a.setEndDate(passCodeEndDate)
        }

        a.setUnavaibleCode(passcodeList)
        return a
    }

    fun getSelectedPasscode(): PasscodeEntry? {
        return selectedPasscode
    }

    /**
     * Checks run in order and stop at the first failure, which is shown as an alert: empty text,
     * fewer than passwordMinLength characters, more than patternGridSize characters, and then, for
     * temporary only, both dates above 0. Returns true only when every check passes.
     */
    private fun validateInput(): Boolean {
        val passCode =
            (requireView().findViewById<EditTextRegular>(ViewIds.passcode_add_fragment_codes_text))
        val isEmpty = InputValidator.instance.isViewTextEmpty(passCode)
        // The message names one less than the minimum, phrased as "more than" that count.
        if (isEmpty) AppUtils.instance.showAlert(requireBaseActivity(), "Passcode cannot be empty")
        else if (((requireView().findViewById<EditTextRegular>(ViewIds.passcode_add_fragment_codes_text)).text.toString().length < AppConstants.passwordMinLength)) AppUtils.instance.showAlert(
            requireBaseActivity(),
            "Passcode must be more than " + (AppConstants.passwordMinLength - 1) + " character"
        )
        else if (((requireView().findViewById<EditTextRegular>(ViewIds.passcode_add_fragment_codes_text)).text.toString().length > AppConstants.patternGridSize)) AppUtils.instance.showAlert(
            requireBaseActivity(),
            resources.getString(R.string.password_length_invalid)
        )
        else if ((requireView().findViewById<CustomSpinnerView>(ViewIds.passcode_add_share_spinner)).selectedItem == resources.getString(
                R.string.ekey_edit_temporary
            )
        ) {
            val startDate =
                (requireView().findViewById<CustomRangeDateInput>(ViewIds.passcode_add_fragment_date_input)).startDate!!
            val endDate =
                (requireView().findViewById<CustomRangeDateInput>(ViewIds.passcode_add_fragment_date_input)).endDate!!

            if (startDate <= 0 || endDate <= 0) AppUtils.instance.showAlert(
                requireBaseActivity(),
                resources.getString(R.string.calendar_empty_not_valid)
            )
            else return true
        } else return true

        return false
    }

    /**
     * A start of 0 or less means perpetual, which also clears the date input. Otherwise the type
     * is temporary and the given range is shown.
     */
    private fun setDateRange(startDate: Long, endDate: Long) {
        if (startDate <= 0) {
            var perpetualIndex = shareTypes!!.indexOf(
                resources.getString(R.string.ekey_edit_perpetual)
            )
            // The index found in shareTypes is lowered by one before setSelection; for example,
            // perpetual at index 2 selects 1. An index of 0 or a missing string (-1) leaves the
            // selection as it is.
            if (perpetualIndex > 0)
                (requireView().findViewById<CustomSpinnerView>(ViewIds.passcode_add_share_spinner)).setSelection(--perpetualIndex)
            (requireView().findViewById<CustomRangeDateInput>(ViewIds.passcode_add_fragment_date_input)).setDate(
                0L,
                0L
            )
        } else {
            var temporaryIndex = shareTypes!!.indexOf(
                resources.getString(R.string.ekey_edit_temporary)
            )
            if (temporaryIndex > 0)
                (requireView().findViewById<CustomSpinnerView>(ViewIds.passcode_add_share_spinner)).setSelection(--temporaryIndex)
            (requireView().findViewById<CustomRangeDateInput>(ViewIds.passcode_add_fragment_date_input)).setDate(
                startDate,
                endDate
            )
        }
    }

    /**
     * Builds shareTypes before any view exists, since setupShareSpinner and setDateRange depend on
     * it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        restoredFromState = false
        this.shareTypes = ArrayList()

        val shareTypes = resources.getStringArray(R.array.share_type_array)
        for (i in shareTypes.indices) this.shareTypes!!.add(shareTypes[i])

        this.shareTypes!!.add(0, resources.getString(R.string.share_type_title))
    }

    /**
     * Sends the edit to the server once the lock has accepted it. Both branches end in
     * editRequest's listener, which on success saves a new master code to the local key and goes
     * back.
     */
    fun requestPasscodeEdit() {
        editRequest = ApiRequest()

        editRequest!!.setListener(object : ResponseCallback<BaseResponse> {
            override fun onError(e: SdkException) {
                removeDisposable(editRequest)

                // Dismisses the progress shown here and by the lock step. An error without a
                // message closes the progress and shows nothing.
                if (isActivityAlive()) {
                    AppUtils.instance.dismissProgress()
                    if (e.message != null) AppUtils.instance.showAlert(
                        requireBaseActivity(),
                        e.message!!
                    )
                }
            }

            override fun onSuccess(response: BaseResponse) {
                removeDisposable(editRequest)

                if (isActivityAlive()) {
                    AppUtils.instance.dismissProgress()

                    // Important to reset this
                    selectedPasscode = null
                    // Only the master code is written to the local key; other codes change on the
                    // server alone.
                    val info = passcodeInfo!!
                    if (info.getIsMaster() == true) {
                        val masterPwd = info.getNewKeyboardPwd()
                        lockKey!!.setAdminKeyboardPwd(masterPwd)

                        KeyRepository.updateKey(lockKey!!)
                    }

                    // Go back to the previous screen
                    requireBaseActivity().onBackPressed()
                }
            }
        })

        AppUtils.instance.showProgress(requireContext())
        addDisposable(editRequest)
        val item =
            passcodeInfo

        // The master code is changed with its own call. The server has no call that changes
        // another passcode, so its entry is deleted and the new code added with the range and
        // label, and that add's answer ends the edit.
        if (item!!.getIsMaster() ?: false) {
            val lockId =
                lockKey!!.getLockId().toString()

            editRequest!!.changeAdminCode2(
                lockId,
                item.getNewKeyboardPwd()!!
            )
        } else {
            // Not kept in a field; its listeners reach it through the closure.
            val deleteRequest = ApiRequest<BaseResponse>()
            deleteRequest.setListener(object : ResponseCallback<BaseResponse> {
                override fun onError(e: SdkException) {
                    removeDisposable(deleteRequest)
                    // Forwards a delete failure to editRequest's listener, so progress and alert
                    // handling stay in one place, and addPassCode2 is never called.
                    editRequest!!.listener!!.onError(e)
                }

                override fun onSuccess(result: BaseResponse) {
                    removeDisposable(deleteRequest)
                    // Dates go as strings, so a perpetual code sends "0" and "0", with the label
                    // from the working copy.
                    editRequest!!.addPassCode2(
                        lockKey!!.getLockId().toString(), item.getNewKeyboardPwd()!!,
                        item.getStartDate().toString(), item.getEndDate().toString(), item.labelPasscode
                    )
                }
            })
            addDisposable(deleteRequest)
            // Passes the whole working copy, whereas deletePasscodeFromServer builds a body with
            // only keyboardPwdId and lockId.
            deleteRequest.deletePasscode2(item)
        }
    }

    companion object {
        /**
         * Returned by getScreenName. It is a var in the companion, so one value is shared by every
         * instance.
         */
        var screenName: String = "PasscodeEditFragments"
    }
}
