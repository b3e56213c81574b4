/*
 * Lets the user edit a guest's electronic key for one lock. The screen shows the guest's name,
 * avatar and access period, offers a perpetual or temporary share type with a date range, and
 * sends the change to the server. setGuestData supplies the lock address and a copy of the guest.
 * initData looks up the matching Key by stored token and address, and refreshViews fills the views
 * and picks the spinner entry from the guest's dates. On save, onClick validates the input, copies
 * the chosen period into guest and calls submitGuest. A successful response writes guest back into
 * the key's stored guest list, replaces the expiry notification, stores guest as JSON under
 * "access_edit_result" and goes back. Across state saves, guest and address travel in the Bundle
 * under guestKey and addressKey.
 */
package app.fingerprint

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import app.lock.ViewIds
import app.lock.data.KeyRepository
import app.lock.data.NotificationRepository
import app.lock.model.LockMessage
import app.api.KeyIdResponse
import app.api.KeyListResponse2
import app.error.SdkException
import app.api.request.ApiRequest
import app.network.callback.ResponseCallback
import app.ui.fragment.BaseFragment2
import app.util.AppUtils
import app.util.PrefsUtils
import app.util.ViewUtils
import co.sybera.app.R
import co.sybera.app.activity.MainActivity
import co.sybera.app.database.core.entity.Key
import co.sybera.app.database.core.entity.NotificationEntity
import co.sybera.app.view.CustomRangeDateInput
import co.sybera.app.view.CustomSpinnerView
import co.sybera.app.view.TextViewRegular
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.ArrayList
import java.util.Calendar

class EKeyEditFragment : BaseFragment2(), View.OnClickListener {

    /**
     * Bundle keys written by onSaveInstanceState and read back in initData.
     */
    private val addressKey = "ACCESS_EDIT_MAC_ADDRESS"
    private val guestKey = "ACCESS_EDIT_KEY"

    /**
     * Lock address used with the token to find key; it is also saved and restored through
     * addressKey.
     */
    var address: String? = null
    /**
     * Working copy of the edited guest. Most methods dereference it with !!, so they expect
     * setGuestData or a state restore to have set it first.
     */
    private var guest: KeyListResponse2.KeyUser? = null
    var key: Key? = null
    private var editing: Boolean? = null

    /**
     * Kept in a field so both response callbacks can pass the same request to removeDisposable.
     */
    private var request: ApiRequest<KeyIdResponse>? = null
    /**
     * Spinner entries: a title entry at index 0, then every entry of share_type_array in order.
     */
    private var shareTypes: ArrayList<String>? = null

    override fun getScreenName(): String = fragmentName

    override fun getLayoutId(): Int = R.layout.fragment_ekey_edit


    /**
     * Builds shareTypes once per fragment instance, before any view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        editing = false
        shareTypes = ArrayList()
        val array = resources.getStringArray(R.array.share_type_array)
        for (i in array.indices) {
            shareTypes!!.add(array[i])
        }
        // Prepending the title shifts each array entry up by one; for example, an array of [A, B]
        // becomes [title, A, B].
        shareTypes!!.add(
                0, resources.getString(R.string.share_type_title))
    }

    /**
     * A non-null Bundle means the fragment is being restored, so guest and address come from it.
     * Otherwise the values set by setGuestData stay in place. The key lookup runs in both cases
     * with whatever address is current.
     */
    override fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            editing = true
            val guest = savedInstanceState.getSerializable(guestKey)
            val address = savedInstanceState.getString(addressKey)
            // A missing or empty saved address keeps the current field value rather than clearing
            // it.
            if (!address.isNullOrEmpty()) {
                this.address = address
            }

            if (guest is KeyListResponse2.KeyUser) {
                this.guest = guest
            }
        } else {
            editing = false
        }

        key = KeyRepository.findKeyByTokenAndLockMac(
                PrefsUtils.getStringPref(context, "token"), address
        )
    }

    /**
     * Copies the range currently shown in the date input into guest before saving it, so a restore
     * starts from what the user last saw. The local guest is the same object as the field, so the
     * change also reaches the field.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        val guest = this.guest
        // Behind another page (the date range picker) the view is gone; guest keeps its range.
        if (view != null) {
            val dateRange = requireView().findViewById<CustomRangeDateInput>(ViewIds.ekey_edit_fragment_date_input)
            val fromDate = dateRange.startDate
            val toDate = dateRange.endDate
            guest!!.startDate = fromDate
            guest.endDate = toDate
        }
        outState.putSerializable(guestKey, guest)
        outState.putString(addressKey, address)
        super.onSaveInstanceState(outState)
    }

    public override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View) {
        setupShareSpinner(view)
    }

    override fun setListeners() {
        requireView().findViewById<View>(ViewIds.ekey_edit_fragment_back_btn).setOnClickListener(this)
        requireView().findViewById<View>(ViewIds.ekey_edit_fragment_save_btn).setOnClickListener(this)
        requireView().findViewById<CustomRangeDateInput>(
                ViewIds.ekey_edit_fragment_date_input).setListener(object : CustomRangeDateInput.CustomRangeDateInputListener {
            // The range picked in DateRangeFragment is stored only on guest, not on the date
            // input. applyDateRange, called from refreshViews, is what later moves guest's dates
            // into the input.
            override fun onRangeSelected(fromDate: Long, toDate: Long) {
                val mainActivity = MainActivity.instance
                val dialog = DateRangeFragment()
                dialog.setSelectedRange(fromDate, toDate)
                dialog.setListener(object : DateRangeFragment.RangeSelectionListener {
                    override fun onRangeSelected(fromDate1: Long, toDate1: Long) {
                        guest?.startDate = fromDate1
                        guest?.endDate = toDate1
                    }
                })
                mainActivity!!.showPage(dialog)
            }
        })

        requireView().findViewById<CustomSpinnerView>(
                ViewIds.ekey_edit_share_spinner).setListener(object : CustomSpinnerView.SpinnerOnClickListener {
            // Choosing perpetual hides the date input, and choosing temporary shows it. Any other
            // title, such as the spinner's title entry, leaves its visibility unchanged.
            override fun onItemSelected(position: Int, title: String?) {
                if (title == resources.getString(R.string.ekey_edit_perpetual)) {
                    requireView().findViewById<View>(
                            ViewIds.ekey_edit_fragment_date_input).visibility = View.GONE
                } else {
                    val spinner = requireView().findViewById<CustomSpinnerView>(ViewIds.ekey_edit_share_spinner)
                    if (spinner.selectedItem == resources.getString(R.string.ekey_edit_temporary)) {
                        requireView().findViewById<View>(
                                ViewIds.ekey_edit_fragment_date_input
                        ).visibility = View.VISIBLE
                        val dateRange: CustomRangeDateInput =
                            requireView()
                                .findViewById(
                                    ViewIds.ekey_edit_fragment_date_input
                                )
                        var startDate = dateRange.startDate
                        var endDate = dateRange.endDate
                        // A missing bound counts as 0, so an input with no range goes into the
                        // default-day branch below.
                        if (startDate == null) {
                            startDate = 0L
                        }
                        if (endDate == null) {
                            endDate = 0L
                        }
                        // No range chosen yet: default to the whole current day
                        if (startDate == 0L && endDate == 0L) {
                            // Example: at 14:30 the range becomes 00:00:00.000 to 23:59:59.000 of
                            // the same day, in the device's default time zone.
                            val startCal = Calendar.getInstance()
                            startCal.timeInMillis = AppUtils.getInstance().currentTimeMillis()
                            startCal[Calendar.HOUR_OF_DAY] = 0
                            startCal[Calendar.MINUTE] = 0
                            startCal[Calendar.SECOND] = 0
                            startCal[Calendar.MILLISECOND] = 0
                            val startMillis = startCal.timeInMillis
                            val endCal = Calendar.getInstance()
                            endCal.timeInMillis = AppUtils.getInstance().currentTimeMillis()
                            endCal[Calendar.HOUR_OF_DAY] = 23
                            endCal[Calendar.MINUTE] = 59
                            endCal[Calendar.SECOND] = 59
                            endCal[Calendar.MILLISECOND] = 0
                            val endMillis = endCal.timeInMillis
                            dateRange.setDate(startMillis, endMillis)
                        }
                    }
                }
            }
        })
    }

    /**
     * Fills the door name, guest name, avatar and share type from key and guest. When guest is
     * null, the name shows as unknown and both dates count as 0, which selects perpetual.
     */
    override fun refreshViews() {
        if (editing == false) {
            this.editing = true
        }
        val key = this.key
        if (key != null) {
            // The door label uses the key's lockType, falling back to the unknown string when it
            // is empty.
            var keyTitle = key.lockType
            if (keyTitle.isNullOrEmpty()) {
                keyTitle = resources.getString(R.string.unknown)
            }
            requireView().findViewById<TextViewRegular>(
                    ViewIds.ekey_edit_fragment_door_name).text = keyTitle
        }
        var avatarUrl: String? = ""
        var name: String? = ""
        var fromDate: Long? = 0L
        var toDate: Long? = 0L
        if (guest != null) {
            avatarUrl = guest!!.avatar
            name = guest!!.username
            fromDate = guest!!.startDate
            toDate = guest!!.endDate
        }
        if (name.isNullOrEmpty()) {
            name = resources.getString(R.string.unknown)
        }
        // Drop the account prefix from the displayed user name
        name = name!!.replace("examplevendor_", "")
        requireView().findViewById<TextViewRegular>(
                ViewIds.ekey_edit_fragment_name).text = name

        // An empty string is passed to Glide in place of a null or empty URL.
        if (avatarUrl.isNullOrEmpty()) {
            avatarUrl = ""
        }
        // Caches the fetched source data, uses one profile drawable as both placeholder and error
        // image, and decodes to a 140 dp square. It then crops the image to a circle with no
        // transition animation.
        val requestOptions = RequestOptions()
        requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA)
        requestOptions.placeholder(
                R.drawable.new_icons_green_profile)
        requestOptions.error(
                R.drawable.new_icons_green_profile)
        requestOptions.override(ViewUtils.dpToPx(140), ViewUtils.dpToPx(140))
        requestOptions.circleCrop()
        requestOptions.dontAnimate()
        Glide.with(context!!).load(avatarUrl).apply(requestOptions).into(
                requireView().findViewById(ViewIds.ekey_edit_fragment_avatar) as ImageView
        )
        // Null dates become 0, so applyDateRange treats them as perpetual.
        applyDateRange(
                if (fromDate == null) 0L else fromDate,
                if (toDate == null) 0L else toDate
        )
    }

    //=========================UTILS===========================
    fun validateDates(): Boolean {
        val spinner = requireView().findViewById<CustomSpinnerView>(ViewIds.ekey_edit_share_spinner)
        if (spinner.selectedItem == resources.getString(R.string.ekey_edit_temporary)) {
            val dateRange = requireView().findViewById<CustomRangeDateInput>(ViewIds.ekey_edit_fragment_date_input)
            val fromDate = dateRange.startDate
            val toDate = dateRange.endDate
            if (fromDate!! <= 0L || toDate!! <= 0L) {
                AppUtils.getInstance().showAlert(
                        this.requireBaseActivity(),
                        resources.getString(
                                R.string.calendar_empty_not_valid
                        )
                )
                return false
            }
        }
        return true
    }

    /**
     * The share type depends only on fromDate. Any value of 0 or less selects perpetual and clears
     * the input, even when toDate is set, and a positive fromDate selects temporary with the given
     * range. For example, (0, 5000) gives perpetual and (1000, 5000) gives temporary from 1000 to
     * 5000.
     */
    private fun applyDateRange(fromDate: Long, toDate: Long) {
        if (fromDate <= 0L) {
            var index = shareTypes!!.indexOf(
                    resources.getString(
                            R.string.ekey_edit_perpetual))
            // index > 0 rules out both -1 (not found) and 0 (the title entry); setSelection
            // receives index - 1 because of the title offset.
            if (index > 0) {
                requireView().findViewById<CustomSpinnerView>(ViewIds.ekey_edit_share_spinner).setSelection(
                        index - 1
                )
            }
            // Clearing to 0/0 means a later switch to temporary fills in the current day as the
            // default range.
            requireView().findViewById<CustomRangeDateInput>(ViewIds.ekey_edit_fragment_date_input).setDate(
                    0L, 0L
            )
        } else {
            var index = shareTypes!!.indexOf(
                    resources.getString(
                            R.string.ekey_edit_temporary))
            if (index > 0) {
                requireView().findViewById<CustomSpinnerView>(ViewIds.ekey_edit_share_spinner).setSelection(
                        index - 1
                )
            }
            requireView().findViewById<CustomRangeDateInput>(ViewIds.ekey_edit_fragment_date_input).setDate(fromDate, toDate)
        }
    }

    //===========================SUBMIT=========================
    private fun submitGuest() {
        request = ApiRequest()
        request!!.listener = object : ResponseCallback<KeyIdResponse> {
            override fun onSuccess(response: KeyIdResponse) {
                removeDisposable(
                        request
                )
                // When the activity is gone, the result is dropped: no local data, notification or
                // preference is updated.
                if (!isActivityAlive()) return
                AppUtils.getInstance().dismissProgress()
                var keyId = response.keyId
                // An empty keyId in the response falls back to the guest's current keyId, or "0"
                // when that is null. For example, "" with keyId 17 gives "17", which parses to 17.
                if (keyId.isNullOrEmpty()) {
                    keyId = if (guest!!.keyId != null) {
                        guest!!.keyId.toString()
                    } else {
                        "0"
                    }
                }
                val oldKeyId: Int? = guest!!.keyId
                var newKeyId: Int = 0
                // A keyId that does not parse as an Int leaves newKeyId at 0.
                try {
                    newKeyId = keyId.toInt()
                } catch (e: Exception) {
                }
                guest!!.keyId = newKeyId

                // The old id is passed because guest.keyId now holds the new one, and the stored
                // guest list and notification are still indexed by the old id.
                updateKeyList(oldKeyId)
                createExpiryNotification(oldKeyId)
                // The edited guest is handed back to whoever reads "access_edit_result" from
                // preferences.
                val json = Gson().toJson(guest)
                PrefsUtils.putStringPref(
                    context,
                    "access_edit_result",
                    json
                )
                requireBaseActivity().onBackPressed()
            }

            override fun onError(error: SdkException) {
                removeDisposable(
                        request
                )
                // Errors only dismiss progress and show the message when the activity is alive. A
                // null message shows no alert.
                if (isActivityAlive()) {
                    AppUtils.getInstance().dismissProgress()
                    if (error.message != null) {
                        AppUtils.getInstance().showAlert(
                                requireBaseActivity(),
                                error.message
                        )
                    }
                }
            }
        }
        AppUtils.getInstance().showProgress(context!!)
        addDisposable(request )
        request!!.editEKey2(
                key!!.lockId.toString() + "",
                guest!!.keyId.toString() + "",
                guest!!.user!!, guest!!.startDate
                .toString() + "", guest!!.endDate.toString() + ""
        )
    }

    /**
     * Matches the clicked view by identity against the views found by id; other views fall through
     * to the empty branch.
     */
    override fun onClick(v: View?) {
        when {
            v === requireView().findViewById<View>(
                    ViewIds.ekey_edit_fragment_back_btn
            ) -> {
                requireBaseActivity().onBackPressed()
            }
            v === requireView().findViewById<View>(
                    ViewIds.ekey_edit_fragment_save_btn
            ) -> {
                // Order matters: validation and the network check happen before guest is changed,
                // so a rejected save leaves guest as it was.
                if (!validateDates()) {
                    return
                }
                if (!AppUtils.getInstance().isNetworkAvailable(context!!)) {
                    AppUtils.getInstance().showAlert(
                            requireBaseActivity(),
                            resources.getString(
                                    R.string.error_connection_offline
                            )
                    )
                    return
                }

                val spinner = requireView().findViewById<CustomSpinnerView>(
                     ViewIds.ekey_edit_share_spinner)
                if (spinner.selectedItem == resources.getString(
                                R.string.ekey_edit_perpetual)) {
                    // A perpetual key is sent with both dates set to 0.
                    guest!!.startDate = 0L
                    guest!!.endDate = 0L
                } else {
                    val dateRange = requireView().findViewById<CustomRangeDateInput>(ViewIds.ekey_edit_fragment_date_input)
                    val fromDate = dateRange.startDate
                    val toDate = dateRange.endDate
                    guest!!.startDate = fromDate
                    guest!!.endDate = toDate
                }
                submitGuest()
            }
            else -> {
            }
        }
    }

    //========================PUBLIC========================
    fun setGuestData(address: String, guest: KeyListResponse2.KeyUser) {
        this.address = address
        // KeyUser is an inner class, so it needs a KeyListResponse2 instance to be created.
        this.guest = KeyListResponse2().KeyUser()
        this.guest!!.keyId = guest.keyId
        this.guest!!.openid = guest.openid
        this.guest!!.user = guest.user
        this.guest!!.username = guest.username
        this.guest!!.avatar = guest.avatar
        this.guest!!.startDate = guest.startDate
        this.guest!!.endDate = guest.endDate
        // An end date of 0 marks a perpetual key
        if (this.guest!!.endDate != null) {
            if (this.guest!!.endDate!! == 0L) {
                // Zeroing the start as well makes applyDateRange, which tests only fromDate,
                // select perpetual for such a key.
                this.guest!!.startDate = 0L
            }
        }
    }

    //==================SPINNER=====================
    private fun setupShareSpinner(view: View) {
        view.findViewById<CustomSpinnerView>(
                ViewIds.ekey_edit_share_spinner).setArray(shareTypes!!)
        view.findViewById<CustomSpinnerView>(
                ViewIds.ekey_edit_share_spinner).setSelection(0)
    }

    //============================DATA==================
    private fun updateKeyList(keyId: Int?) {
        val key = this.key
        if (key != null && !key.keyGroup.isNullOrEmpty()) {
            var guestList: ArrayList<KeyListResponse2.KeyUser>
            try {
                guestList = Gson().fromJson(
                        key.keyGroup, GuestListType().type
                )
            } catch (e: Exception) {
                guestList = ArrayList<KeyListResponse2.KeyUser>()
            }
            val size = guestList.size
            var i = 0

            // Linear search for the first entry whose keyId equals keyId. When there is no match,
            // i ends at size and the range check below skips the update. For example, ids [5, 9]
            // with keyId 9 stop at i = 1.
            while (i < size) {
                val ekey = guestList[i]
                if (ekey.keyId == keyId) {
                    break

                }
                ++i

            }

            if (i in 0 until size) {
                // The whole entry is replaced by guest, and the re-serialized list is saved
                // through KeyRepository.
                guestList[i] = guest!!
                val json = Gson().toJson(guestList)
                key.keyGroup = json
                KeyRepository.updateKey(key)
            }
        }

    }

    /**
     * Deletes the stored notification for the old key id, then, when key is set and the end date
     * is not 0, saves a new one keyed by guest's new keyId and dated at the end date.
     */
    private fun createExpiryNotification(oldKeyId: Int?) {

        val uToken = PrefsUtils.getStringPref(context, "token")
        if (oldKeyId != null) {
            val notification: NotificationEntity? = NotificationRepository.findKeyNotification(uToken, oldKeyId)
            if (notification != null) {
                NotificationRepository.delete(notification)
            }
        }

        if (key != null) {
            val endDate = guest!!.endDate


            if (endDate!! != 0L) {
                val lockMessage = LockMessage()
                lockMessage.messageType = LockMessage.STATE_SENT
                lockMessage.keyId = guest!!.keyId
                lockMessage.lockId = key!!.lockId
                lockMessage.lockAlias = key!!.lockType
                lockMessage.date = endDate
                lockMessage.sending = false
                // For example, a username of "examplevendor_ann" gives the message "ann access to
                // <lockType> will be expired soon".
                var name = guest!!.username!!
                name = name.replace("examplevendor_", "")
                lockMessage.message = name + " access to " +
                        lockMessage.lockAlias + " will be expired soon"
                NotificationRepository.saveNotification(lockMessage, uToken)
            }
        }
    }

    /**
     * Captures the generic List type so Gson can deserialize keyGroup into KeyUser elements. Gson
     * builds an ArrayList for a List type, which is what updateKeyList assigns it to.
     */
    class GuestListType : TypeToken<List<KeyListResponse2.KeyUser>>()


    companion object {
        /**
         * Screen name returned by getScreenName.
         */
        var fragmentName = "EKeyEditFragments"
    }
}
