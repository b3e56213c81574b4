/*
 * Shows one lock's operation history as a paged list with a "last synced" label. The refresh
 * button first uploads any records stored in prefs under "lock_records", and then loadRecords
 * reads the operation log from the lock, or resumes the session when a reconnect is running. After
 * that, uploadLockRecords sends the stored log and reloadFirstPage fetches page 1 from the server,
 * while scrolling to the end calls loadNextPage. The two request listeners built in setListeners
 * convert server records through appendRecords and move page and lastPage forward. They share
 * records (handed to the adapter), page, lastPage and pendingMessage, and they dereference adapter
 * and snackbar with !!, so onViewCreated must assign those before setListeners or any callback
 * runs.
 */
package app.fingerprint

import android.bluetooth.BluetoothAdapter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.sybera.app.App
import co.sybera.app.R
import co.sybera.app.database.core.entity.Key
import co.sybera.app.view.TextViewBold
import co.sybera.app.view.TextViewRegular
import com.google.android.material.snackbar.Snackbar
import com.ttlock.bl.sdk.entity.Error
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import app.lock.ViewIds
import app.ui.fragment.BaseFragment2
import app.lock.data.KeyRepository
import app.lock.model.ItemList
import app.lock.model.RecordEntry
import app.api.BaseResponse
import app.api.LockRecordResponse
import app.ble.DeviceWrapper
import app.error.SdkException
import app.api.request.ApiRequest
import app.api.request.LockController
import app.network.callback.ResponseCallback
import app.network.LockCallback
import app.adapter.HistoryAdapter
import app.util.AppUtils
import app.util.PrefsUtils

class HistoryListFragment : BaseFragment2(), View.OnClickListener {
    /**
     * First-page request: its success handler clears records before appending, so the result
     * replaces the list.
     */
    private var recordsRequest: ApiRequest<LockRecordResponse>? = null
    /**
     * Next-page request: its success handler appends to records without clearing.
     */
    private var nextPageRequest: ApiRequest<LockRecordResponse>? = null
    /**
     * Lock address used with the stored token to look up key; it comes from setAddress or from the
     * saved bundle.
     */
    private var address: String? = null
    /**
     * Looked up in initData and again in each loadRecords call; only loadRecords handles null,
     * while paging, uploading and appendRecords dereference it with !!.
     */
    private var key: Key? = null
    /**
     * Backing list for the adapter; setData may assign it before onCreate, which then keeps it.
     */
    private var records: ArrayList<RecordEntry>? = null
    private var adapter: HistoryAdapter? = null
    /**
     * Next page number to request. A success raises it only while pages remain: with page 1 and
     * pages 3 it becomes 2; with page 3 and pages 3, nextPage 4 exceeds 3, so lastPage turns true
     * and page stays 3.
     */
    var page = 0
    /**
     * True when no further page exists, and also set true by loadNextPage while a request is in
     * flight so end-of-list events do not start a second request.
     */
    private var lastPage = false
    private var snackbar: Snackbar? = null
    /**
     * Readable from outside but assigned only by syncLockRecords and uploadLockRecords, each of
     * which builds a new request.
     */
    var uploadRequest: ApiRequest<BaseResponse>? = null
        private set

    /**
     * Locale.US keeps month abbreviations in English whatever the device language.
     */
    private val dateFormat = SimpleDateFormat("MMM, dd yyyy HH:mm", Locale.US)
    /**
     * Alert text held back until refreshSyncLabel shows it and resets it to empty; an empty value
     * means nothing is waiting.
     */
    private var pendingMessage = ""

    override fun getLayoutId(): Int = R.layout.fragment_history_log_layout
    override fun getScreenName(): String = TAG

    /**
     * Reports false on devices with no Bluetooth adapter instead of failing.
     */
    private val isBluetoothEnabled: Boolean
        get() {
            val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return false
            return mBluetoothAdapter.isEnabled
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only creates an empty list when setData has not already supplied one before creation.
        if (records == null) {
            records = ArrayList()
        }
    }

    override fun onDestroy() {
        App.sessionController.release()
        super.onDestroy()
    }

    /**
     * Restores the address, page and records from saved state, then resolves key for that address
     * with the current token.
     */
    override fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            val list = savedInstanceState.getSerializable(recordsBundleKey)
            val page = savedInstanceState.getInt(pageBundleKey)
            val address = savedInstanceState.getString(addressBundleKey)

            // A missing or empty saved address leaves any address given through setAddress in
            // place.
            if (address != null && !address.isEmpty()) {
                this.address = address
            }

            // getInt returns 0 when the key is absent, so the page is reset to 0 in that case.
            this.page = page

            // Restored items are added to the existing list rather than replacing it; the cast to
            // List<RecordEntry> is unchecked.
            if (list != null && list is ItemList<*>) {
                val result = list.items

                if (result != null) {
                    records!!.addAll(result as List<RecordEntry>)
                }
            }
        }

        val token = PrefsUtils.getStringPref(context, "token")

        key = KeyRepository.findKeyByTokenAndLockMac(token, address)
    }

    override fun setListeners() {
        adapter!!.setListener(object : HistoryAdapter.HistoryListener {
            override fun onReachEnd() {
                // When offline, reaching the end silently does nothing, and the next scroll to the
                // end tries again.
                if (AppUtils.isNetworkAvailable(requireContext())) {
                    loadNextPage()
                }
            }

            override fun onItemSelected(position: Int, data: RecordEntry) {
                //Do nothing;
            }
        })

        requireView().findViewById<View>(ViewIds.history_list_fragment_back_btn).setOnClickListener(this)
        requireView().findViewById<View>(ViewIds.history_list_fragment_refresh_btn).setOnClickListener(this)

        recordsRequest = ApiRequest<LockRecordResponse>()
        recordsRequest!!.setListener(object : ResponseCallback<LockRecordResponse> {
            override fun onError(exception: SdkException) {
                // Unregisters the request before the liveness check, so cleanup happens even if
                // the screen is gone.
                removeDisposable(recordsRequest)

                AppUtils.logMessage(android.util.Log.ERROR, "RECORD FAILURE TO RELOAD")

                if (isActivityAlive()) {
                    if (snackbar!!.isShown()) {
                        snackbar!!.dismiss()
                    }

                    // On failure, records keep their previous contents; only the label and view
                    // state are refreshed.
                    refreshSyncLabel()
                }
            }

            override fun onSuccess(response: LockRecordResponse) {
                removeDisposable(recordsRequest)

                AppUtils.logMessage(android.util.Log.ERROR, "RECORD IS REFRESHED")

                if (isActivityAlive()) {
                    if (snackbar!!.isShown()) {
                        snackbar!!.dismiss()
                    }

                    var list = response.list

                    // A null list is treated as empty, so a successful response with no list still
                    // clears the records.
                    if (list == null) {
                        list = ArrayList()
                    }

                    records!!.clear()
                    appendRecords(list)

                    refreshSyncLabel()

                    val nextPage = page + 1
                    // A missing page count counts as one page, so lastPage becomes true after the
                    // first page.
                    val totalPage = if (response.pages != null) response.pages!! else 1

                    if (nextPage > totalPage) {
                        lastPage = true
                    } else {
                        lastPage = false
                        page = nextPage
                    }

                    if (!pendingMessage.isEmpty()) {
                        AppUtils.showAlert(requireBaseActivity(), pendingMessage)

                        pendingMessage = ""
                    }
                }
            }
        })

        nextPageRequest = ApiRequest<LockRecordResponse>()
        nextPageRequest!!.setListener(object : ResponseCallback<LockRecordResponse> {
            override fun onError(exception: SdkException) {
                removeDisposable(nextPageRequest)

                // Clears the in-flight flag set by loadNextPage without changing page, so the next
                // end-of-list event retries the same page.
                lastPage = false

                if (isActivityAlive()) {
                    if (snackbar!!.isShown()) {
                        snackbar!!.dismiss()
                    }

                    updateRecordView()
                }
            }

            override fun onSuccess(response: LockRecordResponse) {
                removeDisposable(nextPageRequest)

                if (isActivityAlive()) {
                    if (snackbar!!.isShown()) {
                        snackbar!!.dismiss()
                    }

                    var list = response.list

                    if (list == null) {
                        list = ArrayList()
                    }

                    appendRecords(list)

                    updateRecordView()

                    val nextPage = page + 1
                    val totalPage = if (response.pages != null) response.pages!! else 1

                    if (nextPage > totalPage) {
                        lastPage = true
                    } else {
                        lastPage = false
                        page = nextPage
                    }
                }
            }
        })
    }

    /**
     * Loading starts automatically only while the session controller reports a reconnect;
     * otherwise the user must press refresh.
     */
    override fun refreshViews() {
        refreshSyncLabel()

        if (App.sessionController.isReconnecting) {
            showLoadingView()

            loadRecords()
        }
    }

    /**
     * Builds the list over records and prepares an indefinite "please wait..." snackbar that the
     * page requests show and their callbacks, or onStop, dismiss.
     */
    override fun onViewCreated(view: View) {
        val layoutManager = LinearLayoutManager(context)
        val recycleView = view.findViewById<View>(ViewIds.history_list_fragment_recycle_view) as RecyclerView

        recycleView.setLayoutManager(layoutManager)
        adapter = HistoryAdapter(requireBaseActivity(), records!!)
        val recyclerView = view.findViewById<View>(ViewIds.history_list_fragment_recycle_view) as RecyclerView

        recyclerView.setAdapter(adapter)

        snackbar = Snackbar.make(view.findViewById<CoordinatorLayout>(ViewIds.history_list_data_layout), resources.getString(R.string.please_wait) + "...", Snackbar.LENGTH_INDEFINITE)
    }

    /**
     * Compares the clicked view against freshly looked-up views instead of switching on ids.
     */
    override fun onClick(v: View) {
        if (v == requireView().findViewById<View>(ViewIds.history_list_fragment_back_btn)) {
            requireBaseActivity().onBackPressed()
        } else if (v == requireView().findViewById<View>(ViewIds.history_list_fragment_refresh_btn)) {
            // While a reconnect is running, a refresh press is only logged and starts nothing.
            if (!App.sessionController.isReconnecting) {
                if (AppUtils.isNetworkAvailable(requireBaseActivity())) {
                    syncLockRecords()
                } else {
                    AppUtils.showAlert(requireBaseActivity(), resources.getString(R.string.error_connection_offline))
                }
            } else {
                AppUtils.logMessage(android.util.Log.ERROR, "RELOAD RECORD RESUME")
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The records are wrapped in ItemList so they can be stored with putSerializable, and
        // initData reads them back the same way.
        val list = ItemList<RecordEntry?>()

        list.items = records

        outState.putSerializable(recordsBundleKey, list)
        outState.putString(addressBundleKey, address)
        outState.putInt(pageBundleKey, page)

        super.onSaveInstanceState(outState)
    }

    /**
     * Dismisses the wait snackbar so it does not stay on screen after the fragment stops; the
     * liveness check guards the !! access.
     */
    override fun onStop() {
        super.onStop()

        if (isActivityAlive()) {
            if (snackbar!!.isShown()) {
                snackbar!!.dismiss()
            }
        }
    }

    /**
     * Needs to be called before initData so that the key lookup there uses this address.
     */
    fun setAddress(address: String) {
        this.address = address
    }

    /**
     * Replaces the list reference together with the paging state; calling it before onCreate keeps
     * that method from creating a new list.
     */
    fun setData(data: ArrayList<RecordEntry>, page: Int, lastPage: Boolean) {
        this.records = data
        this.page = page
        this.lastPage = lastPage
    }

    /**
     * Flipper child 1 holds the list. The label reads start_syncing until refreshSyncLabel
     * overwrites it.
     */
    private fun showLoadingView() {
        val flipper = requireView().findViewById<View>(ViewIds.history_list_fragment_flipper) as ViewFlipper

        flipper.displayedChild = 1

        (requireView().findViewById<View>(ViewIds.history_list_data_last_synced) as TextView).text = requireContext().resources.getString(R.string.start_syncing)
    }

    /**
     * Three paths: no key shows the keyNull status; otherwise a normal read goes through
     * LockController when Bluetooth is on or a hub is owned, and a reconnect resumes through the
     * session controller.
     */
    private fun loadRecords() {
        val token = PrefsUtils.getStringPref(context, "token")

        key = KeyRepository.findKeyByTokenAndLockMac(token, address)

        if (key != null) {
            showLoadingView()

            val reconnecting = App.sessionController.isReconnecting
            val ownHub = PrefsUtils.getBooleanPref(context, "own_hub")

            if (!reconnecting) {
                // An owned hub lets the read go ahead even with Bluetooth off; with neither, an
                // alert is shown and no read starts.
                if (isBluetoothEnabled || ownHub) {
                    AppUtils.logMessage(android.util.Log.ERROR, "RELOAD RECORD BEGIN")

                    val controller = LockController()
                    // Callbacks may arrive off the main thread, so UI work in onError and
                    // onSuccess is posted with runOnUiThread.
                    controller.getOperateLog(requireBaseActivity(), key!!, object : LockCallback<DeviceWrapper> {
                        override fun onError(error: Error) {
                            AppUtils.logMessage(android.util.Log.ERROR, "RELOAD RECORD FAILED")

                            if (isActivityAlive()) {
                                requireBaseActivity().runOnUiThread {
                                    val message = requireContext().resources.getString(R.string.reupload_record_problem)

                                    // The message is stored rather than shown directly;
                                    // refreshSyncLabel on the next line shows it and clears it.
                                    pendingMessage = message

                                    refreshSyncLabel()
                                }
                            }
                        }

                        override fun onFailure(address: String) {
                            AppUtils.logMessage(android.util.Log.ERROR, "RELOAD RECORD DISCONNECTED")

                            // Without a hub, the failure only alerts. With a hub, it also asks the
                            // server to send the hub a "syncHistory" command for this lock, and
                            // that request's result is only logged.
                            if (!ownHub) {
                                AppUtils.showAlert(requireBaseActivity(), requireBaseActivity().resources.getString(R.string.bluetooth_failed))

                                refreshSyncLabel()
                            } else {
                                AppUtils.showAlert(requireBaseActivity(), requireBaseActivity().resources.getString(R.string.bluetooth_failed_hub))

                                refreshSyncLabel()

                                val request = ApiRequest<BaseResponse>()

                                request.setListener(object : ResponseCallback<BaseResponse> {
                                    override fun onError(exception: SdkException) {
                                        AppUtils.logMessage(android.util.Log.INFO, exception.message!!)
                                    }

                                    override fun onSuccess(response: BaseResponse) {
                                        AppUtils.logMessage(android.util.Log.INFO, "Sent syncHistory command successfully")
                                    }
                                })

                                request.sendHubCommand("syncHistory", key!!.lockId.toString(), "")
                            }
                        }

                        // The upload is posted to the UI thread while the label refresh runs
                        // straight away, so the label shows the old records until the upload's
                        // follow-up reload finishes.
                        override fun onSuccess(response: DeviceWrapper) {
                            if (isActivityAlive()) {
                                AppUtils.logMessage(android.util.Log.ERROR, "RELOAD RECORD SUCCESS")

                                requireBaseActivity().runOnUiThread {
                                    uploadLockRecords()
                                }

                                refreshSyncLabel()
                            }
                        }
                    })
                } else {
                    AppUtils.showAlert(requireBaseActivity(), requireBaseActivity().resources.getString(R.string.bluetooth_failed))

                    refreshSyncLabel()
                }
            } else {
                AppUtils.logMessage(android.util.Log.ERROR, "RELOAD RECORD RESUME")

                // A successful resume uploads the stored records the same way the normal read path
                // does.
                App.sessionController.resumeLock(object : LockCallback<DeviceWrapper> {
                    override fun onFailure(address: String) {
                        AppUtils.logMessage(android.util.Log.ERROR, "RELOAD RECORD DISCONECTED")

                        if (isActivityAlive()) {
                            requireBaseActivity().runOnUiThread {
                                val message = requireContext().resources.getString(R.string.reupload_bluetooth_problem)

                                pendingMessage = message

                                refreshSyncLabel()
                            }
                        }
                    }

                    override fun onError(error: Error) {
                        AppUtils.logMessage(android.util.Log.ERROR, "RELOAD RECORD FAILED")

                        if (isActivityAlive()) {
                            requireBaseActivity().runOnUiThread {
                                refreshSyncLabel()
                            }
                        }
                    }

                    override fun onSuccess(response: DeviceWrapper) {
                        if (isActivityAlive()) {
                            AppUtils.logMessage(android.util.Log.ERROR, "RELOAD RECORD SUCCESS")

                            requireBaseActivity().runOnUiThread {
                                uploadLockRecords()
                            }
                        }
                    }
                })
            }
        } else {
            // With no key for this token and address, flipper child 0 shows the keyNull status and
            // hides the progress bar.
            val flipper = requireView().findViewById<View>(ViewIds.history_list_fragment_flipper) as ViewFlipper

            flipper.displayedChild = 0

            (requireView().findViewById<View>(ViewIds.history_list_fragment_api_status) as TextViewBold).text = resources.getString(R.string.keyNull)
            (requireView().findViewById<View>(ViewIds.history_list_fragment_api_status) as TextViewBold).visibility = View.VISIBLE
            (requireView().findViewById<View>(ViewIds.history_list_fragment_loading_progress) as ProgressBar).visibility = View.GONE
        }
    }

    /**
     * Converts server records to list entries. A record is enabled unless success is exactly 0:
     * null gives true and 0 gives false. Records with both fullName and password empty are
     * skipped, and key must be non-null.
     */
    private fun appendRecords(list: List<LockRecordResponse.LockRecord>) {
        for (record in list) {
            val entry = RecordEntry()

            entry.name = record.fullName

            if (record.success == null || record.success != 0) {
                entry.enabled = true
            } else {
                entry.enabled = false
            }

            val fullName = record.fullName
            val password = record.password

            if (fullName.isNullOrEmpty() && password.isNullOrEmpty()) {
                continue
            }

            entry.description = record.password
            entry.timestamp = record.lockDate
            entry.onChange(record.lockId.toString())
            entry.note = key!!.lockType
            // The title comes from the record's avatar when there is no password; otherwise it
            // comes from the key's extraInfo.
            if (password.isNullOrEmpty()) {
                entry.title = record.avatar
            } else {
                entry.title = key!!.extraInfo
            }
            entry.code = record.recordType.toString()

            records!!.add(entry)
        }
    }

    /**
     * Labels the list with the timestamp of the first entry, or with the current time when that
     * timestamp is null; for example, a first timestamp in March shows as "Mar, 05 2024 14:30"
     * inside the last_synced string. It then updates the list view and shows any pending message.
     */
    private fun refreshSyncLabel() {
        if (records!!.isEmpty()) {
            (requireView().findViewById<View>(ViewIds.history_list_data_last_synced) as TextViewRegular).text = ""
        } else {
            val entry = records!!.get(0)
            val timestamp = entry.timestamp ?: System.currentTimeMillis()
            val date = Date()

            date.time = timestamp

            (requireView().findViewById<View>(ViewIds.history_list_data_last_synced) as TextViewRegular).text = requireContext().resources.getString(R.string.last_synced, dateFormat.format(date))
        }

        updateRecordView()

        // display any pending message
        if (!pendingMessage.isEmpty()) {

            AppUtils.showAlert(requireBaseActivity(), pendingMessage)

            pendingMessage = ""
        }
    }

    /**
     * An empty list switches to flipper child 0 with the history_empty text; otherwise it switches
     * to child 1 and tells the adapter to redraw everything.
     */
    private fun updateRecordView() {
        if (records!!.isEmpty()) {
            val flipper = requireView().findViewById<View>(ViewIds.history_list_fragment_flipper) as ViewFlipper

            flipper.displayedChild = 0

            (requireView().findViewById<View>(ViewIds.history_list_fragment_api_status) as TextViewBold).visibility = View.VISIBLE
            (requireView().findViewById<View>(ViewIds.history_list_fragment_api_status) as TextViewBold).text = resources.getString(R.string.history_empty)
            (requireView().findViewById<View>(ViewIds.history_list_fragment_loading_progress) as ProgressBar).visibility = View.GONE
        } else {
            val flipper = requireView().findViewById<View>(ViewIds.history_list_fragment_flipper) as ViewFlipper

            flipper.displayedChild = 1

            adapter!!.notifyDataSetChanged()
        }
    }

    private fun loadNextPage() {
        if (!lastPage) {
            // blocks further page loads until this request completes
            lastPage = true

            if (!snackbar!!.isShown()) {
                snackbar!!.show()
            }

            // Registers the request with the base class; both callbacks of nextPageRequest remove
            // it again.
            addDisposable(nextPageRequest)

            nextPageRequest?.getRecordLogList2(key!!.lockId.toString(), page, PAGE_SIZE)
        }
    }

    /**
     * Resets to page 1 so the success handler replaces records and sets page to 2 when more pages
     * exist.
     */
    private fun reloadFirstPage() {
        showLoadingView()

        page = 1

        if (!snackbar!!.isShown()) {
            snackbar!!.show()
        }

        addDisposable(recordsRequest)

        AppUtils.logMessage(android.util.Log.ERROR, "SHOULD RELOAD DATA")

        recordsRequest?.getRecordLogList2(key!!.lockId.toString(), page, PAGE_SIZE)
    }

    /**
     * Stored records are uploaded under the key's lockId before the lock is read again. With
     * nothing stored, the read starts at once.
     */
    private fun syncLockRecords() {
        val data = PrefsUtils.getStringPref(requireBaseActivity(),"lock_records")

        if (data.isNullOrEmpty()) {
            loadRecords()
        } else {
            showLoadingView()

            uploadRequest = ApiRequest<BaseResponse>()
            uploadRequest!!.setListener(object: ResponseCallback<BaseResponse> {
                override fun onError(exception: SdkException) {
                    removeDisposable(uploadRequest)

                    if (isActivityAlive()) {
                        updateRecordView()

                        AppUtils.showAlert(requireBaseActivity(), requireContext().resources.getString(R.string.reupload_record_problem))
                    }
                }

                override fun onSuccess(response: BaseResponse) {
                    removeDisposable(uploadRequest)

                    // clear the locally stored records and repopulate
                    PrefsUtils.putStringPref(requireBaseActivity(),"lock_records", "")

                    if (isActivityAlive()) {
                        loadRecords()
                    }
                }
            })

            addDisposable(uploadRequest)

            uploadRequest?.uploadRecordLogList2(key!!.lockId.toString(), data)
        }
    }

    /**
     * Sends records stored in prefs under the lock id kept in "curent_upload_lock_id". Success
     * clears the store and reloads page 1; failure keeps the data, sets pendingMessage and
     * refreshes the label.
     */
    private fun uploadLockRecords() {
        uploadRequest = ApiRequest<BaseResponse>()
        uploadRequest!!.setListener(object: ResponseCallback<BaseResponse> {
            override fun onError(exception: SdkException) {
                if (isActivityAlive()) {

                    val message = resources.getString(R.string.reupload_record_problem)

                    pendingMessage = message

                    refreshSyncLabel()
                }
            }

            override fun onSuccess(response: BaseResponse) {
                // clear the locally stored records

                PrefsUtils.putStringPref(App.sessionController.appContext,"lock_records", "")

                if (isActivityAlive()) {
                    AppUtils.logMessage(Log.ERROR, "UPLOAD OPERATE LOG")

                    reloadFirstPage()
                }
            }
        })

        // The listener is set before the data is read; the request is only sent when data is
        // present.
        val data = PrefsUtils.getStringPref(requireBaseActivity(),"lock_records")

        if (data.isNullOrEmpty()) {
            // Writes empty text back so that a null value and empty text are stored the same way.
            PrefsUtils.putStringPref(App.sessionController.appContext,"lock_records", "")

            AppUtils.logMessage(Log.ERROR, "UPLOAD OPERATE EMPTY")

            refreshSyncLabel()
        } else {
            // A stored "[]" is treated as having no records, so nothing is sent and the store is
            // cleared.
            if (data == "[]") {
                PrefsUtils.putStringPref(App.sessionController.appContext,"lock_records", "")

                AppUtils.logMessage(Log.ERROR, "UPLOAD OPERATE EMPTY")

                refreshSyncLabel()
            } else {
                AppUtils.logMessage(Log.ERROR, "UPLOAD OPERATE API CALLED")

                uploadRequest?.uploadRecordLogList2(PrefsUtils.getIntPref(App.sessionController.appContext,"curent_upload_lock_id").toString(), data)
            }
        }
    }

    companion object {
        /**
         * Also returned as the screen name from getScreenName.
         */
        var TAG: String = "RecordListFragments"

        private const val recordsBundleKey = "RECORD_LIST_CODE_DATA"
        private const val addressBundleKey = "RECORD_LIST_CURRENT_KEY"
        private const val pageBundleKey = "RECORD_LIST_CURRENT_PAGE"
        /**
         * Number of records asked for in every page request.
         */
        private const val PAGE_SIZE = 20
    }
}
