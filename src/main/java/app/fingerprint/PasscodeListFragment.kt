/*
 * Lists the passcodes of one lock, found by its address, hiding expired ones and adding the lock's
 * own master passcode for admin keys. The request built in setListeners delivers the server list
 * to onSuccess, which fills passcodes via setPasscodes, prepends the master item and calls
 * updateViewState; filterPasscodes then refills visiblePasscodes, the list the adapter holds.
 * onViewCreated must run before setListeners for the adapter, and setListeners must run before
 * loadPasscodes for the request. Passcodes and address survive recreation through the saved
 * bundle.
 */
package app.fingerprint

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.lock.ViewIds
import app.adapter.EkeyListAdapter
import app.api.request.ApiRequest
import app.network.callback.ResponseCallback
import app.ui.fragment.BaseFragment2
import app.lock.data.KeyRepository
import app.error.SdkException
import app.api.PasscodeListResponse
import app.api.PasscodeListResponse.PasscodeItem
import app.util.AppUtils
import app.util.PrefsUtils
import co.sybera.app.R
import co.sybera.app.activity.MainActivity
import co.sybera.app.database.core.entity.Key
import co.sybera.app.view.TextViewBold

class PasscodeListFragment : BaseFragment2(), View.OnClickListener {

    /**
     * Bundle keys for the saved passcode list and lock address; onSaveInstanceState writes both,
     * and initData reads them back.
     */
    private val dataBundleKey: String = "PASSCODE_LIST_CODE_DATA"
    private val currentKeyBundleKey: String = "PASSCODE_LIST_CURRENT_KEY"

    /**
     * Built once in setListeners and reused by every loadPasscodes call; both of its callbacks
     * pass it to removeDisposable.
     */
    private var request: ApiRequest<PasscodeListResponse>? = null
    private var address: String? = null
    private var key: Key? = null
    /**
     * Holds every known item, including expired ones and the synthetic master item; this is what
     * gets saved in the bundle.
     */
    private var passcodes: ArrayList<PasscodeItem>? = null
    /**
     * Filtered view of passcodes and the exact list object handed to the adapter, so it is only
     * ever cleared and refilled, never reassigned.
     */
    private var visiblePasscodes: ArrayList<PasscodeItem>? = null
    private var adapter: EkeyListAdapter? = null
    private var firstLoad: Boolean? = null

    companion object {
        /**
         * Public and static, so other code can reach the live fragment; onDestroy clears it only
         * when it still refers to the destroyed instance.
         */
        var instance: PasscodeListFragment? = null
        @JvmStatic
        private var TAG: String = "DataPassCodeListFragments"

        @JvmName("getInstance1")
        fun getInstance(): PasscodeListFragment? {
            return this.instance
        }
    }


    override fun getScreenName(): String {
        return TAG
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The companion field points at the most recently created instance until it is destroyed.
        instance = this
        firstLoad = false
        this.passcodes = ArrayList<PasscodeItem>()
        this.visiblePasscodes = ArrayList<PasscodeItem>()
    }

    override fun onDestroy() {
        // The identity check keeps an older fragment's destroy from clearing the reference that a
        // newer instance has already set in onCreate.
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_data_passcode_list
    }

    override fun onClick(view: View?) {

    }

    override fun setListeners() {
        // Needs the adapter that onViewCreated creates. Otherwise this throws.
        this.adapter!!.setListener(object : EkeyListAdapter.OnItemClickListener {
            // Every row opens the same PasscodeListFragment2 for this lock's address; neither the
            // index nor the tapped item is passed on, and a null address throws here.
            override fun onItemClick(i: Int, passcodeItem: PasscodeItem) {
                val activity = MainActivity.instance
                val fragment = PasscodeListFragment2()
                fragment.setLockAddress(address!!)
                activity!!.showPage(fragment)
            }
        })
        val apiRequest = ApiRequest<PasscodeListResponse>()
        apiRequest.setListener(object : ResponseCallback<PasscodeListResponse> {
            override fun onError(sdkException: SdkException) {
                removeDisposable(request)
                if (isActivityAlive()) {
                    val errorMessage: String? = sdkException.message
                    // A null or empty exception message falls back to the generic connection error
                    // text.
                    var message: CharSequence = if (errorMessage == null || errorMessage.length == 0) {
                            requireBaseActivity().resources.getString(R.string.error_conn_generic)
                        } else {
                        errorMessage
                    }
                    // Child 0 of the flipper carries every status message and child 1 the list;
                    // errors replace the status text and hide the spinner.
                    this@PasscodeListFragment.requireView().findViewById<ViewFlipper>(ViewIds.data_passcode_list_fragment_flipper).displayedChild = 0
                    val apiStatus: TextView = this@PasscodeListFragment.requireView().findViewById<TextViewBold>(ViewIds.data_passcode_list_fragment_api_status)
                    apiStatus.visibility = View.VISIBLE
                    val apiStatus2: TextView = this@PasscodeListFragment.requireView().findViewById<TextViewBold>(ViewIds.data_passcode_list_fragment_api_status)
                    apiStatus2.text = message
                    val apiLoadingProgress: ProgressBar = this@PasscodeListFragment.requireView().findViewById<ProgressBar>(ViewIds.data_passcode_list_fragment_loading_progress)
                    apiLoadingProgress.visibility = View.GONE
                }
            }

            override fun onSuccess(passcodeListResponse: PasscodeListResponse) {
                removeDisposable(request)
                if (isActivityAlive()) {
                    val list: List<PasscodeItem>? = passcodeListResponse.list
                    // A null list keeps whatever passcodes were already held rather than clearing
                    // them.
                    if (list != null) {
                        this@PasscodeListFragment.setPasscodes(list)
                    }
                    if (this@PasscodeListFragment.key != null) {
                        // An admin key also gets its own master passcode at the top of the list
                        if (this@PasscodeListFragment.key!!.adminFlag) {
                            // PasscodeItem is an inner class, so a throwaway PasscodeListResponse
                            // is needed to construct it.
                            val masterItem = PasscodeListResponse().PasscodeItem()
                            masterItem.isMaster = true
                            masterItem.keyboardPwdId = 0
                            masterItem.lockId = key!!.lockId
                            masterItem.keyboardPwd = key!!.adminKeyboardPwd
                            masterItem.keyboardPwdVersion = null
                            masterItem.keyboardPwdType = null
                            // Dates come from the key's validity, but isExpired skips master
                            // items, so this row stays visible even after validUntil has passed.
                            masterItem.startDate = this@PasscodeListFragment.key!!.validFrom
                            masterItem.endDate = this@PasscodeListFragment.key!!.validUntil
                            masterItem.sendDate = 0L
                            // A master item kept from before (a null list, a restored one) is replaced.
                            this@PasscodeListFragment.passcodes!!.removeAll { it.isMaster == true }
                            // Index 0 keeps it first, and filterPasscodes preserves order, so it
                            // is also the first row shown.
                            this@PasscodeListFragment.passcodes!!.add(0, masterItem)
                        }
                    }
                    this@PasscodeListFragment.updateViewState()
                }
            }
        })
        this.request = apiRequest
    }

    override fun refreshViews() {
        // Loads from the server only the first time; later refreshes redraw the list
        if (this.firstLoad == false) {
            // Set before loading, so any later refresh only redraws. After a failed load with no
            // items, that redraw shows the empty-data message instead of the earlier error.
            this.firstLoad = true
            loadPasscodes()
            return
        }
        updateViewState()
    }

    override fun onViewCreated(view: View) {
        val layoutManager = LinearLayoutManager(this.context)
        val recyclerView: RecyclerView = view.findViewById<RecyclerView>(ViewIds.data_passcode_list_fragment_recycle_view)
        recyclerView.layoutManager = layoutManager
        // The adapter keeps this list reference; filterPasscodes changes its contents in place,
        // and notifyDataSetChanged in updateViewState tells the adapter about them.
        this.adapter = EkeyListAdapter(requireBaseActivity(), this.visiblePasscodes!!)
        view.findViewById<RecyclerView>(ViewIds.data_passcode_list_fragment_recycle_view).adapter = this.adapter
    }

    override fun initData(bundle: Bundle?) {
        if (bundle != null) {
            // firstLoad goes back to false in both branches, so the next refreshViews fetches from
            // the server even when a saved list was restored.
            this.firstLoad = false
            val serializable = bundle.getSerializable(this.dataBundleKey)
            val string = bundle.getString(this.currentKeyBundleKey)
            if (string != null && string.length != 0) {
                this.address = string
            }
            if (serializable != null) {
                if (serializable is PasscodeListResponse) {
                    val list: List<PasscodeItem>? = serializable.list
                    if (list != null) {
                        this.passcodes!!.addAll(list)
                    }
                }
            }
        } else {
            this.firstLoad = false
        }
        // The key is looked up by the stored token preference together with the address. If the
        // lookup returns null, loadPasscodes shows the keyNull message instead of sending a
        // request.
        this.key = KeyRepository.findKeyByTokenAndLockMac(PrefsUtils.getStringPref(context, "token"), this.address)
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        // The list is wrapped in a PasscodeListResponse so it can go into the bundle as a single
        // Serializable, which is the type initData checks for.
        val passcodeListResponse = PasscodeListResponse()
        passcodeListResponse.list = this.passcodes
        bundle.putSerializable(this.dataBundleKey, passcodeListResponse)
        bundle.putString(this.currentKeyBundleKey, this.address)
        super.onSaveInstanceState(bundle)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun setPasscodes(list: List<PasscodeItem>) {
        // Replaces the whole list and marks each server item as not master. As a result, only the
        // item built in onSuccess is treated as master, and every server item's end date is
        // checked.
        this.passcodes!!.clear()
        for (passcodeItem in list) {
            passcodeItem.isMaster = false
            this.passcodes!!.add(passcodeItem)
        }
    }

    // Master passcodes never expire; an end date of 1 or less counts as none
    fun isExpired(passcodeItem: PasscodeItem): Boolean {
        // Only items whose isMaster is exactly false are checked; anything else is treated as
        // master.
        if (passcodeItem.isMaster == false) {
            // A null end date becomes 0, and the test below treats 0 and 1 as no expiry. Otherwise
            // the value is compared directly with AppUtils.currentTimeMillis(): an end date of
            // 5000 counts as expired, while one later than the current time does not.
            var endDate: Long? = passcodeItem.endDate
            if (endDate == null) {
                endDate = 0L
            }
            if (endDate > 1) {
                if (endDate < AppUtils.currentTimeMillis()) {
                    return true
                }
            }
        }
        return false
    }

    fun updateViewState() {
        filterPasscodes()
        // Also taken when items exist but all are expired, which shows the empty-data message.
        if (this.visiblePasscodes!!.isEmpty()) {
            this.requireView().findViewById<ViewFlipper>(ViewIds.data_passcode_list_fragment_flipper).displayedChild = 0
            val apiStatus: TextView = this@PasscodeListFragment.requireView().findViewById<TextViewBold>(ViewIds.data_passcode_list_fragment_api_status)
            apiStatus.visibility = View.VISIBLE
            val apiStatus2: TextView = this@PasscodeListFragment.requireView().findViewById<TextViewBold>(ViewIds.data_passcode_list_fragment_api_status)
            apiStatus2.text = requireContext().resources.getString(R.string.dataEmpty)
            val apiLoadingProgress: ProgressBar = this@PasscodeListFragment.requireView().findViewById<ProgressBar>(ViewIds.data_passcode_list_fragment_loading_progress)
            apiLoadingProgress.visibility = View.GONE
        } else {
            this.requireView().findViewById<ViewFlipper>(ViewIds.data_passcode_list_fragment_flipper).displayedChild = 1
            this.adapter!!.notifyDataSetChanged()
        }
    }

    fun filterPasscodes() {
        this.visiblePasscodes!!.clear()
        for (passcodeItem in this.passcodes!!) {
            if (!isExpired(passcodeItem)) {
                this.visiblePasscodes!!.add(passcodeItem)
            }
        }
    }

    fun loadPasscodes() {
        // Three outcomes: with no key, the keyNull message is shown; with no network, the offline
        // message is shown. Otherwise a please-wait state with a spinner is shown and the request
        // is sent.
        if (this.key != null) {
            if (AppUtils.isNetworkAvailable(requireBaseActivity())) {
                this.requireView().findViewById<ViewFlipper>(ViewIds.data_passcode_list_fragment_flipper).displayedChild = 0
                val apiStatus: TextView = this@PasscodeListFragment.requireView().findViewById<TextViewBold>(ViewIds.data_passcode_list_fragment_api_status)
                apiStatus.text = requireContext().resources.getString(R.string.please_wait)
                val apiStatus2: TextView = this@PasscodeListFragment.requireView().findViewById<TextViewBold>(ViewIds.data_passcode_list_fragment_api_status)
                apiStatus2.visibility = View.VISIBLE
                val apiLoadingProgress: ProgressBar = this@PasscodeListFragment.requireView().findViewById<ProgressBar>(ViewIds.data_passcode_list_fragment_loading_progress)
                apiLoadingProgress.visibility = View.VISIBLE
                addDisposable(this.request)
                if (this.request != null) {
                    // The lock id is sent as a string; the answer arrives in the onSuccess or
                    // onError set up in setListeners.
                    this.request!!.getPassCodeList2(this.key!!.lockId.toString(), 1, 40)
                    return
                }
                return
            }
            this.requireView().findViewById<ViewFlipper>(ViewIds.data_passcode_list_fragment_flipper).displayedChild = 0
            val apiStatus3: TextView = this@PasscodeListFragment.requireView().findViewById<TextViewBold>(ViewIds.data_passcode_list_fragment_api_status)
            apiStatus3.visibility = View.VISIBLE
            val apiStatus4: TextView = this@PasscodeListFragment.requireView().findViewById<TextViewBold>(ViewIds.data_passcode_list_fragment_api_status)
            apiStatus4.text = requireContext().resources.getString(R.string.error_connection_offline)
            val apiLoadingProgress2: ProgressBar = this@PasscodeListFragment.requireView().findViewById<ProgressBar>(ViewIds.data_passcode_list_fragment_loading_progress)
            apiLoadingProgress2.visibility = View.GONE
            return
        }
        this.requireView().findViewById<ViewFlipper>(ViewIds.data_passcode_list_fragment_flipper).displayedChild = 0
        val apiStatus5: TextView = this@PasscodeListFragment.requireView().findViewById<TextViewBold>(ViewIds.data_passcode_list_fragment_api_status)
        apiStatus5.text = requireContext().resources.getString(R.string.keyNull)
        val apiStatus6: TextView = this@PasscodeListFragment.requireView().findViewById<TextViewBold>(ViewIds.data_passcode_list_fragment_api_status)
        apiStatus6.visibility = View.VISIBLE
        val apiLoadingProgress: ProgressBar = this@PasscodeListFragment.requireView().findViewById<ProgressBar>(ViewIds.data_passcode_list_fragment_loading_progress)
        apiLoadingProgress.visibility = View.GONE
    }

    /**
     * The address must be set before initData runs, because the key lookup reads it there.
     */
    fun setAddress(address: String) {
        this.address = address
    }

}
