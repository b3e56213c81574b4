/*
 * Collects a guest's name, email, phone, avatar and perpetual or temporary access, then invites
 * that guest to the lock of the stored key. Saving runs validateInput and then submitForm, which
 * uploads a local avatar first when there is one and then calls sendKeyAddRequest. On success, the
 * new key id is appended to the guest list inside the key's keyGroup JSON, a notification is
 * stored for temporary access, and the account is saved as JSON in preferences before the page
 * goes back. accessInfo carries form state: onStop, onSaveInstanceState and restoreAddressAndKeys
 * fill it, and refreshViews consumes it.
 */
package app.fingerprint

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import co.sybera.app.R
import co.sybera.app.activity.MainActivity
import co.sybera.app.database.core.entity.Key
import co.sybera.app.view.CustomRangeDateInput
import co.sybera.app.view.CustomSpinnerView
import co.sybera.app.view.EditTextRegular
import co.sybera.app.view.PhotoSelectorView
import co.sybera.app.view.TextViewRegular
import app.api.AvatarResponse
import app.api.KeyIdResponse
import app.api.KeyListResponse2
import app.api.request.ApiRequest
import app.error.SdkException
import app.lock.ViewIds
import app.lock.data.KeyRepository
import app.lock.data.NotificationRepository
import app.lock.model.LockMessage
import app.lock.model.UserAccount
import app.network.callback.ResponseCallback
import app.ui.fragment.BaseFragment
import app.util.AppUtils
import app.util.InputValidator
import app.util.PrefsUtils
import com.google.gson.Gson
import java.util.ArrayList
import java.util.Calendar

/**
 * Form that invites a guest to the lock at address. Field values survive stop and recreation
 * through accessInfo, which refreshViews applies once and then clears.
 */
class EKeyAddFragment : BaseFragment(), View.OnClickListener {
    /**
     * Spinner entries: the share_type_title string at index 0, followed by share_type_array in its
     * own order. It is filled in onCreate, so setupShareSpinner and applyDateRange depend on
     * onCreate having run first.
     */
    private var shareTypes: ArrayList<String>? = null
    /**
     * Lock identifier that initData combines with the stored token to look up key. It comes from
     * setAddress or restoreAddressAndKeys, or from the saved bundle after recreation.
     */
    private var address: String? = null
    /**
     * Stored key for the lock, or null when the lookup finds none. When it is null, saving only
     * shows an alert, and addGuest and sendExpiryNotice return early.
     */
    private var key: Key? = null
    private var restored: Boolean? = null
    /**
     * Form snapshot. When it is non-null before refreshViews, it holds fields to restore. During a
     * save, it holds the guest being invited and later receives the new keyId.
     */
    private var accessInfo: UserAccount? = null
    /**
     * Range returned by the DateRangeFragment. It is applied by refreshViews only when both values
     * are non-null, and both are cleared once applied.
     */
    private var startDate: Long? = null
    private var endDate: Long? = null
    /**
     * Kept in fields so that each callback can remove its own request from the disposable set when
     * the request finishes.
     */
    private var addRequest: ApiRequest<KeyIdResponse>? = null
    private var uploadRequest: ApiRequest<AvatarResponse>? = null

    override fun getScreenName(): String = TAG
    override fun getGalleryRequestCode(): Int = 20
    override fun getCropRequestCode(): Int = 30
    override fun getCameraRequestCode(): Int = 31
    override fun getLayoutId(): Int = R.layout.fragment_ekey_add_layout

    /**
     * Builds shareTypes by copying share_type_array and then inserting the title at the front; for
     * example, [P, T] becomes [title, P, T].
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        restored = false
        shareTypes = ArrayList()
        val typeArray = resources.getStringArray(R.array.share_type_array)
        for (i in 0 until typeArray.size) {
            shareTypes!!.add(typeArray[i])
        }
        shareTypes!!.add(0, resources.getString(R.string.share_type_title))
    }

    /**
     * Configures the email field so that the keyboard shows a Next action and uses the email
     * address input variation.
     */
    override fun onViewCreated(view: View) {
        setupShareSpinner(view)
        val emailTextView = view.findViewById<EditTextRegular>(ViewIds.ekey_add_fragment_email_text)
        emailTextView.imeOptions = EditorInfo.IME_ACTION_NEXT
        view.findViewById<EditTextRegular>(ViewIds.ekey_add_fragment_email_text).setRawInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
    }

    /**
     * A non-null bundle means the page is being recreated. The saved address replaces the current
     * one only when it is non-empty, and the saved state is taken only if it is a UserAccount. key
     * is then looked up from the token preference and address, so address must already be set at
     * this point.
     */
    override fun initData(bundle: Bundle?) {
        if (bundle != null) {
            val macAddress = bundle.getString(addressStateKey)
            val state = bundle.getSerializable(keyStateKey)
            restored = true
            if (!macAddress.isNullOrEmpty()) {
                address = macAddress
            }
            if (state != null && state is UserAccount) accessInfo = state
        } else {
            restored = false
        }
        key = KeyRepository.findKeyByTokenAndLockMac(PrefsUtils.getStringPref(context, "token"), address)
    }

    /**
     * Steps run in order: door name, then the restored form, then the picker range. Because the
     * picker range is applied last, it wins; for example, a restored perpetual form (0, 0)
     * followed by a picked range ends up as temporary with that range.
     */
    override fun refreshViews() {
        if (restored == false) {
            restored = true
        }
        // Door name
        if (key != null) {
            // The key's lockType is shown as the door name, falling back to the unknown string
            // when it is null or empty.
            var doorName = key!!.lockType
            if (doorName.isNullOrEmpty()) doorName = resources.getString(R.string.unknown)
            val doorTextView = requireView().findViewById<TextViewRegular>(ViewIds.ekey_add_fragment_door_name)
            doorTextView.text = doorName
        }
        // Restore fields
        if (accessInfo != null) {
            val userNameTextView = requireView().findViewById<EditTextRegular>(ViewIds.ekey_add_fragment_user_name_text)
            userNameTextView.setText(accessInfo!!.username)
            val emailTextView = requireView().findViewById<EditTextRegular>(ViewIds.ekey_add_fragment_email_text)
            emailTextView.setText(accessInfo!!.email)
            val phoneTextView = requireView().findViewById<EditTextRegular>(ViewIds.ekey_add_fragment_phone_text)
            phoneTextView.setText(accessInfo!!.phone)
            val avatarView = requireView().findViewById<PhotoSelectorView>(ViewIds.ekey_add_fragment_avatar)
            avatarView.setPhotoPath(accessInfo!!.avatar)
            // Both dates are force-unwrapped, so a restored account must carry both. A start of 0
            // selects perpetual in applyDateRange.
            applyDateRange(accessInfo!!.startDate!!, accessInfo!!.endDate!!)
            // Cleared so that the restore happens once and later refreshes keep whatever the user
            // has typed since.
            accessInfo = null
        }
        // Update date range
        if (startDate != null && endDate != null) {
            applyDateRange(startDate!!, endDate!!)
            startDate = null
            endDate = null
        }
    }

    override fun setListeners() {
        // Controls
        requireView().findViewById<ImageView>(ViewIds.ekey_add_fragment_back_btn).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ekey_add_fragment_save_btn).setOnClickListener(this)
        // Avatar
        requireView().findViewById<PhotoSelectorView>(ViewIds.ekey_add_fragment_avatar).setListener(object : PhotoSelectorView.PhotoSelectorListener {
            override fun onGalleryClick() {
                pickImage()
            }

            override fun onCameraClick() {
                takePhoto()
            }
        })
        // Date picker
        requireView().findViewById<CustomRangeDateInput>(ViewIds.ekey_add_fragment_date_input).setListener(object : CustomRangeDateInput.CustomRangeDateInputListener {
            override fun onRangeSelected(start: Long, end: Long) {
                // The picker opens as a separate page through MainActivity.instance and is seeded
                // with the range currently shown in the date input.
                val activity = MainActivity.instance
                val dialog = DateRangeFragment()
                dialog.setSelectedRange(start, end)
                dialog.setListener(object : DateRangeFragment.RangeSelectionListener {
                    override fun onRangeSelected(start: Long, end: Long) {
                        // Only stored here. The range reaches the date input in refreshViews when
                        // this page is shown again.
                        startDate = start
                        endDate = end
                    }
                })
                activity!!.showPage(dialog)
            }
        })
        // Permission spinner
        requireView().findViewById<CustomSpinnerView>(ViewIds.ekey_add_share_spinner).setListener(object : CustomSpinnerView.SpinnerOnClickListener {
            // Choosing perpetual hides the date input. Choosing temporary shows it and fills in a
            // default range when none is set; other entries change nothing.
            override fun onItemSelected(position: Int, item: String?) {
                if (item == resources.getString(R.string.ekey_edit_perpetual)) {
                    requireView().findViewById<CustomRangeDateInput>(ViewIds.ekey_add_fragment_date_input).visibility = View.GONE
                } else if (item == resources.getString(R.string.ekey_edit_temporary)) {
                    requireView().findViewById<CustomRangeDateInput>(ViewIds.ekey_add_fragment_date_input).visibility = View.VISIBLE
                    var startDate = requireView().findViewById<CustomRangeDateInput>(ViewIds.ekey_add_fragment_date_input).startDate
                    var endDate = requireView().findViewById<CustomRangeDateInput>(ViewIds.ekey_add_fragment_date_input).endDate
                    // A null date is treated as 0, so an input that was never set counts as having
                    // no range.
                    if (startDate == null) startDate = 0L
                    if (endDate == null) endDate = 0L
                    // Example: at 14:30 on some day, the default becomes 00:00:00.000 to
                    // 23:59:59.000 of that same day, using the clock from AppUtils.
                    if (startDate == 0L && endDate == 0L) {
                        // Default to the whole current day
                        var calendar = Calendar.getInstance()
                        calendar.timeInMillis = AppUtils.instance.currentTimeMillis()
                        calendar[Calendar.HOUR_OF_DAY] = 0
                        calendar[Calendar.MINUTE] = 0
                        calendar[Calendar.SECOND] = 0
                        calendar[Calendar.MILLISECOND] = 0
                        startDate = calendar.timeInMillis
                        calendar = Calendar.getInstance()
                        calendar.timeInMillis = AppUtils.instance.currentTimeMillis()
                        calendar[Calendar.HOUR_OF_DAY] = 23
                        calendar[Calendar.MINUTE] = 59
                        calendar[Calendar.SECOND] = 59
                        calendar[Calendar.MILLISECOND] = 0
                        endDate = calendar.timeInMillis
                        requireView().findViewById<CustomRangeDateInput>(ViewIds.ekey_add_fragment_date_input).setDate(startDate, endDate)
                    }
                }
            }
        })
    }

    /**
     * Shows the picked or captured image. buildAccessInfo later reads this path back from the view
     * as the avatar.
     */
    override fun onPhotoSelected(filePath: String) {
        requireView().findViewById<PhotoSelectorView>(ViewIds.ekey_add_fragment_avatar).setPhotoPath(filePath)
    }

    /**
     * The clicked view is matched by equality against the back and save buttons that are looked up
     * again on each click.
     */
    override fun onClick(view: View) {
        if (view == requireView().findViewById<ImageView>(ViewIds.ekey_add_fragment_back_btn)) {
            requireBaseActivity().onBackPressed()
        } else if (view == requireView().findViewById<ImageView>(ViewIds.ekey_add_fragment_save_btn)) {
            if (validateInput()) {
                // Without a stored key for the lock (whose id the invite needs) or when offline,
                // only an alert is shown and no request is made.
                if (key == null) {
                    AppUtils.instance.showAlert(requireBaseActivity(), resources.getString(R.string.keyNull))
                } else if (AppUtils.instance.isNetworkAvailable(requireContext())) {
                    submitForm()
                } else {
                    AppUtils.instance.showAlert(requireBaseActivity(), resources.getString(R.string.error_connection_offline))
                }
            }
        }
    }

    /**
     * Checks run in order, and the first failure shows an alert and returns false. Only the
     * temporary type requires both dates to be above 0; any other selection, including the title
     * entry, passes without a date check.
     */
    private fun validateInput(): Boolean {
        var valid = false
        if (InputValidator.instance.isViewTextEmpty(requireView().findViewById<EditTextRegular>(ViewIds.ekey_add_fragment_user_name_text))) {
            AppUtils.instance.showAlert(requireBaseActivity(), "Username cannot be empty")
        } else if (!InputValidator.instance.isViewEmailValid(requireView().findViewById<EditTextRegular>(ViewIds.ekey_add_fragment_email_text))) {
            AppUtils.instance.showAlert(requireBaseActivity(), "Email format is not valid")
        } else {
            val shareSpinner = requireView().findViewById<CustomSpinnerView>(ViewIds.ekey_add_share_spinner)
            if (shareSpinner.selectedItem == resources.getString(R.string.ekey_edit_temporary)) {
                val startDate = requireView().findViewById<CustomRangeDateInput>(ViewIds.ekey_add_fragment_date_input).startDate
                val endDate = requireView().findViewById<CustomRangeDateInput>(ViewIds.ekey_add_fragment_date_input).endDate
                if (startDate!! <= 0 || endDate!! <= 0) {
                    AppUtils.instance.showAlert(requireBaseActivity(), resources.getString(R.string.calendar_empty_not_valid))
                } else {
                    valid = true
                }
            } else {
                valid = true
            }
        }
        return valid
    }

    /**
     * accessInfo is filled here so that its avatar can decide the path taken.
     */
    private fun submitForm() {
        accessInfo = buildAccessInfo()
        val localAvatarPath = accessInfo!!.avatar?.trim() ?: ""
        // Only local files are uploaded; remote avatars are passed through as they are
        val requiresUpload = localAvatarPath.isNotEmpty() && !localAvatarPath.contains("http")
        if (requiresUpload) {
            // Upload avatar
            uploadAvatar(localAvatarPath)
        } else {
            sendKeyAddRequest(localAvatarPath)
        }
    }

    /**
     * Progress is shown before the upload starts and dismissed in either callback. The invite
     * proceeds either way: it uses the server's avatar on success (or "" if the response has
     * none), and "" on error. Both callbacks do nothing more when the activity is no longer alive.
     */
    private fun uploadAvatar(avatarPath: String) {
        val request = ApiRequest<AvatarResponse>()
        request.setListener(object : ResponseCallback<AvatarResponse> {
            override fun onSuccess(response: AvatarResponse) {
                removeDisposable(uploadRequest)
                if (isActivityAlive()) {
                    AppUtils.instance.dismissProgress()
                    val responseAvatar = response.avatar
                    val avatar = if (responseAvatar.isNullOrEmpty()) "" else responseAvatar
                    sendKeyAddRequest(avatar)
                }
            }

            override fun onError(e: SdkException) {
                removeDisposable(uploadRequest)
                if (isActivityAlive()) {
                    AppUtils.instance.dismissProgress()
                    sendKeyAddRequest("")
                }
            }
        })
        uploadRequest = request
        AppUtils.instance.showProgress(requireContext())
        addDisposable(uploadRequest)
        uploadRequest!!.uploadProfilePicture(avatarPath)
    }

    /**
     * accessInfo is rebuilt from the current view before the request is sent. The invite uses
     * key's lockId plus the account fields, with dates sent as Long strings ("0" for perpetual).
     * Email, phone and username are force-unwrapped.
     */
    private fun sendKeyAddRequest(avatarServerPath: String) {
        val request = ApiRequest<KeyIdResponse>()
        request.setListener(object : ResponseCallback<KeyIdResponse> {
            override fun onSuccess(response: KeyIdResponse) {
                removeDisposable(addRequest)
                if (isActivityAlive()) {
                    AppUtils.instance.dismissProgress()
                    // A null or empty keyId becomes "0", and a non-numeric one fails to parse;
                    // either way newKeyId stays 0. For example, "abc" gives 0 and "17" gives 17.
                    val s = if (response.keyId == null || response.keyId?.isEmpty() == true) "0" else response.keyId!!
                    var newKeyId = 0
                    try {
                        newKeyId = Integer.parseInt(s)
                    } catch (ignored: java.lang.Exception) {
                    }
                    accessInfo!!.keyId = newKeyId
                    // Add the guest to the stored key group
                    addGuest(newKeyId, accessInfo!!)
                    // Temporary access gets an expiry notification
                    if (accessInfo!!.endDate != 0L) {
                        sendExpiryNotice(accessInfo!!)
                    }
                    // Save response result
                    val info = Gson().toJson(accessInfo)
                    PrefsUtils.putStringPref(context, "access_add_result", info)
                    // Go back
                    requireBaseActivity().onBackPressed()
                }
            }

            // On failure, the form stays open, and an alert appears only if the error carries a
            // message.
            override fun onError(e: SdkException) {
                removeDisposable(addRequest)
                if (isActivityAlive()) {
                    AppUtils.instance.dismissProgress()
                    if (e.message != null) {
                        AppUtils.instance.showAlert(requireBaseActivity(), e.message!!)
                    }
                }
            }
        })
        addRequest = request
        // Build access details
        accessInfo = buildAccessInfo()
        AppUtils.instance.showProgress(requireContext())
        addDisposable(addRequest)
        addRequest!!.inviteGuest2(key!!.lockId.toString(), accessInfo!!.email!!, accessInfo!!.phone!!, accessInfo!!.username!!, accessInfo!!.startDate.toString(), accessInfo!!.endDate.toString(), avatarServerPath)
    }

    /**
     * Reads the live view, so it needs the view to exist. Only the perpetual entry gives 0/0; any
     * other selection, including the title entry, copies the dates from the date input.
     */
    private fun buildAccessInfo(): UserAccount {
        val output = UserAccount()
        // User name
        var view = requireView().findViewById<EditTextRegular>(ViewIds.ekey_add_fragment_user_name_text)
        output.username = view.text.toString()
        // Email
        view = requireView().findViewById(ViewIds.ekey_add_fragment_email_text)
        output.email = view.text.toString()
        // Phone no
        view = requireView().findViewById(ViewIds.ekey_add_fragment_phone_text)
        output.phone = view.text.toString()
        // Avatar
        val avatarView = requireView().findViewById<PhotoSelectorView>(ViewIds.ekey_add_fragment_avatar)
        output.avatar = avatarView.filePath
        // Date range
        val shareSpinner = requireView().findViewById<CustomSpinnerView>(ViewIds.ekey_add_share_spinner)
        if (shareSpinner.selectedItem == resources.getString(R.string.ekey_edit_perpetual)) {
            // Perpetual
            output.startDate = 0
            output.endDate = 0
        } else {
            // Temporary
            output.startDate = requireView().findViewById<CustomRangeDateInput>(ViewIds.ekey_add_fragment_date_input).startDate
            output.endDate = requireView().findViewById<CustomRangeDateInput>(ViewIds.ekey_add_fragment_date_input).endDate
        }
        return output
    }

    /**
     * The reload_server flag is set before any check, so it is set even when key is null. The
     * guest is appended only when keyGroup is already non-empty; if that JSON fails to parse, it
     * is replaced by a list holding only the new guest.
     */
    private fun addGuest(keyId: Int?, account: UserAccount) {
        PrefsUtils.putBooleanPref(context, "reload_server", true)
        // Update db immediately with valid user name
        if (key == null) return
        if (!key!!.keyGroup.isNullOrEmpty()) {
            var userList: ArrayList<KeyListResponse2.KeyUser>
            try {
                userList = Gson().fromJson(key!!.keyGroup, KeyListType().type)
            } catch (ex: Exception) {
                userList = ArrayList()
            }
            val keyUser = KeyListResponse2().KeyUser()
            // The phone number is stored as the user, and openid is fixed at 0.
            keyUser.keyId = keyId
            keyUser.username = account.username
            keyUser.user = account.phone
            keyUser.openid = 0
            keyUser.startDate = account.startDate
            keyUser.endDate = account.endDate
            keyUser.avatar = account.avatar
            userList.add(keyUser)
            key!!.keyGroup = Gson().toJson(userList)
            KeyRepository.updateKey(key!!)
        }
    }

    override fun onStop() {
        // Captures the form so that refreshViews restores it when the page is shown again.
        accessInfo = buildAccessInfo()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Behind another page (the date range picker) the view is gone; its fields keep their own state.
        val accessInfo = if (view != null) buildAccessInfo() else this.accessInfo
        outState.putSerializable(keyStateKey, accessInfo)
        outState.putString(addressStateKey, address)
        super.onSaveInstanceState(outState)
    }

    /**
     * Must be called before initData runs so that the key lookup uses this address.
     */
    fun setAddress(address: String) {
        this.address = address
    }

    /**
     * Reopens the form for a given account and lock; address must likewise be set before initData
     * runs.
     */
    fun restoreAddressAndKeys(address: String, account: UserAccount) {
        this.address = address
        // Applied once, in the next refreshViews.
        accessInfo = account
    }

    /**
     * Starts on position 0, so validation treats the form as not temporary until the user picks an
     * entry.
     */
    private fun setupShareSpinner(view: View) {
        val shareSpinner = view.findViewById<CustomSpinnerView>(ViewIds.ekey_add_share_spinner)
        shareSpinner.setArray(shareTypes!!)
        view.findViewById<CustomSpinnerView>(ViewIds.ekey_add_share_spinner).setSelection(0)
    }

    /**
     * Any start of 0 or below selects perpetual and clears the date input, whatever end is.
     */
    private fun applyDateRange(start: Long, end: Long) {
        if (start <= 0) {
            // Perpetual
            var typeIndex = shareTypes!!.indexOf(resources.getString(R.string.ekey_edit_perpetual))
            // The position found in shareTypes, where the title sits at 0, is lowered by one
            // before being passed to setSelection. If the entry is missing (-1) or sits at 0, the
            // selection is left unchanged.
            if (typeIndex > 0) {
                typeIndex--
                val shareSpinner = requireView().findViewById<CustomSpinnerView>(ViewIds.ekey_add_share_spinner)
                shareSpinner.setSelection(typeIndex)
            }
            requireView().findViewById<CustomRangeDateInput>(ViewIds.ekey_add_fragment_date_input).setDate(0L, 0L)
        } else {
            // Temporary
            var typeIndex = shareTypes!!.indexOf(resources.getString(R.string.ekey_edit_temporary))
            if (typeIndex > 0) {
                typeIndex--
                val shareSpinner = requireView().findViewById<CustomSpinnerView>(ViewIds.ekey_add_share_spinner)
                shareSpinner.setSelection(typeIndex)
            }
            requireView().findViewById<CustomRangeDateInput>(ViewIds.ekey_add_fragment_date_input).setDate(start, end)
        }
    }

    /**
     * Stores an outgoing LockMessage for the guest, dated at the access end time. The message text
     * is the username with every "anargya_" occurrence removed, followed by the lock alias;
     * username and endDate must both be non-null.
     */
    private fun sendExpiryNotice(account: UserAccount) {
        if (key == null) return
        val message = LockMessage()
        message.messageType = LockMessage.STATE_SENT
        message.keyId = account.keyId
        message.lockId = key!!.lockId
        message.lockAlias = key!!.lockType
        message.date = account.endDate!!
        message.sending = false
        message.message = account.username!!.replace("anargya_", "") + " access to " + message.lockAlias + " will be expired soon"
        NotificationRepository.saveNotification(message, PrefsUtils.getStringPref(context, "token"))
    }

    /**
     * TAG doubles as the screen name. The two keys name the bundle entries written in
     * onSaveInstanceState and read in initData.
     */
    companion object {
        var TAG = "EKeyAddFragments"
        private val addressStateKey = "ACCESS_ADD_MAC_ADDRESS"
        private val keyStateKey = "ACCESS_ADD_KEY"
    }
}
