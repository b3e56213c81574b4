/*
 * Shows the users holding keys for one lock, chosen by the address given to setAddress, and keeps
 * that list in keyData, which the RecyclerView adapter reads. initData restores any saved list and
 * looks up currentKey by the stored token and address. refreshViews then either reloads the list
 * or only redraws it. An admin key with network access fetches the list from the server, filters
 * it and saves it as JSON in the key's keyGroup; otherwise that JSON is read back and filtered the
 * same way, and showKeyData switches the flipper and refreshes the adapter.
 */
package app.fingerprint

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import android.widget.ViewFlipper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.lock.ViewIds
import app.ui.fragment.BaseFragment2
import app.lock.data.KeyRepository
import app.lock.data.NotificationRepository
import app.api.KeyListResponse
import app.api.KeyListResponse2
import app.error.SdkException
import app.api.request.ApiRequest
import app.network.callback.ResponseCallback
import app.adapter.EkeyDetailListAdapter
import app.util.AppUtils
import app.util.PrefsUtils
import co.sybera.app.R
import co.sybera.app.activity.MainActivity
import co.sybera.app.database.core.entity.Key
import co.sybera.app.view.TextViewBold
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class DataKeyListFragment : BaseFragment2(), View.OnClickListener {

    /**
     * Filled in place and never reassigned after onCreate, so the instance handed to the adapter
     * is the same one that each load clears and refills.
     */
    private lateinit var keyData: ArrayList<KeyListResponse2.KeyUser>
    private lateinit var adapter: EkeyDetailListAdapter

    /**
     * Created in setListeners and null until then; while it is null, the safe calls in loadKeys
     * send nothing.
     */
    private var request: ApiRequest<KeyListResponse>? = null
    /**
     * The stored key for this token and lock address, or null when none matches, which loadKeys
     * reports on screen. Its adminFlag decides whether the list comes from the server or from
     * keyGroup.
     */
    private var currentKey: Key? = null
    /**
     * While false, the next refreshViews fetches the list. Once set true, later refreshes only
     * redraw until the profile-changed preference forces another load.
     */
    private var reloadNeeded: Boolean = false
    /**
     * Set through setAddress or restored from saved state. It is used to find currentKey and is
     * passed to KeyDetailFragment.
     */
    private var address: String? = null

    private val keyDataExtra = "ACCESS_LIST_KEY_DATA"
    private val currentKeyExtra = "ACCESS_LIST_CURRENT_KEY"

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved inside a LockInfo wrapper because initData restores only that type.
        KeyListResponse2().LockInfo().let { out ->
            out.keyList = keyData
            outState.putSerializable(keyDataExtra, out)
        }

        // The address is saved so initData can look currentKey up again after recreation.
        outState.putString(currentKeyExtra, address)
        super.onSaveInstanceState(outState)
    }


    /**
     * Dereferences the lateinit adapter, so onViewCreated must have run before this.
     */
    override fun setListeners() {
        adapter.setListener(object : EkeyDetailListAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, data: KeyListResponse2.KeyUser) {
                // Opens the detail page for the tapped entry, passing it this lock's address.
                MainActivity.instance!!.showPage(KeyDetailFragment().let {
                    it.setDetails(address!!, data)
                    it
                })
            }
        })

        request = ApiRequest<KeyListResponse>().apply {
            setListener(object : ResponseCallback<KeyListResponse> {
                override fun onError(ex: SdkException) {
                    // The request is removed from the tracked disposables before the alive check,
                    // so it is released even when the screen is gone.
                    removeDisposable(request)

                    if (!isActivityAlive()) return
                    var message = ex.message
                    // Falls back to the generic connection error when the exception has no message
                    // or an empty one.
                    if (TextUtils.isEmpty(message)) {
                        message = requireBaseActivity().resources.getString(R.string.error_conn_generic)
                    }

                    requireView().apply {
                        findViewById<ViewFlipper>(ViewIds.data_key_list_fragment_flipper).let {
                            // Child 0 is the status panel with the message and progress bar. Child
                            // 1 shows the list, as showKeyData switches between them.
                            it.displayedChild = 0
                        }

                        findViewById<TextViewBold>(ViewIds.data_key_list_fragment_api_status).let {
                            it.visibility = View.VISIBLE
                            it.text = message
                        }

                        findViewById<ProgressBar>(ViewIds.data_key_list_fragment_loading_progress).let {
                            it.visibility = View.GONE
                        }
                    }
                }

                override fun onSuccess(data: KeyListResponse) {
                    removeDisposable(request)
                    if (!isActivityAlive()) return

                    // A null list skips the expiry check and filtering, so keyData keeps its
                    // previous contents, and those are what gets saved below.
                    val keyList = data.list
                    if (keyList != null) {
                        // Expiry is checked against the full server list before filtering, and
                        // then the alarm is rescheduled.
                        currentKey?.let { currKey ->
                            NotificationRepository.checkKeyExpiry(
                                PrefsUtils.getStringPref(context, "token"),
                                currKey,
                                keyList
                            )
                            requireBaseActivity().scheduleExpiryAlarm()
                        }
                        updateKeyData(keyList)
                    }

                    // The filtered list serialised into keyGroup is what loadFromCache reads
                    // later, for non-admin keys or when offline.
                    val json = Gson().toJson(keyData)
                    currentKey!!.keyGroup = json
                    KeyRepository.updateKey(currentKey!!)
                    showKeyData()
                }
            })
        }
    }

    override fun refreshViews() {
        // Example: with the flag set, reloadNeeded is reset and the flag cleared, so this call
        // fetches again even after an earlier load; without the flag, a second call only redraws.
        val isProfileChanged = PrefsUtils.getBooleanPref(
            context,
            "isprofilechanged"
        )
        if (isProfileChanged) {
            reloadNeeded = false
            PrefsUtils.putBooleanPref(
                context,
                "isprofilechanged",
                false
            )
        }

        if (!reloadNeeded) {
            reloadNeeded = true
            loadKeys()
        } else {
            showKeyData()
        }
    }

    override fun onViewCreated(view: View) {
        val layoutManager = LinearLayoutManager(context)
        // The adapter is built over keyData, so onCreate must already have created that list.
        view.findViewById<RecyclerView>(ViewIds.data_key_list_fragment_recycle_view).let {
            it.layoutManager = layoutManager
            adapter =
                EkeyDetailListAdapter(requireBaseActivity(), keyData)
            it.adapter = adapter
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        // On recreation the saved list is appended to the empty keyData from onCreate.
        // reloadNeeded stays false in both branches, so the first refreshViews still loads.
        if (savedInstanceState != null) {
            reloadNeeded = false
            var savedKeyData: Any? = null
            savedKeyData = savedInstanceState.getSerializable(keyDataExtra)
            val savedAddress = savedInstanceState.getString(currentKeyExtra)
            // An empty saved address keeps any address already set through setAddress.
            if (!TextUtils.isEmpty(savedAddress)) address = savedAddress
            // The type check leaves keyData empty when the entry is missing or of another type.
            if (savedKeyData is KeyListResponse2.LockInfo) {
                savedKeyData.keyList?.let {
                    keyData.addAll(it)
                }
            }
        } else {
            reloadNeeded = false
        }
        // Looked up after the address is settled, so a recreated fragment finds its key again.
        currentKey = KeyRepository.findKeyByTokenAndLockMac(
            PrefsUtils.getStringPref(
                context,
                "token"
            ), address
        )
    }

    /**
     * Rebuilds keyData from the server items, keeping entries with no end date or one not yet
     * past. Example: at now = 2000, an endDate of null, 0, 2000 or 3000 is kept, while 1999 is
     * dropped.
     */
    private fun updateKeyData(keyList: List<KeyListResponse.KeyItem>) {
        keyData.clear()

        val currentTime = AppUtils.instance.currentTimeMillis()

        for (key in keyList) {
            val endDate = key.endDate ?: 0L
            var isCurrent = false

            val itemKeyId = key.keyId
            currentKey?.let {
                // Only an admin key marks its own entry, matched by keyId; a null item keyId never
                // matches.
                if (it.adminFlag) {
                    if (itemKeyId != null) {
                        if (it.keyId == itemKeyId) {
                            isCurrent = true
                        }
                    }
                }
            }

            if (endDate == 0L || endDate >= currentTime) {
                KeyListResponse2().KeyUser().apply {
                    username = key.name
                    user = key.username
                    keyId = key.keyId
                    openid = key.openid
                    // -1 marks the entry that belongs to the current admin key
                    if (isCurrent) startDate = -1L else startDate = key.startDate
                    this.endDate = key.endDate
                    avatar = key.avatar
                    keyData.add(this)
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_data_key_list
    }

    override fun getScreenName(): String = NAME

    override fun onClick(v: View?) {

    }

    private fun showKeyData() {
        // An empty list shows the status panel with a fixed message instead of an empty
        // RecyclerView.
        if (keyData.isEmpty()) {
            requireView().findViewById<ViewFlipper>(ViewIds.data_key_list_fragment_flipper)
                .let {
                    it.displayedChild = 0
                }

            requireView().findViewById<TextViewBold>(ViewIds.data_key_list_fragment_api_status)
                .let {
                    it.visibility = View.VISIBLE
                    it.text = "The data is empty"
                }

            requireView().findViewById<ProgressBar>(ViewIds.data_key_list_fragment_loading_progress)
                .let {
                    it.visibility = View.GONE
                }
        } else {
            requireView().findViewById<ViewFlipper>(ViewIds.data_key_list_fragment_flipper)
                .let {
                    it.displayedChild = 1
                }

            // The adapter is refreshed only here; in the empty branch it stays as last drawn,
            // hidden behind child 0.
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Chooses the source of the list. Non-admin keys use the cached keyGroup; admin keys use the
     * server when the network is available and the cache otherwise; a null currentKey shows an
     * error.
     */
    fun loadKeys() {
        currentKey?.let {
            if (!it.adminFlag) {
                loadFromCache()
            } else {
                val isNetworkAvailable =
                    AppUtils.instance.isNetworkAvailable(requireBaseActivity())

                if (isNetworkAvailable) {
                    requireView().findViewById<ViewFlipper>(ViewIds.data_key_list_fragment_flipper)
                        .let {
                            it.displayedChild = 0
                        }

                    requireView().findViewById<TextViewBold>(ViewIds.data_key_list_fragment_api_status)
                        .let {
                            it.text = context!!.resources.getString(R.string.please_wait)
                            it.visibility = View.VISIBLE
                        }

                    requireView().findViewById<ProgressBar>(ViewIds.data_key_list_fragment_loading_progress)
                        .let {
                            it.visibility = View.VISIBLE
                        }

                    // Cancels any pending request and then sends getGuestList2 with this key's
                    // lock id. The result arrives in onSuccess or onError, set in setListeners.
                    request?.cancelRequest()
                    request?.getGuestList2(it.lockId.toString(), 1, 40)
                } else {
                    loadFromCache()
                }
            }
        } ?: run {
            // Reached only when currentKey is null, meaning no key matched the token and address
            // in initData.
            requireView().findViewById<ViewFlipper>(ViewIds.data_key_list_fragment_flipper)
                .let {
                    it.displayedChild = 0
                }

            requireView().findViewById<TextViewBold>(ViewIds.data_key_list_fragment_api_status).let {
                it.text = "Current key is null"
                it.visibility = View.VISIBLE
            }

            requireView().findViewById<ProgressBar>(ViewIds.data_key_list_fragment_loading_progress)
                .let {
                    it.visibility = View.GONE
                }
        }
    }

    private fun loadFromCache() {
        // keyGroup holds the JSON written by onSuccess; JSON that makes Gson throw yields an empty
        // list.
        val tempKeyList = currentKey!!.keyGroup

        val keyList: ArrayList<KeyListResponse2.KeyUser> = try {
            Gson().fromJson<ArrayList<KeyListResponse2.KeyUser>>(tempKeyList, KeyListTypeToken().type)
        } catch (e: Exception) {
            ArrayList<KeyListResponse2.KeyUser>()
        }

        keyData.clear()
        val currentTime = AppUtils.instance.currentTimeMillis()
        // Applies the same end-date filter as updateKeyData again, because cached entries may have
        // expired since they were saved.
        for (keyUser in keyList) {
            val endDate = keyUser.endDate ?: 0L
            if (endDate == 0L || endDate >= currentTime) {
                val isAdmin = currentKey!!.adminFlag
                var isCurrent = false
                if (isAdmin) {
                    val userKeyId = keyUser.keyId
                    userKeyId?.let {
                        if (currentKey!!.keyId == it) {
                            isCurrent = true
                        }
                    }
                }

                // The marker is set on the parsed object itself, which is then added to keyData.
                if (isCurrent) {
                    keyUser.startDate = -1L
                }

                keyData.add(keyUser)
            }
        }

        // A non-admin key with no valid entries left goes back instead of showing the empty
        // message.
        if (!currentKey!!.adminFlag) {
            if (keyData.isEmpty()) {
                requireBaseActivity().onBackPressed()
            } else {
                showKeyData()
            }
        } else {
            showKeyData()
        }
    }

    fun setAddress(address: String) {
        this.address = address
    }

    /**
     * keyData is created here because onSaveInstanceState, initData's addAll and the adapter in
     * onViewCreated all use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The companion keeps the most recently created fragment until it is destroyed, and
        // getInstance returns it.
        instance = this
        reloadNeeded = false
        keyData = ArrayList()
    }

    override fun onDestroy() {
        // Clears the shared reference only if no newer fragment has replaced it.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /**
     * Gives Gson the generic element type, so loadFromCache gets KeyUser objects rather than maps.
     */
    class KeyListTypeToken : TypeToken<List<KeyListResponse2.KeyUser>>()
    companion object {
        /**
         * Returned by getScreenName.
         */
        var NAME = "DataKeyListFragments"
        private var instance: DataKeyListFragment? = null
        fun getInstance(): DataKeyListFragment? {
            return instance
        }
    }
}
