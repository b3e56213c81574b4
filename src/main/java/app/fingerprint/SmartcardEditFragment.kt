/*
 * Edits a smartcard share's label and validity period for one lock, then writes the change to the
 * lock over Bluetooth and to the server. A caller fills the screen with populateFromShare before
 * showing it. initData looks up the Key for the lock's MAC address, and refreshViews copies the
 * share's label and dates into the form. On save, validateInput checks the form and
 * updateKeyOnLock builds an updated CardInfo from it. When a temporary share has a start date, the
 * card period is changed on the lock first and ShareCallback then calls sendShareRequest;
 * otherwise sendShareRequest runs at once. shareCode is the state these steps share, and onPause
 * and onSaveInstanceState snapshot the form into it so it survives leaving the page.
 */
package app.fingerprint

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.lock.ViewIds
import app.ui.fragment.BaseFragment2
import app.lock.data.KeyRepository
import app.lock.model.NoopHandler
import app.api.BaseResponse
import app.api.CardListResponse
import app.ble.DeviceWrapper
import app.error.SdkException
import app.api.request.ApiRequest
import app.api.request.LockController
import app.network.LockCallback
import app.network.callback.ResponseCallback
import app.util.AppUtils
import app.util.InputValidator
import app.util.PrefsUtils
import co.sybera.app.App
import co.sybera.app.R
import co.sybera.app.activity.MainActivity
import co.sybera.app.base.BaseActivity
import co.sybera.app.database.core.entity.Key
import co.sybera.app.view.CustomRangeDateInput
import co.sybera.app.view.CustomSpinnerView
import co.sybera.app.view.EditTextRegular
import co.sybera.app.view.TextViewNavigationBold
import com.ttlock.bl.sdk.api.TTLockAPI
import com.ttlock.bl.sdk.entity.Error
import java.io.Serializable
import java.util.concurrent.TimeUnit

class SmartcardEditFragment: BaseFragment2(), View.OnClickListener
{
    // Bundle keys shared by onSaveInstanceState and initData.
    private val keyMacAddress: String = "FINGERPRINT_EDIT_MAC_ADDRESS"
    private val keyShareCode: String = "FINGERPRINT_EDIT_KEY"

    // MAC address of the lock whose card is edited. It is set by populateFromShare or restored
    // from the bundle, and with the stored token it selects the Key.
    private var macAddress: String? = null
    // Passed into each CardInfo built by buildShareCode as its unavaibleCode list. initData
    // replaces null with an empty list.
    private var smartcardData: ArrayList<NoopHandler>? = null
    // Key matching the stored token and macAddress. When it is null, updateKeyOnLock does nothing.
    private var key: Key? = null
    // The card share being edited. It must be non-null before onPause, buildShareCode or
    // sendShareRequest run, since each of them dereferences it.
    private var shareCode: CardListResponse.CardInfo? = null
    // False from onCreate until initData receives a saved bundle or refreshViews runs.
    private var restored: Boolean? = null

    // Range returned by DateRangeFragment, held until refreshViews applies it to the date input
    // and resets both fields to null.
    private var startDate: Long? = null
    private var endDate: Long? = null

    // Spinner entries built in onCreate: the share_type_array strings, with the share_type_title
    // string inserted at index 0.
    private var shareTypes: ArrayList<String>? = null
    // The server request in flight, kept so its listener can remove it from the disposables.
    private var request: ApiRequest<BaseResponse>? = null

    override fun setListeners()
    {
        // Every lookup here uses requireView, so this must run only once the fragment's view
        // exists.
        val backButton: ImageView = this.requireView().findViewById(ViewIds.smartcard_edit_fragment_back_btn)
        backButton.setOnClickListener(this)

        val saveButton: ImageView = this.requireView().findViewById(ViewIds.smartcard_edit_fragment_save_btn)
        saveButton.setOnClickListener(this)

        val shareLayout: CustomRangeDateInput = this.requireView().findViewById(ViewIds.smartcard_edit_fragment_date_input)
        // Tapping the date input opens DateRangeFragment on MainActivity, preselected with the
        // input's current range. The picked range goes into this fragment's startDate and endDate
        // fields.
        shareLayout.setListener(object : CustomRangeDateInput.CustomRangeDateInputListener
        {
            override fun onRangeSelected(startDate: Long, endDate: Long)
            {
                val activity: MainActivity? = MainActivity.instance
                val fragment: DateRangeFragment = DateRangeFragment()
                fragment.setSelectedRange(startDate, endDate)
                fragment.setListener(object : DateRangeFragment.RangeSelectionListener
                {
                    override fun onRangeSelected(start: Long, end: Long)
                    {
                        // Only stored here; the range reaches the date input on the next
                        // refreshViews.
                        this@SmartcardEditFragment.startDate = start
                        this@SmartcardEditFragment.endDate = end
                    }
                })
                // MainActivity.instance must be non-null at this point.
                activity!!.showPage(fragment)
            }
        })

        val shareSpinner: CustomSpinnerView = requireView().findViewById(ViewIds.smartcard_edit_share_spinner)
        shareSpinner.setListener(object : CustomSpinnerView.SpinnerOnClickListener
        {
            // Perpetual hides the date input and temporary shows it. Any other entry, such as the
            // title, leaves its visibility as it was.
            override fun onItemSelected(position: Int, value: String?)
            {
                val spinner: CustomSpinnerView = requireView().findViewById(ViewIds.smartcard_edit_share_spinner)
                if(spinner.selectedItem == resources.getString(R.string.ekey_edit_perpetual))
                {
                    val dateInput: CustomRangeDateInput = requireView().findViewById(ViewIds.smartcard_edit_fragment_date_input)
                    dateInput.visibility = View.GONE
                }
                else
                {
                    val spinner: CustomSpinnerView = requireView().findViewById(ViewIds.smartcard_edit_share_spinner)
                    if(spinner.selectedItem == resources.getString(R.string.ekey_edit_temporary))
                    {
                        val dateInput: CustomRangeDateInput = requireView().findViewById(ViewIds.smartcard_edit_fragment_date_input)
                        dateInput.visibility = View.VISIBLE
                    }
                }
            }
        })
    }

    // Applies state in a fixed order: door name from key, then shareCode's label and dates, then a
    // pending picker range. The picker range is applied last so it overrides the share's dates.
    // Example: shareCode dates 0 and 0 with a picked range of 1000 to 2000 first selects
    // perpetual, then selects temporary and shows 1000 to 2000.
    override fun refreshViews()
    {
        if (this.restored == false)
        {
            this.restored = true
        }

        if (this.key != null)
        {
            // A null or empty lockType falls back to the unknown string.
            var lockName: String? = this.key!!.lockType
            if (lockName == null || lockName.length == 0)
            {
                lockName = this.resources.getString(R.string.unknown)
            }

            val doorName: TextView = this.requireView().findViewById(ViewIds.smartcard_edit_fragment_door_name)
            doorName.text = lockName
        }

        var shareCode: CardListResponse.CardInfo? = this.shareCode
        if (shareCode != null)
        {
            val shareLayout: LinearLayout = requireView().findViewById(ViewIds.smartcard_edit_fragment_share_layout)
            shareLayout.visibility = View.VISIBLE

            val labelText: EditText = requireView().findViewById(ViewIds.smartcard_edit_fragment_label_text)
            labelText.setText(shareCode.label)

            // Both dates must be non-null here. populateFromShare always sets them, using 0 in
            // place of null or values of 1 or less.
            var startDate: Long = shareCode.startDate!!
            var endDate: Long = shareCode.endDate!!
            this.setDateRange(startDate, endDate)
        }

        var startDate: Long? = this.startDate
        var endDate: Long? = this.endDate
        if (startDate != null && endDate != null)
        {
            this.setDateRange(startDate, endDate)
            this.startDate = null
            this.endDate = null
        }
    }

    override fun onViewCreated(view: View)
    {
        // setupShareSpinner relies on the shareTypes list built in onCreate.
        this.setupShareSpinner(view)
        val title: TextViewNavigationBold = view.findViewById(ViewIds.smartcard_edit_fragment_title)
        title.text = this.requireContext().resources.getString(R.string.smartcard_edit_title)
    }

    // With a saved bundle, restores the MAC address and the share, and takes the share's
    // unavaibleCode list as smartcardData. Without one, the values set by populateFromShare stay.
    // The Key lookup runs in both cases.
    override fun initData(savedInstanceState: Bundle?)
    {
        if (savedInstanceState != null)
        {
            this.restored = true
            var macAddress: String? = savedInstanceState.getString(this.keyMacAddress)
            var keySerializable: Serializable? = savedInstanceState.getSerializable(this.keyShareCode)

            // A missing or empty MAC address in the bundle keeps the current value.
            if (macAddress != null && macAddress.length != 0)
            {
                this.macAddress = macAddress
            }

            // A bundle entry of any other type leaves shareCode and smartcardData unchanged.
            if (keySerializable != null && keySerializable is CardListResponse.CardInfo)
            {
                this.shareCode = keySerializable
                this.smartcardData = shareCode!!.unavaibleCode
            }
        }
        else
        {
            this.restored = false
        }

        if(this.smartcardData == null)
        {
            this.smartcardData = ArrayList()
        }

        var macAddress: String? = this.macAddress
        this.key = KeyRepository.findKeyByTokenAndLockMac(PrefsUtils.getStringPref(this.context, "token"), macAddress)
    }

    override fun getScreenName(): String
    {
        return fragmentName
    }

    override fun getLayoutId(): Int
    {
        return R.layout.fragment_smartcard_edit_layout
    }

    // Reads the Key again so that updateDate is current, then checks freshness and network before
    // sending anything. Example: updateDate 9,500 ms ago gives differenceSeconds 9 (toSeconds
    // truncates), so the method continues; 12,000 ms ago gives 12, so it shows the Bluetooth alert
    // and returns.
    fun updateKeyOnLock(label: String)
    {
        var macAddress = this.macAddress
        this.key = KeyRepository.findKeyByTokenAndLockMac(PrefsUtils.getStringPref(this.context, "token"), macAddress)
        var key = this.key

        if (key != null)
        {
            var lastUpdated: Long = key.updateDate
            var currentTime: Long = AppUtils.currentTimeMillis()
            var difference: Long = currentTime - lastUpdated
            var differenceSeconds: Long = TimeUnit.MILLISECONDS.toSeconds(difference)

            // App.getLockApi must return a non-null API here.
            var lockApi: TTLockAPI = App.getLockApi()!!

            // check whether the bluetooth service is turned on
            lockApi.isBLEEnabled(this.requireBaseActivity())

            if (differenceSeconds >= 10)
            {
                var currentActivity: BaseActivity = this.requireBaseActivity()
                var alertMessage: String = this.resources.getString(R.string.smartcard_edit_bluetooth_failed)
                AppUtils.showAlert(currentActivity, alertMessage)
                return
            }

            var context: Context = this.requireContext()
            var networkAvailable: Boolean = AppUtils.isNetworkAvailable(context)

            if (!networkAvailable)
            {
                var currentActivity: BaseActivity = this.requireBaseActivity()
                var alertMessage: String = this.resources.getString(R.string.error_connection_offline)
                AppUtils.showAlert(currentActivity, alertMessage)
                return
            }

            // shareCode is replaced by the form-built copy before either path runs, so
            // sendShareRequest sends the form's dates rather than the original ones.
            var shareCodeUpdate: CardListResponse.CardInfo? = this.buildShareCode()
            this.shareCode = shareCodeUpdate

            AppUtils.showProgress(this.requireContext())

            var lockController: LockController = LockController()
            var spinner: CustomSpinnerView = this.requireView().findViewById(ViewIds.smartcard_edit_share_spinner)

            // Both stay 0 unless temporary is selected, which routes a perpetual share straight to
            // sendShareRequest without contacting the lock.
            var startDate: Long = 0
            var endDate: Long = 0

            if (spinner.selectedItem == resources.getString(R.string.ekey_edit_temporary))
            {
                var startDate2: Long? = this.requireView().findViewById<CustomRangeDateInput>(ViewIds.smartcard_edit_fragment_date_input).startDate
                startDate = startDate2!!
                endDate = this.requireView().findViewById<CustomRangeDateInput>(ViewIds.smartcard_edit_fragment_date_input).endDate
            }

            // The lock's card period is changed first; ShareCallback sends the server request only
            // after the lock reports success. The cardNumber string must parse as a Long.
            if (startDate > 0)
            {
                var context3: Context = this.requireContext()
                var key2: Key = this.key!!
                var cardNumber: Long = shareCodeUpdate!!.cardNumber!!.toLong()

                lockController.modifyIcCardPeriod(
                    context3,
                    key2,
                    cardNumber,
                    startDate,
                    endDate,
                    ShareCallback(label)
                )
            }
            else
            {
                this.sendShareRequest(label)
            }
        }
    }

    // The copy carries the old label, not the form text; the edited label reaches the server
    // separately through sendShareRequest.
    fun buildShareCode(): CardListResponse.CardInfo?
    {
        // copy of the current share code, dates taken from the form
        var shareCodeOld: CardListResponse.CardInfo? = this.shareCode
        var shareCodeNew: CardListResponse.CardInfo = CardListResponse().CardInfo()

        // Precondition: shareCode must already be set by populateFromShare or initData.
        // Otherwise this throws.
        shareCodeNew.cardId = shareCodeOld!!.cardId
        shareCodeNew.lockId = shareCodeOld.lockId
        shareCodeNew.cardNumber = shareCodeOld.cardNumber
        shareCodeNew.label = shareCodeOld.label
        shareCodeNew.startDate = shareCodeOld.startDate
        shareCodeNew.endDate = shareCodeOld.endDate

        // A perpetual share has no dates
        var spinner: CustomSpinnerView = this.requireView().findViewById(ViewIds.smartcard_edit_share_spinner)
        if (spinner.selectedItem == resources.getString(R.string.ekey_edit_perpetual))
        {
            shareCodeNew.startDate = 0
            shareCodeNew.endDate = 0
        }
        else
        {
            // Any selection other than perpetual takes the date input's values unchanged,
            // including the title entry.
            var startDate: Long? = this.requireView().findViewById<CustomRangeDateInput>(ViewIds.smartcard_edit_fragment_date_input).startDate
            var endDate: Long? = this.requireView().findViewById<CustomRangeDateInput>(ViewIds.smartcard_edit_fragment_date_input).endDate

            shareCodeNew.startDate = startDate
            shareCodeNew.endDate = endDate
        }

        // initData reads this list back as smartcardData after the share is restored from a
        // bundle.
        shareCodeNew.setUnavaibleCode(this.smartcardData)

        return shareCodeNew
    }

    // Lets the response listener in sendShareRequest reach the stored request.
    fun getRequest(): ApiRequest<BaseResponse>?
    {
        return this.request
    }

    // Returns true only when the label is non-empty and, for a temporary share, both dates are
    // above 0. Only the first failing check shows an alert. Example: a temporary share with start
    // date 0 shows the calendar alert and returns false. For perpetual or the title entry, the
    // label alone decides.
    fun validateInput(): Boolean
    {
        var typeCorrect: Boolean = false
        var lengthCorrect: Boolean = false

        var labelInput: EditTextRegular = this.requireView().findViewById(ViewIds.smartcard_edit_fragment_label_text)
        if (InputValidator.isViewTextEmpty(labelInput))
        {
            var activity: BaseActivity = this.requireBaseActivity()
            var message: String = "Label cannot be empty"
            AppUtils.showAlert(activity, message)
        }
        else
        {
            typeCorrect = true

            var spinner: CustomSpinnerView = this.requireView().findViewById(ViewIds.smartcard_edit_share_spinner)
            if(spinner.selectedItem == resources.getString(R.string.ekey_edit_temporary))
            {
                var startDate: Long = this.requireView().findViewById<CustomRangeDateInput>(ViewIds.smartcard_edit_fragment_date_input).startDate
                var endDate: Long = this.requireView().findViewById<CustomRangeDateInput>(ViewIds.smartcard_edit_fragment_date_input).endDate
                if (startDate <= 0 || endDate <= 0)
                {
                    var activity: BaseActivity = this.requireBaseActivity()
                    var message: String = this.resources.getString(R.string.calendar_empty_not_valid)
                    AppUtils.showAlert(activity, message)
                } else
                {
                    lengthCorrect = true
                }
            } else
            {
                lengthCorrect = true
            }
        }
        // All is correct return true
        return typeCorrect && lengthCorrect
    }

    override fun onClick(view: View?)
    {
        // Views are matched by identity. Save runs updateKeyOnLock only when validateInput passes,
        // passing it the label text.
        if (view === this.requireView().findViewById<ImageView>(ViewIds.smartcard_edit_fragment_back_btn))
        {
            this.requireBaseActivity().onBackPressed()
        }
        else
        {
            if (view === this.requireView().findViewById<ImageView>(ViewIds.smartcard_edit_fragment_save_btn) && this.validateInput())
            {
                var labelInput: EditTextRegular = this.requireView().findViewById(ViewIds.smartcard_edit_fragment_label_text)
                this.updateKeyOnLock(labelInput.text.toString())
            }
        }
    }

    // A start date of 0 or less selects perpetual and clears the date input, and endDate is
    // ignored in that case. Otherwise the method selects temporary and shows the given range.
    fun setDateRange(startDate: Long, endDate: Long)
    {
        if (startDate <= 0)
        {
            // shareTypes has the title at index 0 (added in onCreate), so index - 1 is passed to
            // setSelection. A result of 0 (the title) or -1 (not found) leaves the selection
            // unchanged.
            var index: Int = this.shareTypes!!.indexOf(this.resources.getString(R.string.ekey_edit_perpetual))

            if (index > 0)
            {
                var spinnerView: CustomSpinnerView = this.requireView().findViewById(ViewIds.smartcard_edit_share_spinner)
                spinnerView.setSelection(index - 1)
            }

            var dateInput: CustomRangeDateInput = requireView().findViewById(ViewIds.smartcard_edit_fragment_date_input)
            dateInput.setDate(0, 0)
        }
        else
        {
            var index: Int = this.shareTypes!!.indexOf(resources.getString(R.string.ekey_edit_temporary))
            if (index > 0)
            {
                var spinnerView: CustomSpinnerView = this.requireView().findViewById(ViewIds.smartcard_edit_share_spinner)
                spinnerView.setSelection(index - 1)
            }

            var dateInput: CustomRangeDateInput = this.requireView().findViewById(ViewIds.smartcard_edit_fragment_date_input)
            dateInput.setDate(startDate, endDate)
        }
    }

    // Both listener branches first remove the request from the disposables, then skip all UI work
    // when the activity is gone. Error shows the exception message if it has one. Success
    // dismisses the progress and leaves the page.
    fun sendShareRequest(label: String)
    {
        var request = ApiRequest<BaseResponse>()
        request.setListener(object : ResponseCallback<BaseResponse>
        {
            override fun onError(error: SdkException)
            {
                removeDisposable(getRequest())

                if (isActivityAlive())
                {
                    AppUtils.dismissProgress()

                    if (error.message != null)
                        AppUtils.showAlert(requireBaseActivity(), error.message)
                }
            }

            override fun onSuccess(response: BaseResponse)
            {
                removeDisposable(getRequest())

                if (isActivityAlive())
                {
                    AppUtils.dismissProgress()

                    setSmartcard(null)
                    requireBaseActivity().onBackPressed()
                }
            }
        })
        // Stored before addDisposable so the listener's getRequest() returns this same request.
        this.request = request

        var context: Context = this.requireContext()
        AppUtils.showProgress(context)
        this.addDisposable(this.request)

        // shareCode and its cardId must be non-null here.
        var shareCodeNew: CardListResponse.CardInfo = this.shareCode!!
        var startDate: Long? = shareCodeNew.startDate
        var endDate: Long? = shareCodeNew.endDate

        // Null dates become 0, and any value of 1 or less is then sent as 1. Example: a perpetual
        // share with dates 0 and 0 is sent as "1" and "1", while 1700 is sent as "1700".
        if (startDate == null)
        {
            startDate = 0L
        }

        if (endDate == null)
        {
            endDate = 0L
        }

        if (startDate <= 1)
        {
            startDate = 1L
        }

        if (endDate <= 1)
        {
            endDate = 1L
        }

        // submit changes to the server
        this.request!!.editIdentityCard2(shareCodeNew.lockId.toString(), shareCodeNew.cardId!!.toString(), label, startDate.toString(), endDate.toString())
    }

    // Must be called before the page is shown, since initData and refreshViews read what it sets.
    // It copies fields into a new CardInfo instead of keeping the caller's object.
    fun populateFromShare(address: String, code: CardListResponse.CardInfo, smartcardData: ArrayList<NoopHandler>)
    {
        this.macAddress = address
        this.smartcardData = smartcardData

        this.shareCode = CardListResponse().CardInfo()
        this.shareCode!!.cardId = code.cardId
        this.shareCode!!.lockId = code.lockId
        this.shareCode!!.label = code.label
        this.shareCode!!.cardNumber = code.cardNumber

        var startDate: Long? = code.startDate
        var endDate: Long? = code.endDate

        if (startDate == null)
        {
            startDate = 0L
        }

        if (endDate == null)
        {
            endDate = 0L
        }

        // This mapping is the reverse of sendShareRequest's: a server value of 1 or less, or null,
        // becomes 0, which setDateRange treats as perpetual. Example: startDate 1 becomes 0, while
        // 1700 stays 1700.
        if (startDate <= 1)
        {
            startDate = 0L
        }

        if (endDate <= 1)
        {
            endDate = 0L
        }

        this.shareCode!!.startDate = startDate
        this.shareCode!!.endDate = endDate
    }

    fun setSmartcard(smartcard: NoopHandler?)
    {
    }

    private fun setupShareSpinner(view: View)
    {
        val spinnerView: CustomSpinnerView = view.findViewById(ViewIds.smartcard_edit_share_spinner)
        // shareTypes must already be built by onCreate, otherwise this throws.
        spinnerView.setArray(this.shareTypes!!)

        var spinnerView2: CustomSpinnerView = view.findViewById(ViewIds.smartcard_edit_share_spinner)
        spinnerView2.setSelection(0)
    }

    override fun onPause()
    {
        // Keeps the form's dates in shareCode so refreshViews can show them again on return. This
        // requires shareCode to be non-null, because buildShareCode dereferences it.
        this.shareCode = this.buildShareCode()
        super.onPause()
    }

    // Builds shareTypes before any view exists, so setupShareSpinner and setDateRange can index
    // it.
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        this.restored = false

        this.shareTypes = ArrayList()

        val shareTypes: Array<String> = this.resources.getStringArray(R.array.share_type_array)
        for (i in shareTypes.indices)
        {
            this.shareTypes!!.add(shareTypes[i])
        }

        // The title is inserted last at index 0, which shifts each array entry up by one position.
        this.shareTypes!!.add(0, this.resources.getString(R.string.share_type_title))
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        // Behind another page (the date range picker) the view is gone; onPause's snapshot is saved.
        val key: CardListResponse.CardInfo? = if (this.view != null) this.buildShareCode() else this.shareCode
        outState.putSerializable(this.keyShareCode, key)
        // Saved under the same keys initData reads.
        outState.putString(this.keyMacAddress, macAddress)
        super.onSaveInstanceState(outState)
    }

    // Receives the lock's answer to modifyIcCardPeriod. Each result is handled through
    // runOnUiThread so that dialogs and progress change on the UI thread. It keeps the label for
    // the server step that follows.
    inner class ShareCallback(private val label: String): LockCallback<DeviceWrapper>
    {
        /**
         * A connection failure to the lock dismisses the progress and shows the Bluetooth failure
         * alert.
         */
        override fun onFailure(lockAddress: String)
        {
            requireBaseActivity().runOnUiThread {
                AppUtils.dismissProgress()
                AppUtils.showAlert(requireBaseActivity(), resources.getString(R.string.smartcard_edit_bluetooth_failed))
            }
        }

        /**
         * Shows the lock error's description, or an empty message when it has none.
         */
        override fun onError(error: Error)
        {
            requireBaseActivity().runOnUiThread {
                AppUtils.dismissProgress()

                var errorMsg: String
                if (error.description != null && error.description.length != 0)
                {
                    errorMsg = error.description
                }
                else
                {
                    errorMsg = ""
                }

                AppUtils.showAlert(requireBaseActivity(), errorMsg)
            }
        }

        /**
         * Success on the lock continues with the server update, using the stored label.
         */
        override fun onSuccess(response: DeviceWrapper)
        {
            requireBaseActivity().runOnUiThread(this@ShareCallback.SaveRunnable())
        }

        inner class SaveRunnable : Runnable
        {
            override fun run()
            {
                sendShareRequest(label)
            }
        }
    }

    companion object
    {
        // The screen name that getScreenName returns.
        var fragmentName: String = "SmartcardEditFragments"
    }
}
