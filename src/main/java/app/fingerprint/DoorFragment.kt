/*
 * Shows one door, chosen by doorAddress, and drives its lock and unlock commands, guest list,
 * favorite choice and settings navigation. initData and loadKey are the only places that set
 * lockKey, and they find it by the part of doorAddress before the first underscore; refreshViews
 * then fills the views from that key. Lock and unlock go through LockController using the two
 * LockCallback objects built in setListeners. The shared "unlock_address" preference marks the one
 * door whose operation is in flight until a callback clears it. isUnlocked holds the last known
 * state and decides between lock and unlock, both for the button and for the 60-second loop
 * started from the switch.
 */
package app.fingerprint

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import com.bumptech.glide.Glide
import co.sybera.app.R
import co.sybera.app.App
import co.sybera.app.activity.MainActivity
import co.sybera.app.database.core.entity.Key
import co.sybera.app.view.TextViewBold
import co.sybera.app.view.TextViewRegular
import app.lock.ViewIds
import app.api.request.ApiRequest
import app.api.request.LockController
import app.network.LockCallback
import app.network.callback.ResponseCallback
import app.ui.fragment.BaseFragment2
import app.lock.data.KeyRepository
import app.lock.data.NotificationRepository
import app.ble.DeviceWrapper
import app.error.SdkException
import app.api.BaseResponse
import app.api.KeyListResponse
import app.api.KeyListResponse2
import app.util.AppUtils
import app.util.PrefsUtils
import com.google.gson.Gson
import com.ttlock.bl.sdk.entity.Error
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class DoorFragment : BaseFragment2(), View.OnClickListener {

    /**
     * Key record for this door. When it is null, refreshViews skips most of its work and hides the
     * guest list button.
     */
    private var lockKey: Key? = null
    /**
     * Guest entries parsed from lockKey.keyGroup in refreshViews. A successful guest list fetch
     * replaces them.
     */
    private var guests: ArrayList<KeyListResponse2.KeyUser> = ArrayList()

    /**
     * One-shot flag. onCreate sets it and the first refreshViews clears it, so the guest list is
     * requested at most once per creation.
     */
    private var needsInit = false
    /**
     * Blocks a second guest list request while one is pending. Both response paths clear it.
     */
    private var isFetching = false
    /**
     * Last known lock state. Null means unknown and is treated as false (locked), so the next
     * toggle unlocks.
     */
    private var isUnlocked: Boolean? = null
    /**
     * Pending guest list request. It is handed to removeDisposable when the response arrives.
     */
    private var guestRequest: ApiRequest<KeyListResponse>? = null

    /**
     * Both callbacks are built in setListeners and passed to LockController. refreshViews also
     * hands one of them to App.callback.
     */
    private var unlockCallback: LockCallback<in DeviceWrapper>? = null
    private var lockCallback: LockCallback<in DeviceWrapper>? = null

    /**
     * Door identifier. The part before the first underscore is the lock MAC, used for the key
     * lookup and for matching App.currentAddress(). The whole value is what gets written to
     * "unlock_address" and compared with "FAV_ID".
     */
    private var doorAddress: String? = null
    /** The handler of the running loop chain; a switch change or the view's end cancels it. */
    private var loopHandler: Handler? = null

    companion object {
        @JvmField
        var TAG: String = "DoorFragments"

        /**
         * Lives in the companion, so every DoorFragment instance reads and writes the same loop
         * flag.
         */
        var loopEnabled: Boolean = false
    }

    private val addressKey = "DOOR_MAC_ADDRESS"
    /**
     * Bundle keys used by onSaveInstanceState and initData for doorAddress and isUnlocked.
     */
    private val unlockedKey = "SHOULD_LOCKS"

    override fun getLayoutId(): Int = R.layout.fragment_door_layout

    override fun getScreenName(): String = TAG

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The guest list is requested once on the next UI refresh
        needsInit = true
        // Starts empty; refreshViews replaces it once lockKey is known.
        guests = ArrayList()
    }

    override fun onViewCreated(view: View) {
    }

    /** The loop stops with the view; the switch's restored state starts it again with the new view. */
    override fun onDestroyView() {
        loopHandler?.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun setListeners() {
        // Click listeners for interactive elements
        requireView().findViewById<FrameLayout>(ViewIds.fragment_door_unlock_button)
            .setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.fragment_door_setting_button)
            .setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.fragment_door_guest_list_btn)
            .setOnClickListener(this)
        requireView().findViewById<LinearLayout>(ViewIds.fragment_door_favorite_btn)
            .setOnClickListener(this)

        // Switch loop listener
        requireView().findViewById<Switch>(ViewIds.fragment_door_switchLoop)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                loopEnabled = isChecked
                // Each switch change restarts the timer chain. When the switch is off, the next
                // run sees loopEnabled false and posts nothing further.
                startLoopCheck()
            }

        // Initialize unlock callback
        unlockCallback = object : LockCallback<DeviceWrapper> {
            // Called when the lock cannot be reached over Bluetooth. If the "own_hub" preference
            // is set, the unlock is sent through the hub instead, and isUnlocked becomes true at
            // once without waiting for the hub's response.
            override fun onFailure(lockAddress: String) {
                if (!PrefsUtils.getBooleanPref(context, "own_hub")) {
                    AppUtils.showAlert(requireBaseActivity(), requireBaseActivity().resources.getString(R.string.bluetooth_failed))
                } else {
                    AppUtils.showAlert(requireBaseActivity(), requireBaseActivity().resources.getString(R.string.bluetooth_failed_hub))
                    val baseApi = ApiRequest<BaseResponse>()
                    baseApi.listener = object : ResponseCallback<BaseResponse> {
                        override fun onError(exception: SdkException) {
                            AppUtils.logMessage(Log.INFO, exception.message!!)
                        }

                        override fun onSuccess(response: BaseResponse) {
                            AppUtils.logMessage(Log.INFO, "Sent Unlock command successfully")
                        }
                    }
                    // lockKey must be non-null here. The hub command receives the lock id as text.
                    baseApi.sendHubCommand("unlock", lockKey!!.lockId.toString(), "")
                    isUnlocked = true
                }
                // Clearing the marker lets unlockDoor or lockDoor start a new operation on any
                // door.
                PrefsUtils.putStringPref(context, "unlock_address", "")
                if (isActivityAlive()) {
                    // The callback can arrive after the view is gone. isActivityAlive() and
                    // isResumed guard the requireView calls inside showStaticImage.
                    requireBaseActivity().runOnUiThread(object : Runnable {
                        override fun run() {
                            if (isResumed()) {
                                showStaticImage()
                            }
                        }
                    })
                }
            }
            // Lock SDK error: the marker is cleared and the description is shown. If either the
            // code or the description matches the two checked values, the reset message is shown
            // instead.
            override fun onError(error: Error) {
                PrefsUtils.putStringPref(context, "unlock_address", "")
                AppUtils.logMessage(Log.ERROR,"ERROR LOCK : " + error.errorCode + " DESC : " + error.description)
                var errorMessage = error.description

                if (error.errorCode == "0x31" || errorMessage == "key invalid") {
                    errorMessage = requireBaseActivity().resources.getString(R.string.error_reset)
                }

                AppUtils.showAlert(requireBaseActivity(), errorMessage)
                if (isActivityAlive()) {
                    requireBaseActivity().runOnUiThread(object : Runnable {
                        override fun run() {
                            if (isResumed()) {
                                showStaticImage()
                            }
                        }
                    })
                }
            }

            // Success records the door as unlocked, so the next toggle on a model that keeps state
            // will lock. syncTime then sets the lock's clock.
            override fun onSuccess(wrapper: DeviceWrapper) {
                isUnlocked = true
                PrefsUtils.putStringPref(context, "unlock_address", "")
                if (isActivityAlive()) {
                    requireBaseActivity().runOnUiThread(object : Runnable {
                        override fun run() {
                            AppUtils.showToast(resources.getString(R.string.unlock_success))
                            if (isResumed()) {
                                showStaticImage()
                            }
                        }
                    })
                }
                syncTime()
            }
        }

        // Initialize lock callback
        lockCallback = object : LockCallback<DeviceWrapper> {
            // Follows the unlock failure path, except that it sends the hub command "lock" and
            // sets isUnlocked to false.
            override fun onFailure(lockAddress: String) {
                if (!PrefsUtils.getBooleanPref(context, "own_hub")) {
                    AppUtils.showAlert(requireBaseActivity(), requireBaseActivity().resources.getString(R.string.bluetooth_failed))
                } else {
                    AppUtils.showAlert(requireBaseActivity(), requireBaseActivity().resources.getString(R.string.bluetooth_failed_hub))
                    val baseApi = ApiRequest<BaseResponse>()
                    baseApi.listener = object : ResponseCallback<BaseResponse> {
                        override fun onError(exception: SdkException) {
                            AppUtils.logMessage(Log.INFO, exception.message!!)
                        }

                        override fun onSuccess(response: BaseResponse) {
                            AppUtils.logMessage(Log.INFO, "Sent Lock command successfully")
                        }
                    }
                    baseApi.sendHubCommand("lock", lockKey!!.lockId.toString(), "")
                    isUnlocked = false
                }
                PrefsUtils.putStringPref(context, "unlock_address", "")
                if (isActivityAlive()) {
                    requireBaseActivity().runOnUiThread(object : Runnable {
                        override fun run() {
                            if (isResumed()) {
                                showStaticImage()
                            }
                        }
                    })
                }
            }

            // Same handling as the unlock callback's onError: the marker is cleared, and the reset
            // message replaces the description for the matched code or description.
            override fun onError(error: Error) {
                PrefsUtils.putStringPref(context, "unlock_address", "")
                AppUtils.logMessage(Log.ERROR,"ERROR LOCK : " + error.errorCode + " DESC : " + error.description)

                var errorMessage = error.description
                if (error.errorCode == "0x31" || errorMessage == "key invalid") {
                    errorMessage = requireBaseActivity().resources.getString(R.string.error_reset)
                }
                AppUtils.showAlert(requireBaseActivity(), errorMessage)

                if (isActivityAlive()) {
                    requireBaseActivity().runOnUiThread(object : Runnable {
                        override fun run() {
                            if (isResumed()) {
                                showStaticImage()
                            }
                        }
                    })
                }
            }

            // A successful lock sets isUnlocked to false, so the next toggle unlocks.
            override fun onSuccess(wrapper: DeviceWrapper) {
                isUnlocked = false
                PrefsUtils.putStringPref(context, "unlock_address", "")
                if (isActivityAlive()) {
                    requireBaseActivity().runOnUiThread(object : Runnable {
                        override fun run() {
                            AppUtils.showToast(resources.getString(R.string.lock_success))
                            if (isResumed()) {
                                showStaticImage()
                            }
                        }
                    })
                }
                syncTime()
            }
        }
    }

    override fun refreshViews() {
        // Request the guest list once after creation
        if (needsInit) {
            needsInit = false
            if (lockKey != null && lockKey!!.adminFlag) {
                requestGuestList()
            }
        }

        // Determine if this door is currently being unlocked
        val unlockAddr = PrefsUtils.getStringPref(context, "unlock_address")
        // A null or empty preference becomes "". The gif branch is taken only when the marker
        // equals doorAddress.
        val safeUnlockAddr = if (unlockAddr.isNullOrEmpty()) "" else unlockAddr!!
        if (safeUnlockAddr == doorAddress) {
            val currentBtAddr = App.currentAddress()
            val safeCurrentBt = if (currentBtAddr.isNullOrEmpty()) "" else currentBtAddr!!

            // Only the MAC before the first underscore is compared, and case is ignored. For
            // example, doorAddress "aa:bb_1" matches a current address "AA:BB".
            val remoteMac = doorAddress!!.split("_")[0]
            if (remoteMac.equals(safeCurrentBt, ignoreCase = true)) {
                showUnlockGif()
                // The gif stays up only while the current device address matches this door's MAC.
                // App.callback is then pointed at this instance's callback of the running
                // operation: a lock runs while the door is taken as unlocked.
                App.callback = if (isUnlocked == true) lockCallback!! else unlockCallback!!
            } else {
                showStaticImage()
            }
        } else {
            showStaticImage()
        }

        // Update all views
        if (lockKey != null) {
            // The favorite icon shows whether this door's full address equals the stored "FAV_ID"
            // preference.
            val favoriteId = PrefsUtils.getStringPref(context, "FAV_ID")
            val safeFavId = if (favoriteId.isEmpty()) "" else favoriteId!!

            if (doorAddress.equals(safeFavId)) {
                requireView().findViewById<ImageView>(ViewIds.fragment_door_favorite_icon)
                    .setImageResource(2131230902)
            } else {
                requireView().findViewById<ImageView>(ViewIds.fragment_door_favorite_icon)
                    .setImageResource(2131230903)
            }

            val lockName = lockKey!!.lockType
            // A null or empty lockType falls back to the unknown string for the displayed name.
            val finalName = if (lockName.isNullOrEmpty()) resources.getString(R.string.unknown) else lockName

            val expiry = lockKey!!.validUntil
            // keyStatus is what showGuestCount displays as the guest count.
            val count = lockKey!!.keyStatus

            // The guests are stored on the key as a JSON string
            var savedGuests = lockKey!!.keyGroup
            // This only tells whether a JSON string exists, not whether it parses.
            val guestsParsed = !savedGuests.isNullOrEmpty()

            // For non-admin keys, the group is rewritten to just the current user on every
            // refresh. Admin keys get this only while their group is empty.
            if (!guestsParsed || !lockKey!!.adminFlag) {
                // Store the current user as the only guest of this key
                val k = KeyListResponse2().KeyUser()
                k.setUsername(PrefsUtils.getStringPref(requireBaseActivity(), "username"))
                k.setUser(PrefsUtils.getStringPref(requireBaseActivity(), "userphone"))
                k.keyId = lockKey!!.keyId
                k.openid = PrefsUtils.getIntPref(requireBaseActivity(), "open_id")
                k.startDate = lockKey!!.validFrom
                k.endDate = lockKey!!.validUntil
                k.avatar = PrefsUtils.getStringPref(requireBaseActivity(), "useravatar")
                // For an admin key, the start date is set to -1 after validFrom has been copied.
                if (lockKey!!.adminFlag) k.startDate = -1L

                val array = ArrayList<KeyListResponse2.KeyUser>()
                array.add(k)
                savedGuests = Gson().toJson(array)
                lockKey!!.keyGroup = savedGuests

                // The rewritten group is saved right away. The next refresh of an admin key then
                // finds a non-empty group and skips this block.
                KeyRepository.updateKey(lockKey!!) // save the key to the database
            }

            // parse guests
            var guestArray: ArrayList<KeyListResponse2.KeyUser>
            try {
                // Malformed JSON falls back to an empty list instead of failing the refresh.
                guestArray = Gson().fromJson(savedGuests, AccessListType().getType())
            } catch (e: Exception) {
                guestArray = ArrayList()
            }
            guests = guestArray

            // Pick the unlock animation by lock model
            when (lockKey!!.modelNumber.take(5)) {
                "SN158", "SN149" -> {
                    Glide.with(requireContext())
                        .load(R.raw.loadingh1)
                        .into(requireView().findViewById(ViewIds.fragment_door_unlock_image_gif))

                    Glide.with(requireContext())
                        .load(2131230908)
                        .into(requireView().findViewById(ViewIds.fragment_door_unlock_image_static))
                }

                else -> {
                    Glide.with(requireContext())
                        .load(R.raw.loadinggif)
                        .into(requireView().findViewById(ViewIds.fragment_door_unlock_image_gif))
                }
            }

            requireView().findViewById<TextViewBold>(ViewIds.fragment_door_name).setText(finalName)

            // Admin keys get the master description. The settings layout is made visible in both
            // branches.
            if (lockKey!!.adminFlag) {
                requireView().findViewById<TextViewRegular>(ViewIds.fragment_door_desc).setText(resources.getString(R.string.ekey_list_master))
                requireView().findViewById<LinearLayout>(ViewIds.fragment_door_setting_button_layout).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(ViewIds.fragment_door_setting_button_layout).visibility = View.VISIBLE
                // A validUntil of 0 is read as a key with no end date, the same meaning unlockDoor
                // and lockDoor use.
                if (expiry == 0L) {
                    requireView().findViewById<TextViewRegular>(ViewIds.fragment_door_desc).setText(resources.getString(R.string.door_permanent))
                } else {
                    requireView().findViewById<TextViewRegular>(ViewIds.fragment_door_desc).setText(resources.getString(R.string.door_period2))
                }
            }

            updateBluetoothIcon()
            showGuestCount(count)
        } else {
            // Without a key, the guest list button is hidden and every other view keeps its
            // previous content.
            requireView().findViewById<ImageView>(ViewIds.fragment_door_guest_list_btn)
                .setVisibility(View.INVISIBLE)
        }
    }

    /**
     * On a new instance this must be called before initData, because initData dereferences
     * doorAddress.
     */
    fun setDoorAddress(address: String) {
        this.doorAddress = address
    }

    fun getDoorAddress(): String? {
        return doorAddress
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        AppUtils.logMessage(Log.ERROR, "saved instance called")
        savedInstanceState.putString(addressKey, doorAddress)
        // Null is stored as false because Bundle.putBoolean takes a primitive.
        if (isUnlocked == null) isUnlocked = false
        savedInstanceState.putBoolean(unlockedKey, isUnlocked!!)
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun initData(state: Bundle?) {
        if (state != null) {
            // Restored values override anything set through setDoorAddress. isUnlocked always
            // comes back non-null, since getBoolean returns false for a missing key.
            doorAddress = state.getString(addressKey)
            isUnlocked = state.getBoolean(unlockedKey)
        }

        // doorAddress must be non-null here. Only its MAC part is used for the lookup, together
        // with the saved token.
        val address = doorAddress!!.split("_")[0]
        lockKey = KeyRepository.findKeyByTokenAndLockMac(PrefsUtils.getStringPref(context, "token"), address)
    }

    // ========================================
    // Helper Methods
    // ========================================

    /**
     * Update Bluetooth icon based on the key's update time
     */
    private fun updateBluetoothIcon() {
        // Returns without touching the view when no key is loaded.
        val key = this.lockKey ?: return

        val lastSync = key.sentAt

        val now = AppUtils.currentTimeMillis()
        // Time since the key's sentAt, both in milliseconds. For example, sentAt 1000 and now
        // 12000 give 11 seconds, which takes the first branch.
        val elapsedTime = now - lastSync

        if (TimeUnit.MILLISECONDS.toSeconds(elapsedTime) >= 10) {
            if (isActivityAlive()) {
                // The safe calls keep this from throwing when the view is already gone.
                view?.findViewById<ImageView>(ViewIds.fragment_door_bluetooth_icon)
                    ?.setImageResource(2131230885)
            }
        } else {
            if (isActivityAlive()) {
                view?.findViewById<ImageView>(ViewIds.fragment_door_bluetooth_icon)
                    ?.setImageResource(2131230884)
            }
        }
    }

    private fun requestGuestList() {
        // Returns quietly if a request is pending, the network is unavailable or no key is loaded;
        // isFetching stays as it was.
        if (isFetching) return
        val ctx = requireContext()
        if (!AppUtils.isNetworkAvailable(ctx)) return
        if (this.lockKey == null) return

        val request = ApiRequest<KeyListResponse>()
        request.listener = object : ResponseCallback<KeyListResponse> {
            override fun onError(error: SdkException) {
                // Errors are dropped after the fetch flag is cleared, and the guest list keeps its
                // previous content.
                isFetching = false
                removeDisposable(guestRequest)
            }

            override fun onSuccess(response: KeyListResponse) {
                removeDisposable(guestRequest)
                isFetching = false

                // The state is cleared first, then a response that arrives for a detached activity
                // is ignored.
                if (!isActivityAlive()) return

                val list = response.getList()
                if (list != null) {
                    // Drop guests whose key has already expired
                    val guestsArray = convertGuests(list)
                    // Only admin keys store the filtered list as their keyGroup JSON.
                    if (lockKey != null && lockKey!!.adminFlag) {
                        // write the entire guest array back to the key record
                        val guestGroup = Gson().toJson(guestsArray)
                        lockKey!!.keyGroup = guestGroup
                    }

                    if (lockKey != null) {
                        val token = PrefsUtils.getStringPref(context, "token")
                        // The expiry check receives the full server list, including the entries
                        // convertGuests dropped as expired.
                        NotificationRepository.checkKeyExpiry(token, lockKey!!, list)
                        requireBaseActivity().scheduleExpiryAlarm()
                    }
                    // The key record is saved whenever the response carries a non-null list.
                    KeyRepository.updateKey(lockKey!!)

                    // guests is cleared and refilled in place rather than reassigned.
                    guests.clear()
                    guests.addAll(guestsArray)
                }
            }
        }

        this.guestRequest = request

        // The flag is set before the call, so a refresh during the request does not start another
        // one.
        isFetching = true
        addDisposable(request)

        // The call goes through guestRequest, so removeDisposable gets the same object that
        // addDisposable registered.
        guestRequest?.getGuestList2(lockKey!!.lockId.toString(), 1, 40)
    }

    /**
     * Show guest count in UI
     */
    private fun showGuestCount(count: Int) {
        // Needs a non-null lockKey. refreshViews calls this only inside its key check.
        if (lockKey!!.adminFlag) {
            // For example, a count of 3 gives "+3 keys".
            val qtyString = "+" + count + " keys"
            requireView().findViewById<ImageView>(ViewIds.fragment_door_guest_list_btn)?.visibility =
                View.VISIBLE

            requireView().findViewById<TextViewBold>(ViewIds.fragment_door_guest_list_total)?.text = qtyString
        } else {
            requireView().findViewById<ImageView>(ViewIds.fragment_door_guest_list_btn)?.visibility =
                View.INVISIBLE
        }
    }

    /**
     * Sync time with lock
     */
    private fun syncTime() {
        AppUtils.logMessage(Log.INFO, "Setting time")
        // Runs after every successful lock or unlock. Errors are only logged, a Bluetooth failure
        // is ignored, and success shows the wrapper's text in an alert.
        val lockController = LockController()
        lockController.setLockTime(requireBaseActivity(), lockKey!!,
            object : LockCallback<DeviceWrapper> {
                override fun onError(error: Error) {
                    AppUtils.logMessage(Log.ERROR,"ERROR LOCK : ${error.errorCode} DESC : ${error.description}")
                }

                override fun onSuccess(wrapper: DeviceWrapper) {
                    AppUtils.showAlert(requireBaseActivity(), wrapper.toString())
                }

                override fun onFailure(lockAddress: String) {}
            }
        )
    }

    // ========================================
    // UI Update Methods
    // ========================================

    private fun showUnlockGif() {
        // The gif and the static image share one spot: the gif shows while an operation runs, and
        // showStaticImage brings back the still image. requireView throws once the view is gone,
        // which is why the callbacks check isResumed first.
        requireView().findViewById<ImageView>(ViewIds.fragment_door_unlock_image_static).visibility =
            View.INVISIBLE
        requireView().findViewById<ImageView>(ViewIds.fragment_door_unlock_image_gif).visibility =
            View.VISIBLE
    }

    private fun showStaticImage() {
        requireView().findViewById<ImageView>(ViewIds.fragment_door_unlock_image_static).visibility =
            View.VISIBLE
        requireView().findViewById<ImageView>(ViewIds.fragment_door_unlock_image_gif).visibility =
            View.INVISIBLE
    }

    // ========================================
    // Loop Functionality
    // ========================================

    private fun startLoopCheck() {
        // Handler() binds to the calling thread's Looper, which is the main thread when called
        // from the switch listener. A chain started by an earlier switch change is cancelled.
        loopHandler?.removeCallbacksAndMessages(null)
        val handler = Handler()
        loopHandler = handler
        // The first check runs 60 seconds after the switch changes, not immediately.
        handler.postDelayed(object : Runnable {
            override fun run() {
                AppUtils.logMessage(Log.INFO, "isChecked = " + loopEnabled)
                if (loopEnabled) {
                    // An unknown state counts as locked.
                    if (isUnlocked == null) isUnlocked = false

                    // Only the model prefixes SN138 and SN194 keep a tracked state. Every other
                    // model is forced to false, so the loop always unlocks it.
                    if (lockKey?.modelNumber?.take(5) != "SN138"
                        && lockKey?.modelNumber?.take(5) != "SN194"
                    ) {
                        isUnlocked = false
                    }

                    if (isUnlocked!!) {
                        // The action is posted to the UI thread because unlockDoor and lockDoor
                        // touch views.
                        requireBaseActivity().runOnUiThread(object : Runnable {
                            override fun run() {
                                lockDoor()
                            }
                        })
                    } else {
                        requireBaseActivity().runOnUiThread(object : Runnable {
                            override fun run() {
                                unlockDoor()
                            }
                        })
                    }
                    // Reposts this same runnable, so while the switch stays on, an operation is
                    // attempted every 60 seconds.
                    handler.postDelayed(this, 60000)
                } else {
                    handler.removeMessages(0)
                }
            }
        }, 60000)
    }

    // ========================================
    // Lock/Unlock Operations
    // ========================================

    private fun unlockDoor() {
        // Checks the key's validity window, then starts an unlock only if no door holds the
        // "unlock_address" marker.
        if (this.lockKey == null) return
        var validFrom = this.lockKey!!.validFrom
        // A validFrom of 0 means no start restriction. Otherwise, an attempt before that time
        // shows the start date as dd MMMM yyyy HH:mm with US month names and stops.
        if (validFrom != 0L) {
            val validFromDate = Date()
            validFromDate.setTime(validFrom)
            val nowDate = Date()

            if (nowDate.before(validFromDate)) {
                val validFromDateStr =
                    SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.US).format(validFromDate)

                AppUtils.showAlert(requireBaseActivity(), "This Lock will be Available on " + validFromDateStr)
                return
            }
        }

        // The variable is reused for validUntil. Again 0 means no limit, and any time after it
        // stops with an expiry alert.
        validFrom = lockKey!!.validUntil
        if (validFrom != 0L) {
            val validUntil = Date()
            validUntil.setTime(validFrom)
            val nowDate = Date()

            if (nowDate.after(validUntil)) {
                AppUtils.showAlert(requireBaseActivity(), "Key is expired")
                return
            }
        }

        val unlockIds = PrefsUtils.getStringPref(context, "unlock_address")
        val safeUnlockIds = if (unlockIds.isNullOrEmpty()) "" else unlockIds

        // If the marker is empty, this door claims it, shows the gif and starts the unlock; the
        // callback clears the marker later. If the marker equals this door, its own operation is
        // still running, so nothing happens.
        if (safeUnlockIds!!.isEmpty()) {
            PrefsUtils.putStringPref(context, "unlock_address", doorAddress)
            showUnlockGif()
            val lockController = LockController()
            lockController.unlock(requireContext(), lockKey!!, unlockCallback!!)
        } else if (safeUnlockIds != doorAddress) {
            AppUtils.showAlert(requireBaseActivity(), "Please wait until app open previous door")
        }
    }

    /**
     * Reloads lockKey by the MAC part of doorAddress and the saved token. If no key is found, the
     * previous lockKey is kept. Only the Bluetooth icon is refreshed here, not the other views.
     */
    fun loadKey() {
        val address = doorAddress
        if (!address.isNullOrEmpty()) {
            val parts = address.split("_")
            val remoteMac = parts[0]

            val key = KeyRepository.findKeyByTokenAndLockMac(
                PrefsUtils.getStringPref(context, "token"),
                remoteMac
            )

            if (key != null) {
                lockKey = key
                updateBluetoothIcon()
            }
        }
    }

    /**
     * Same validity checks and marker gate as unlockDoor, but it calls lockDevice with
     * lockCallback.
     */
    private fun lockDoor() {
        if (this.lockKey == null) return
        var validFrom = this.lockKey!!.validFrom
        if (validFrom != 0L) {
            val validFromDate = Date()
            validFromDate.setTime(validFrom)
            val nowDate = Date()

            if (nowDate.before(validFromDate)) {
                val validFromDateStr =
                    SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.US).format(validFromDate)

                AppUtils.showAlert(requireBaseActivity(), "This Lock will be Available on " + validFromDateStr)
                return
            }
        }

        validFrom = lockKey!!.validUntil
        if (validFrom != 0L) {
            val validUntil = Date()
            validUntil.setTime(validFrom)
            val nowDate = Date()

            if (nowDate.after(validUntil)) {
                AppUtils.showAlert(requireBaseActivity(), "Key is expired")
                return
            }
        }

        val unlockIds = PrefsUtils.getStringPref(context, "unlock_address")
        val safeUnlockIds = if (unlockIds.isNullOrEmpty()) "" else unlockIds
        if (safeUnlockIds!!.isEmpty()) {
            PrefsUtils.putStringPref(context, "unlock_address", doorAddress)
            showUnlockGif()
            val lockController = LockController()
            lockController.lockDevice(requireContext(), lockKey!!, lockCallback!!)
        } else if (safeUnlockIds != doorAddress) {
            AppUtils.showAlert(requireBaseActivity(), "Please wait until app open previous door")
        }
    }

    // ========================================
    // Click Listener
    // ========================================

    override fun onClick(v: View?) {
        AppUtils.logMessage(Log.INFO, v.toString())
        // Views are told apart by comparing against instances freshly looked up by id.
        val isUnlockOperation =
            v == requireView().findViewById<FrameLayout>(ViewIds.fragment_door_unlock_button)

        if (isUnlockOperation) {
            // Same state rule as the loop: an unknown state counts as locked, and models other
            // than SN138 and SN194 always unlock.
            if (isUnlocked == null) isUnlocked = false

            if (lockKey?.modelNumber?.take(5) != "SN138"
                && lockKey?.modelNumber?.take(5) != "SN194"
            ) {
                isUnlocked = false
            }

            if (isUnlocked!!) lockDoor() else unlockDoor()
        } else if (v == requireView().findViewById<LinearLayout>(ViewIds.fragment_door_favorite_btn)) {
            val favoriteId = PrefsUtils.getStringPref(context, "FAV_ID")
            val safeFavId = if (favoriteId.isEmpty()) "" else favoriteId!!

            // Only a door that is not already the favorite is passed on, and
            // MainDoorFragment.instance must be non-null.
            if (!doorAddress.equals(safeFavId)) {
                MainDoorFragment.instance!!.selectFavorite(doorAddress!!)
            }
        } else if (v == requireView().findViewById<ImageView>(ViewIds.fragment_door_setting_button)) {
            if (doorAddress != null) {
                // The detail and key list pages receive only the MAC part.
                val address = doorAddress!!.split("_")[0]
                val activity = MainActivity.instance
                val fragment = DoorDetailFragment()
                fragment.setAddress(address)
                activity!!.showPage(fragment)
            }
        } else if (v == requireView().findViewById<ImageView>(ViewIds.fragment_door_guest_list_btn)) {
            // Non-admins get an access alert instead of the key list. lockKey must be non-null
            // here.
            if (lockKey!!.adminFlag) {
                val address = doorAddress!!.split("_")[0]
                val activity = MainActivity.instance
                val fragment = KeyListFragment()
                fragment.setAddress(address)
                activity!!.showPage(fragment)
            } else {
                AppUtils.showAlert(requireBaseActivity(), resources.getString(R.string.access_forbid))
            }
        }
    }

    /**
     * Turns server key items into KeyUser entries for this screen and drops the expired ones.
     */
    private fun convertGuests(list: List<KeyListResponse.KeyItem>): ArrayList<KeyListResponse2.KeyUser> {
        val result = ArrayList<KeyListResponse2.KeyUser>()
        val now = AppUtils.currentTimeMillis()
        for (remote in list) {
            var endDate = remote.endDate
            // A null endDate counts as 0, meaning no expiry. For example, with now at 5000, an
            // endDate of 4000 is skipped, while 0 or 6000 is kept.
            if (endDate == null) endDate = 0L
            if (endDate != 0L && endDate < now) continue
            val user = KeyListResponse2().KeyUser()
            user.setUsername(remote.name)
            user.setUser(remote.username)
            user.keyId = remote.keyId
            user.openid = remote.openid
            user.startDate = remote.startDate
            // The original, possibly null, endDate is copied, not the 0 used for the check.
            user.endDate = remote.endDate
            user.avatar = ""
            result.add(user)
        }
        return result
    }
}
