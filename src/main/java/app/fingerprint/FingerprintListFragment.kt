/*
 * Shows the fingerprints stored on one lock: it fetches them from the server, hides expired ones,
 * and offers add, edit and delete. initData restores the address and any saved items and looks up
 * the Key. onViewCreated binds the adapter to validItems, and setListeners wires the buttons and
 * builds the reusable list request. allItems holds every fetched fingerprint, and validItems is
 * the adapter's backing list, which updateView rebuilds in place. A delete runs from the confirm
 * dialog to the lock through LockController, then to the server through deleteOnServer, and only
 * then is the item dropped from allItems.
 */
package app.fingerprint

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ViewFlipper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.request.ApiRequest
import app.api.request.LockController
import app.network.LockCallback
import app.network.callback.ResponseCallback
import app.ui.fragment.BaseFragment2
import app.lock.data.KeyRepository
import app.dialog.ConfirmDialogFragment
import app.lock.model.NoopListener
import app.error.SdkException
import app.ble.DeviceWrapper
import app.api.FingerprintListResponse
import app.api.SimpleResponse
import app.adapter.FingerprintListAdapter
import app.util.AppUtils
import app.util.PrefsUtils
import co.sybera.app.App
import co.sybera.app.R
import co.sybera.app.activity.MainActivity
import co.sybera.app.database.core.entity.Key
import co.sybera.app.view.TextViewBold
import com.ttlock.bl.sdk.entity.Error
import java.util.concurrent.TimeUnit

class FingerprintListFragment : BaseFragment2(),
    View.OnClickListener {

    /**
     * Bundle keys shared by onSaveInstanceState and initData; both methods must use the same
     * strings for a restore to find the data.
     */
    private val stateDataKey = "SMART_CARD_LIST_CODE_DATA"
    private val stateAddressKey = "SMART_CARD_LIST_CURRENT_KEY"
    /**
     * allItems includes expired fingerprints; validItems is the unexpired subset the adapter
     * draws, and the adapter holds this exact list object.
     */
    private var allItems: ArrayList<FingerprintListResponse.FingerprintItem>? = null
    private var  validItems: ArrayList<FingerprintListResponse.FingerprintItem>? = null
    private var listRequest: ApiRequest<FingerprintListResponse>? = null
    private var address: String? = null
    private var key: Key? = null
    private var adapter: FingerprintListAdapter? = null
    /**
     * false means the next refreshViews fetches from the server; loadItems sets it to true first.
     * A null value would fail the == false check, so refreshViews would only redraw.
     */
    private var needsReload: Boolean? = null
    /**
     * Holds the latest server delete request so its own callbacks can pass it to removeDisposable.
     */
    var deleteRequest: ApiRequest<SimpleResponse>? = null
        private set

    /**
     * The lists and flag are created here, before any view exists, because onViewCreated, initData
     * and replaceAllItems dereference them with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        needsReload = false
        allItems = ArrayList()
        validItems = ArrayList()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The items are wrapped in a FingerprintListResponse so the whole list, expired entries
        // included, goes into the bundle as one Serializable.
        val fingerprintListResponse = FingerprintListResponse()
        fingerprintListResponse.setList(allItems)
        outState.putSerializable(stateDataKey, fingerprintListResponse)
        outState.putString(stateAddressKey, address)
        super.onSaveInstanceState(outState)
    }

    override fun setListeners() {
        adapter!!.setListener(object : FingerprintListAdapter.OnFingerprintListener {
            override fun onEditClick(position: Int, data: FingerprintListResponse.FingerprintItem) {
                // Each item with a non-null fpId becomes a NoopListener carrying its id, label,
                // expired flag, lock id and number; items without fpId are left out. The edit
                // screen gets this summary of every fingerprint plus the tapped item.
                val list = ArrayList<NoopListener>()
                allItems?.forEach { item ->
                    val fpId = item.getFpId()
                    val label = item.getLabel()
                    val fingerprintNumber = item.getFingerprintNumber()
                    val lockId = item.getLockId()
                    val expired = isExpired(item)
                    if (fpId != null) {
                        val loadEKey = NoopListener()
                        loadEKey.onError(fpId)
                        loadEKey.onWarning(label)
                        loadEKey.onFlag(expired)
                        loadEKey.onCode(lockId)
                        loadEKey.onMessage(fingerprintNumber)
                        list.add(loadEKey)
                    }
                }
                // Both MainActivity.instance and address must be set by now, or the !! throws.
                val activity = MainActivity.instance
                val editFragment = FingerprintEditFragment()
                editFragment.loadFingerprint(address!!, data, list)
                activity!!.showPage(editFragment)
            }

            override fun onDeleteClick(position: Int, data: FingerprintListResponse.FingerprintItem) {
                // Only onConfirm acts; cancelling the dialog leaves the list and the lock
                // untouched.
                val dialog = ConfirmDialogFragment()
                val message = resources.getString(R.string.fingerprint_delete_confirmation)
                dialog.setContent(message)
                dialog.setListener(object : ConfirmDialogFragment.ConfirmListener {
                    override fun onConfirm() {
                        deleteFingerprintFromLock(data)
                    }

                    override fun onCancel() {}
                })
                val transaction = childFragmentManager.beginTransaction()
                transaction.add(dialog, null)
                transaction.commit()
            }
        })
        requireView().findViewById<ImageView>(R.id.fingerprint_list_fragment_add_image).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.fingerprint_list_fragment_back_btn).setOnClickListener(this)
        // One request object is built per setListeners call and reused by every loadItems; until
        // it exists, loadItems' safe call sends nothing.
        val request = ApiRequest<FingerprintListResponse>()
        request.setListener(object : ResponseCallback<FingerprintListResponse> {
            override fun onError(error: SdkException) {
                // The request is removed from the tracked disposables before the alive check, so
                // this happens even when the screen is gone.
                removeDisposable(listRequest)
                if (isActivityAlive()) {
                    val message = error.message
                    // A null or empty error message falls back to the generic connection text. The
                    // flipper goes to child 0, so any list shown before is hidden behind the
                    // status text.
                    val text = if (message.isNullOrEmpty())
                        requireBaseActivity().resources.getString(R.string.error_conn_generic)
                    else
                        message
                    requireView().findViewById<ViewFlipper>(R.id.fingerprint_list_fragment_flipper)
                            .displayedChild = 0
                    requireView().findViewById<TextViewBold>(R.id.fingerprint_list_fragment_api_status).visibility =
                            View.VISIBLE
                    requireView().findViewById<TextViewBold>(R.id.fingerprint_list_fragment_api_status)
                            .text = text
                    requireView().findViewById<ProgressBar>(R.id.fingerprint_list_fragment_loading_progress)
                            .visibility = View.GONE
                }
            }

            override fun onSuccess(response: FingerprintListResponse) {
                removeDisposable(listRequest)
                if (isActivityAlive()) {
                    // A null list leaves allItems as it was, but updateView still runs and redraws
                    // from the old items.
                    val items = response.getList()
                    if (items != null) {
                        replaceAllItems(items)
                    }
                    updateView()
                }
            }
        })
        listRequest = request
    }

    override fun getLayoutId() = R.layout.fragment_fingerprint_list

    /**
     * Replaces allItems in place. validItems is only rebuilt later, by
     * updateView.
     */
    private fun replaceAllItems(list: List<FingerprintListResponse.FingerprintItem>) {
        // The list is cleared and refilled rather than replaced, so this object reference stays
        // the one saved and filtered elsewhere.
        allItems!!.clear()
        for (item in list) {
            allItems!!.add(item)
        }
    }

    private fun deleteFingerprintFromLock(item: FingerprintListResponse.FingerprintItem) {
        // The key is looked up again from the stored token and the lock address. If none is found,
        // the run block is skipped and the delete silently does nothing.
        key = KeyRepository.findKeyByTokenAndLockMac(
                PrefsUtils.getStringPref(context, "token"),
                address
        )
        key?.run {
            val btOpenTime = updateDate
            val currentTimeMillis = AppUtils.currentTimeMillis()
            // Seconds since the key's updateDate. For example, an update 4 s ago gives 4, so the
            // delete goes ahead, while one 10 s or more ago shows the bluetooth alert and stops.
            val seconds = TimeUnit.MILLISECONDS.toSeconds(currentTimeMillis - btOpenTime)
            val lockApi = App.getLockApi()!!
            lockApi.isBLEEnabled(requireBaseActivity())
            if (seconds >= 10) {
                AppUtils.showAlert(requireBaseActivity(), getString(R.string.bluetooth_failed))
            } else {
                val context: Context = this@FingerprintListFragment.context!!
                // The offline check comes before showProgress, so returning here leaves no spinner
                // to dismiss.
                if (!AppUtils.isNetworkAvailable(context)) {
                    AppUtils.showAlert(
                            requireBaseActivity(),
                            getString(R.string.error_connection_offline)
                    )
                    return
                }
                AppUtils.showProgress(this@FingerprintListFragment.context!!)
                val lockController = LockController()
                val appContext: Context = App.getAppContext()!!
                // The fingerprint number must be non-null; the !! throws before the lock is
                // contacted otherwise.
                val fingerprintNumber = item.getFingerprintNumber()!!.toLong()
                // Inside key?.run, this is the Key receiver, not the fragment, so the Key is what
                // goes to deleteFingerprint.
                lockController.deleteFingerprint(appContext, this, fingerprintNumber, DeleteFingerprintCallback(this@FingerprintListFragment, item))
            }
        }
    }

    /**
     * Each result is posted with runOnUiThread so the dialogs and views are touched on the main
     * thread. The server is called only after the lock reports success.
     */
    inner class DeleteFingerprintCallback(private val fragment: FingerprintListFragment, private val item: FingerprintListResponse.FingerprintItem) : LockCallback<DeviceWrapper> {
        override fun onError(error: Error) {
            // The server record is kept when the lock reports an error.
            fragment.requireBaseActivity().runOnUiThread {
                AppUtils.dismissProgress()
                AppUtils.showAlert(fragment.requireBaseActivity(), fragment.getString(R.string.bluetooth_failed))
            }
        }

        /**
         * The lockAddress argument is not used; the user sees the same bluetooth alert as in
         * onError.
         */
        override fun onFailure(lockAddress: String) {
            val activity = fragment.requireBaseActivity()
            activity.runOnUiThread {
                AppUtils.dismissProgress()
                AppUtils.showAlert(activity, fragment.getString(R.string.bluetooth_failed))
            }
        }

        override fun onSuccess(response: DeviceWrapper) {
            // The progress dialog stays up here; deleteOnServer's callbacks dismiss it once the
            // server answers.
            fragment.requireBaseActivity().runOnUiThread { fragment.deleteOnServer(item) }
        }
    }

    override fun onViewCreated(view: View) {
        val linearLayoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.fingerprint_list_fragment_recycle_view).layoutManager = linearLayoutManager
        // The adapter keeps a reference to validItems, so filterValidItems must clear and refill
        // that same list, never assign a new one.
        adapter = FingerprintListAdapter(requireBaseActivity(), validItems!!)
        view.findViewById<RecyclerView>(R.id.fingerprint_list_fragment_recycle_view).adapter = adapter
    }

    override fun onClick(v: View?) {
        // The clicked view is matched by comparing it to the views found by id. The add path
        // builds the same fingerprint summary as onEditClick, skipping entries without fpId, and
        // needs address and MainActivity.instance to be non-null.
        if (v == requireView().findViewById<ImageView>(R.id.fingerprint_list_fragment_add_image)) {
            val list = ArrayList<NoopListener>()
            allItems?.forEach {item ->
                val fingerprintNumber = item.getFingerprintNumber()
                val label = item.getLabel()
                val fpId = item.getFpId()
                val lockId = item.getLockId()
                val expired = isExpired(item)
                if (fpId != null) {
                    val loadEKey = NoopListener()
                    loadEKey.onError(fpId)
                    loadEKey.onMessage(fingerprintNumber)
                    loadEKey.onFlag(expired)
                    loadEKey.onCode(lockId)
                    loadEKey.onWarning(label)
                    list.add(loadEKey)
                }
            }

            val activity = MainActivity.instance
            val addFragment = FingerprintAddFragment()
            addFragment.setAddressAndData(address!!, list)
            activity!!.showPage(addFragment)
        } else if (v == requireView().findViewById<ImageView>(R.id.fingerprint_list_fragment_back_btn)) {
            // The back button goes through the activity's back handling instead of popping this
            // fragment directly.
            requireBaseActivity().onBackPressed()
        }
    }

    override fun refreshViews() {
        // The add button shows only for an admin key; with no key, its visibility is left as the
        // layout set it.
        key?.run {
            val addImage = requireView().findViewById<ImageView>(R.id.fingerprint_list_fragment_add_image)
            if (this.getAdminFlag()) {
                addImage.setVisibility(View.VISIBLE)
            } else {
                addImage.setVisibility(View.GONE)
            }
        }
        // The first refreshViews fetches from the server. Later calls only redraw from the items
        // already held.
        if (needsReload == false) {
            needsReload = true
            loadItems()
        } else {
            updateView()
        }
    }

    fun setAddress(address: String) {
        this.address = address
    }

    override fun initData(bundle: Bundle?) {
        // Restored items are added with addAll onto the list made in onCreate, so they add to
        // anything already there.
        bundle?.run {
            // Both branches reset needsReload, so after any restore the next refreshViews fetches from
            // the server again. Restored items stay visible only if that fetch fails.
            needsReload = false
            val serializable = getSerializable(stateDataKey)
            val string = getString(stateAddressKey)
            if (!string.isNullOrEmpty()) {
                // An empty saved address is ignored, which keeps one given earlier through
                // setAddress.
                setAddress(string)
            }
            serializable?.let {saved ->
                (saved as? FingerprintListResponse)?.run {
                    val items = getList()
                    if (items != null) {
                        this@FingerprintListFragment.allItems!!.addAll(items)
                    }
                }
            }
        } ?: run {
            needsReload = false
        }
        // The key is looked up after the address restore so a restored address is used. With no
        // bundle, address must have been set through setAddress beforehand, or the lookup gets
        // null.
        key = KeyRepository.findKeyByTokenAndLockMac(PrefsUtils.getStringPref(context, "token"),
                address)
    }

    private fun loadItems() {
        // The outcome is one of three status screens on flipper child 0: please-wait with the
        // spinner while fetching, offline, or no key. The last two hide the spinner.
        if (key != null) {
            if (AppUtils.isNetworkAvailable(requireBaseActivity())) {
                requireView().findViewById<ViewFlipper>(R.id.fingerprint_list_fragment_flipper)
                        .displayedChild = 0
                requireView().findViewById<TextViewBold>(R.id.fingerprint_list_fragment_api_status)
                        .text = context!!.resources.getString(R.string.please_wait)
                requireView().findViewById<TextViewBold>(R.id.fingerprint_list_fragment_api_status).visibility =
                        View.VISIBLE
                requireView().findViewById<ProgressBar>(R.id.fingerprint_list_fragment_loading_progress)
                        .visibility = View.VISIBLE
                // The request is tracked before the call goes out; the onSuccess and onError
                // listeners in setListeners remove it again.
                addDisposable(listRequest)
                listRequest?.listFingerprints(key!!.getLockId().toString(), 1, 40)
            } else {
                requireView().findViewById<ViewFlipper>(R.id.fingerprint_list_fragment_flipper)
                        .displayedChild = 0
                requireView().findViewById<TextViewBold>(R.id.fingerprint_list_fragment_api_status).visibility =
                        View.VISIBLE
                requireView().findViewById<TextViewBold>(R.id.fingerprint_list_fragment_api_status)
                        .text = context!!.resources.getString(R.string.error_connection_offline)
                requireView().findViewById<ProgressBar>(R.id.fingerprint_list_fragment_loading_progress)
                        .visibility = View.GONE
            }
        } else {
            requireView().findViewById<ViewFlipper>(R.id.fingerprint_list_fragment_flipper)
                    .displayedChild = 0
            requireView().findViewById<TextViewBold>(R.id.fingerprint_list_fragment_api_status)
                    .text = getString(R.string.keyNull)
            requireView().findViewById<TextViewBold>(R.id.fingerprint_list_fragment_api_status).visibility = View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.fingerprint_list_fragment_loading_progress).visibility = View.GONE
        }
    }

    private fun filterValidItems() {
        // Expired items are dropped by isExpired, and the list is rebuilt in place for the
        // adapter.
        validItems!!.clear()
        allItems!!.forEach { item ->
            if (!isExpired(item)) {
                validItems!!.add(item)
            }
        }
    }

    private fun updateView() {
        filterValidItems()
        // When no valid item remains, the empty-data text shows on child 0 with the spinner
        // hidden. Otherwise child 1 shows the list and the adapter is told to redraw.
        if (validItems?.isEmpty()!!) {
            requireView().findViewById<ViewFlipper>(R.id.fingerprint_list_fragment_flipper)
                    .displayedChild = 0
            requireView().findViewById<TextViewBold>(R.id.fingerprint_list_fragment_api_status).visibility =
                    View.VISIBLE
            requireView().findViewById<TextViewBold>(R.id.fingerprint_list_fragment_api_status)
                    .text = getString(R.string.dataEmpty)
            requireView().findViewById<ProgressBar>(R.id.fingerprint_list_fragment_loading_progress)
                    .visibility = View.GONE
        } else {
            requireView().findViewById<ViewFlipper>(R.id.fingerprint_list_fragment_flipper)
                    .displayedChild = 1
            adapter!!.notifyDataSetChanged()
        }
    }

    // An end date of 0 or 1 means the fingerprint never expires.
    private fun isExpired(item: FingerprintListResponse.FingerprintItem): Boolean {
        // A null end date counts as 0. Other values are compared with AppUtils.currentTimeMillis,
        // so an end date one second before now makes the item expired.
        val endDate: Long = item.getEndDate() ?: 0
        if (endDate > 1) {
            if (endDate < AppUtils.currentTimeMillis()) {
                return true
            }
        }
        return false
    }

    private fun deleteOnServer(item: FingerprintListResponse.FingerprintItem) {
        val request = ApiRequest<SimpleResponse>()
        request.setListener(object : ResponseCallback<SimpleResponse> {
            override fun onSuccess(response: SimpleResponse) {
                // On success, the reload_server preference is set to true and the progress is
                // dismissed. Then the first entry whose fingerprint number matches is removed from
                // allItems.
                removeDisposable(deleteRequest)
                if (isActivityAlive()) {
                    PrefsUtils.putBooleanPref(context, "reload_server", true)
                    AppUtils.dismissProgress()
                    var del: Int = -1
                    allItems!!.forEachIndexed { index, entry ->
                        if (del < 0 && entry.getFingerprintNumber() == item.getFingerprintNumber()) {
                            del = index
                        }
                    }

                    // If no entry matches, nothing is removed and the view is not redrawn.
                    if (del >= 0) {
                        allItems!!.removeAt(del)
                        updateView();
                    }
                }
            }

            override fun onError(error: SdkException) {
                removeDisposable(deleteRequest)
                if (isActivityAlive()) {
                    AppUtils.dismissProgress()
                    // The progress is dismissed on every error, but an alert shows only when the
                    // error carries a message.
                    if (error.message != null) {
                        AppUtils.showAlert(requireBaseActivity(), error.message!!)
                    }
                }
            }
        })
        deleteRequest = request
        // The request is tracked before it is sent, and both callbacks above remove it.
        addDisposable(request)
        // The lock id and fpId go as strings, with the current time in milliseconds as the last
        // argument.
        deleteRequest!!.deleteFingerprint2(item.getLockId().toString(), item.getFpId().toString(), "1", AppUtils.currentTimeMillis().toString())
    }

    companion object {
        /**
         * screenName is a mutable companion value shared by every instance, and getScreenName
         * returns it.
         */
        var screenName = "ListFingerprintFragments"
    }

    override fun getScreenName() = screenName
}
