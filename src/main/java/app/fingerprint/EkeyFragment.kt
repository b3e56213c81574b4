/*
 * Lists the e-key users of one lock, found by a MAC address, fetching them from the server when
 * the user's stored key is an admin key and the network is up, and otherwise rebuilding them from
 * JSON cached on that key. initData restores saved rows and looks up the stored Key, onViewCreated
 * binds keyItems to the adapter, setListeners builds the request whose callback fills keyItems,
 * and refreshViews starts a load. keyItems is one list shared by the adapter, the saved state and
 * the cache, so it is cleared and refilled in place. Expired keys are dropped on both paths.
 */
package app.fingerprint

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ViewFlipper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.EkeyDetailListAdapter
import app.api.KeyListResponse
import app.api.KeyListResponse2
import app.api.request.ApiRequest
import app.error.SdkException
import app.lock.ViewIds
import app.lock.data.KeyRepository
import app.lock.data.NotificationRepository
import app.network.callback.ResponseCallback
import app.ui.fragment.BaseFragment2
import app.util.AppUtils
import app.util.PrefsUtils
import co.sybera.app.R
import co.sybera.app.activity.MainActivity
import co.sybera.app.database.core.entity.Key
import co.sybera.app.view.TextViewBold
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class EkeyFragment : BaseFragment2(), View.OnClickListener {

    companion object {
        @JvmField
        var FRAGMENT_NAME = "EKeyListFragments"
    }

    override fun getScreenName(): String = FRAGMENT_NAME

    /**
     * Built in setListeners, and loadKeys calls it through ?., so a load that runs before
     * setListeners sends no request.
     */
    private var keyListLoader: ApiRequest<KeyListResponse>? = null
    private var address: String? = null
    private var key: Key? = null
    /**
     * Shared by reference with the adapter and the saved LockInfo. The methods clear and refill it
     * rather than reassign it, so the adapter keeps showing the current rows.
     */
    private var keyItems: ArrayList<KeyListResponse2.KeyUser> = ArrayList()
    private var adapter: EkeyDetailListAdapter? = null
    /**
     * false means a load is still due. refreshViews flips it to true before loading, so later
     * refreshes only redraw the list until a profile change resets it.
     */
    private var needsLoad: Boolean? = null
    private val keyDataBundleKey = "ACCESS_LIST_KEY_DATA"
    private val currentKeyBundleKey = "ACCESS_LIST_CURRENT_KEY"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        needsLoad = false
        keyItems = ArrayList()
    }

    /**
     * The rows are wrapped in a LockInfo so they travel as one Serializable. The address is saved
     * too because initData needs it to look up the Key again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        KeyListResponse2().LockInfo().apply {
            keyList = keyItems
            outState.putSerializable(keyDataBundleKey, this)
        }
        outState.putString(currentKeyBundleKey, address)
        super.onSaveInstanceState(outState)
    }

    override fun initData(savedInstanceState: Bundle?) {
        savedInstanceState?.apply {
            needsLoad = false
            val serializedData = getSerializable(keyDataBundleKey)
            val currentAddress = getString(currentKeyBundleKey)

            if (!currentAddress.isNullOrEmpty()) {
                address = currentAddress
            }
            // Restored rows are appended to the list made in onCreate. A saved address replaces
            // the one set through setMacAddress only when it is non-empty.
            if (serializedData != null && serializedData is KeyListResponse2.LockInfo) {
                serializedData.keyList?.also { keyItems.addAll(it) }
            }
        } ?: run {
            needsLoad = false
        }

        // Runs on both fresh and restored starts. With no matching stored key, key stays null and
        // loadKeys shows the keyNull message.
        key = KeyRepository.findKeyByTokenAndLockMac(
                PrefsUtils.getStringPref(context, "token"),
                address)
    }

    override fun onViewCreated(rootView: View) {
        val layoutManager = LinearLayoutManager(context)
        rootView.findViewById<RecyclerView>(ViewIds.ekey_list_fragment_recycle_view).apply {
            this.layoutManager = layoutManager
            // Passing keyItems itself lets populateKeyItems and loadKeysFromCache update the rows
            // with just a notifyDataSetChanged.
            adapter = EkeyDetailListAdapter(requireBaseActivity(), keyItems).also {
                this@EkeyFragment.adapter = it
            }
        }
    }

    /**
     * The add button is shown only for an admin key, and with a null key its visibility is left as
     * it is.
     */
    override fun refreshViews() {
        key?.also {
            if (it.isAdminFlag) {
                requireView().findViewById<ImageView>(ViewIds.ekey_list_fragment_add_image).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ImageView>(ViewIds.ekey_list_fragment_add_image).visibility = View.GONE
            }
        }

        // A profile change forces one fresh load even after the list was loaded. The pref is
        // cleared so this happens only once.
        if (PrefsUtils.getBooleanPref(context, "isprofilechanged")) {
            needsLoad = false
            PrefsUtils.putBooleanPref(context, "isprofilechanged", false)
        }

        (needsLoad == false).also { loadRequired ->
            if (loadRequired) {
                // Set before loading so that a later refresh does not start another request.
                needsLoad = true
                loadKeys()
            } else {
                showListOrEmpty()
            }
        }
    }

    override fun setListeners() {
        // address!! relies on setMacAddress or restored state having supplied an address before a
        // row is tapped.
        adapter!!.setListener(object : EkeyDetailListAdapter.OnItemClickListener {
            override fun onItemClick(index: Int, key: KeyListResponse2.KeyUser) = MainActivity.instance!!.showPage(KeyDetailFragment().apply {
                setDetails(address!!, key)
            })
        })
        requireView().findViewById<ImageView>(ViewIds.ekey_list_fragment_add_image).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ekey_list_fragment_back_btn).setOnClickListener(this)
        keyListLoader = ApiRequest<KeyListResponse>().apply {
            setListener(object : ResponseCallback<KeyListResponse> {

                override fun onError(error: SdkException) {
                    removeDisposable(keyListLoader)
                    if (isActivityAlive() == false) return
                    // Falls back to the generic connection error text when the exception has no
                    // message, then shows it on flipper child 0 with the progress hidden.
                    val errMsg = error.message.let { if (it.isNullOrEmpty()) requireBaseActivity().resources.getString(R.string.error_conn_generic) else it }
                    requireView().findViewById<ViewFlipper>(ViewIds.ekey_list_fragment_flipper).displayedChild = 0
                    requireView().findViewById<TextViewBold>(ViewIds.ekey_list_fragment_api_status).apply {
                        visibility = View.VISIBLE
                        text = errMsg
                    }
                    requireView().findViewById<ProgressBar>(ViewIds.ekey_list_fragment_loading_progress).visibility = View.GONE
                }

                override fun onSuccess(response: KeyListResponse) {
                    removeDisposable(keyListLoader)
                    if (isActivityAlive() == false) return
                    // A null list skips the expiry check and the refill, but the current keyItems
                    // are still cached and shown below.
                    response.list?.also { list ->
                        key?.also {
                            NotificationRepository.checkKeyExpiry(
                                    PrefsUtils.getStringPref(context, "token"), it, list
                            )
                            requireBaseActivity().scheduleExpiryAlarm()
                        }
                        populateKeyItems(list)
                    }
                    // Caches the filtered rows, including the startDate -1 marker, as JSON on the
                    // stored Key. loadKeysFromCache reads this back for non-admin keys or when
                    // offline.
                    key!!.keyGroup = Gson().toJson(keyItems)
                    KeyRepository.updateKey(key!!)
                    showListOrEmpty()
                }
            })
        }
    }

    /**
     * Only an admin key with network fetches from the server, and a non-admin key always uses the
     * cached copy. For example, an admin who is offline gets the cache.
     */
    private fun loadKeys() {
        if (key != null) {
            if (key!!.isAdminFlag) {
                if (AppUtils.instance.isNetworkAvailable(requireBaseActivity())) {
                    requireView().findViewById<ViewFlipper>(ViewIds.ekey_list_fragment_flipper).displayedChild = 0
                    requireView().findViewById<TextViewBold>(ViewIds.ekey_list_fragment_api_status).apply {
                        text = context!!.resources.getString(R.string.please_wait)
                        visibility = View.VISIBLE
                    }
                    requireView().findViewById<ProgressBar>(ViewIds.ekey_list_fragment_loading_progress).visibility = View.VISIBLE
                    addDisposable(keyListLoader)
                    // The request is registered as a disposable first, and both callbacks remove
                    // it again before touching the view.
                    keyListLoader?.getGuestList2(key!!.lockId.toString(), 1, 40)
                } else {
                    loadKeysFromCache()
                }
            } else {
                loadKeysFromCache()
            }
        } else {
            requireView().findViewById<ViewFlipper>(ViewIds.ekey_list_fragment_flipper).displayedChild = 0
            requireView().findViewById<TextViewBold>(ViewIds.ekey_list_fragment_api_status).apply {
                text = resources.getString(R.string.keyNull)
                visibility = View.VISIBLE
            }
            requireView().findViewById<ProgressBar>(ViewIds.ekey_list_fragment_loading_progress).visibility = View.GONE
        }
    }

    private fun loadKeysFromCache() {
        val cachedData = key!!.keyGroup
        // Unparsable JSON gives an empty list instead of an error.
        val keys: ArrayList<KeyListResponse2.KeyUser> = try {
            Gson().fromJson(cachedData, KeyListTypeToken().type)
        } catch (exception: Exception) {
            ArrayList<KeyListResponse2.KeyUser>()
        }
        keyItems.clear()
        val currentTime = AppUtils.instance.currentTimeMillis()
        keys.forEach { item ->
            val endDate = item.endDate ?: 0L
            // A missing endDate counts as 0, meaning no expiry. Otherwise a key stays while
            // endDate >= now: endDate 1000 at now 2000 is dropped, and endDate 2000 at now 2000 is
            // kept.
            if (endDate == 0L || endDate >= currentTime) {
                var isCurrent = false
                if (this.key != null) {
                    if (this.key!!.isAdminFlag) {
                        val adminKeyId = this.key!!.keyId
                        val itemKeyId = item.keyId
                        if (itemKeyId != null && adminKeyId == itemKeyId) {
                            isCurrent = true
                        }
                    }
                }
                // The admin's own key is marked with a start date of -1
                if (isCurrent) {
                    item.startDate = -1L
                }
                keyItems.add(item)
            }
        }
        // For a non-admin user with no valid keys left there is nothing to show, so the screen is
        // left with a back press instead of showing the empty message.
        if (!key!!.isAdminFlag) {
            if (keyItems.isEmpty()) {
                requireBaseActivity().onBackPressed()
            } else {
                showListOrEmpty()
            }
        } else {
            showListOrEmpty()
        }
    }

    /**
     * Turns server KeyItems into KeyUsers with the same expiry filter and own-key marking as
     * loadKeysFromCache, so both sources give rows of one shape.
     */
    private fun populateKeyItems(data: List<KeyListResponse.KeyItem>) {
        keyItems.clear()
        val currentTime = AppUtils.instance.currentTimeMillis()
        data.forEach { key ->
            val endDate = key.endDate ?: 0L
            if (endDate == 0L || endDate >= currentTime) {
                val keyU = KeyListResponse2().KeyUser()
                val itemKeyId = key.keyId
                var isCurrent = false
                if (this.key != null) {
                    if (this.key!!.isAdminFlag) {
                        val adminKeyId = this.key!!.keyId
                        if (itemKeyId != null && adminKeyId == itemKeyId) {
                            isCurrent = true
                        }
                    }
                }
                // The names cross over here: the server's name goes into username and the server's
                // username into user.
                keyU.username = key.name
                keyU.user = key.username
                keyU.keyId = key.keyId
                keyU.openid = key.openid
                if (isCurrent) {
                    // The same -1 start date marker as the cache path, for the admin's own key.
                    keyU.startDate = -1L
                } else {
                    keyU.startDate = key.startDate
                }
                keyU.endDate = key.endDate
                keyU.avatar = key.avatar
                keyItems.add(keyU)
            }
        }
    }

    /**
     * An empty list shows the dataEmpty text on flipper child 0 with the progress hidden.
     * Otherwise the flipper switches to child 1 and the adapter redraws from keyItems.
     */
    private fun showListOrEmpty() {
        if (keyItems.isEmpty()) {
            requireView().findViewById<ViewFlipper>(ViewIds.ekey_list_fragment_flipper).displayedChild = 0
            requireView().findViewById<TextViewBold>(ViewIds.ekey_list_fragment_api_status).apply {
                visibility = View.VISIBLE
                text = resources.getString(R.string.dataEmpty)
            }
            requireView().findViewById<ProgressBar>(ViewIds.ekey_list_fragment_loading_progress).visibility = View.GONE
        } else {
            requireView().findViewById<ViewFlipper>(ViewIds.ekey_list_fragment_flipper).displayedChild = 1
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * initData uses this address to find the stored Key, so it has to be set before that runs
     * unless restored state supplies one.
     */
    fun setMacAddress(address: String) {
        this.address = address
    }

    override fun onClick(v: View?) {
        // Views are matched by identity against fresh lookups, and the add button opens the invite
        // page for the same address.
        if (v == requireView().findViewById<ImageView>(ViewIds.ekey_list_fragment_add_image))
            MainActivity.instance!!.showPage(InviteContactFragment().apply { setMacAddress(address!!) })
        else if (v == requireView().findViewById<ImageView>(ViewIds.ekey_list_fragment_back_btn))
            requireBaseActivity().onBackPressed()
    }

    override fun getLayoutId(): Int = R.layout.fragment_ekey_list

    /**
     * Gives Gson the KeyUser element type, which a plain class literal would lose to erasure.
     */
    private class KeyListTypeToken : TypeToken<List<KeyListResponse2.KeyUser>>()
}
