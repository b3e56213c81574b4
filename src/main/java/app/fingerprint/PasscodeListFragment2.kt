package app.fingerprint

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ViewFlipper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.lock.ViewIds
import app.api.request.ApiRequest
import app.api.request.LockController
import app.network.LockCallback
import app.network.callback.ResponseCallback
import app.ui.fragment.BaseFragment2
import app.lock.data.KeyRepository
import app.dialog.ConfirmDialogFragment
import app.lock.model.PasscodeEntry
import app.error.SdkException
import app.ble.DeviceWrapper
import app.api.BaseResponse
import app.api.PasscodeListResponse
import app.adapter.PasscodeListAdapter
import app.util.AppUtils
import app.util.PrefsUtils
import co.sybera.app.App
import co.sybera.app.R
import co.sybera.app.activity.MainActivity
import co.sybera.app.database.core.entity.Key
import co.sybera.app.view.TextViewBold
import java.util.concurrent.TimeUnit

/**
 * Shows the passcodes of the lock whose address is in lockAddress. Server results are stored in
 * passcodes, filtered into visiblePasscodes and shown by the adapter. Share, edit, delete, add and
 * back actions start from the adapter listener or from the click handler. lockAddress must be set
 * through setLockAddress, or restored from saved state, before initData looks up the key, and
 * before edit, add or delete use it with !!.
 */
class PasscodeListFragment2 : BaseFragment2(), View.OnClickListener {

    private val BUNDLE_PASSCODES_KEY = "PASSCODE_LIST_CODE_DATA"
    private val BUNDLE_CURRENT_KEY_KEY = "PASSCODE_LIST_CURRENT_KEY"

    /**
     * Created once in setListeners, started by loadPasscodes, and removed from the disposables by
     * both of its callbacks.
     */
    private var passcodeRequest: ApiRequest<PasscodeListResponse>? = null
    private var lockAddress: String? = null
    private var currentKey: Key? = null
    /**
     * Holds every stored passcode, including expired ones and any admin entry at index 0. This
     * full list is saved in the bundle and handed to the add and edit screens. visiblePasscodes
     * only holds the ones not expired.
     */
    private var passcodes: ArrayList<PasscodeListResponse.PasscodeItem>? = null
    private var visiblePasscodes: ArrayList<PasscodeListResponse.PasscodeItem>? = null
    private var passcodeAdapter: PasscodeListAdapter? = null
    /**
     * False means the next refreshViews fetches from the server. It is then set true, so later
     * refreshViews calls only redraw from memory. initData sets it false on both paths, so a
     * restored fragment still fetches once.
     */
    private var firstLoad: Boolean = false
    private var deleteRequest: ApiRequest<BaseResponse>? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_pas_code_list
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firstLoad = false
        passcodes = arrayListOf()
        // Both lists are created here, before initData adds to passcodes and before
        // onViewCreated hands visiblePasscodes to the adapter.
        visiblePasscodes = arrayListOf()
    }

    override fun setListeners() {
        // Needs passcodeAdapter already created by onViewCreated, or the !! throws.
        passcodeAdapter!!.setListener(object : PasscodeListAdapter.OnPasscodeClickListener {
            override fun onShareClick(pos: Int, data: PasscodeListResponse.PasscodeItem) {
                // The shared text is the share string, a space and the raw passcode. The subject
                // is built the same way from the stored username.
                var shareContent = resources.getString(R.string.passcode_share_content) + " "
                shareContent += data.keyboardPwd
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, shareContent)
                var subject = resources.getString(R.string.passcode_share_subject) + " "
                subject += PrefsUtils.getStringPref(requireBaseActivity(), "username")
                intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                startActivity(Intent.createChooser(intent, resources.getString(R.string.passcode_share_app)))
            }

            override fun onEditClick(pos: Int, data: PasscodeListResponse.PasscodeItem) {
                // Every stored passcode with a non-empty code is passed on, expired ones flagged
                // rather than dropped. The admin entry is included too, and isExpired always
                // reports it as not expired.
                val entryList = ArrayList<PasscodeEntry>()
                if (passcodes != null) {
                    for (p in passcodes!!) {
                        val code = p.keyboardPwd
                        val type = p.keyboardPwdType
                        val passcodeId = p.keyboardPwdId
                        val lockId = p.lockId
                        val expired = isExpired(p)
                        val label = p.labelPasscode
                        if (!code.isNullOrEmpty()) {
                            val pass = PasscodeEntry()
                            pass.keyboardPwd = code
                            pass.keyboardPwdType = type
                            pass.isExpired = expired
                            pass.lockId = lockId
                            pass.keyboardPwdId = passcodeId
                            pass.onPasscode(label)
                            entryList.add(pass)
                        }
                    }
                }
                val ma = MainActivity.instance
                val fragment = PasscodeEditFragment()
                // Throws if no lock address was ever set.
                fragment.initPasscodeInfo(lockAddress!!, data, entryList)
                ma!!.showPage(fragment)
            }

            override fun onDeleteClick(pos: Int, data: PasscodeListResponse.PasscodeItem) {
                // Comparing with true treats a null flag as a normal passcode, so only the admin
                // entry is refused.
                if (data.isMaster == true) {
                    AppUtils
                        .showAlert(requireBaseActivity(), requireContext().resources.getString(R.string.passcode_delete_disable_code))
                } else {
                    val confirmDialogFragment = ConfirmDialogFragment()
                    val content = resources.getString(R.string.passcode_delete_confirmation)
                    confirmDialogFragment.setContent(content)
                    confirmDialogFragment.setListener(object : ConfirmDialogFragment.ConfirmListener {
                        override fun onConfirm() {
                            // Deletion first goes to the lock. DeletePasscodeCallback then decides
                            // whether the server deletion follows.
                            deleteViaLock(data)
                        }

                        override fun onCancel() {

                        }
                    })
                    // The dialog is added through the child fragment manager, so it belongs to
                    // this fragment.
                    val fm = childFragmentManager.beginTransaction()
                    fm.add(confirmDialogFragment, null)
                    fm.commit()
                }
            }
        })
        requireView().findViewById<ImageView>(ViewIds.passcode_list_fragment_add_image).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.passcode_list_fragment_back_btn).setOnClickListener(this)
        passcodeRequest = ApiRequest()
        passcodeRequest!!.setListener(object : ResponseCallback<PasscodeListResponse> {
            override fun onError(error: SdkException) {
                removeDisposable(passcodeRequest)
                if (isActivityAlive()) {
                    // Falls back to the generic connection message when the error has no text.
                    val msg = if (error.message.isNullOrEmpty()) {
                        requireBaseActivity().resources.getString(R.string.error_conn_generic)
                    } else {
                        error.message
                    }
                    val viewFlipper = requireView().findViewById<ViewFlipper>(ViewIds.passcode_list_fragment_flipper)
                    // Child 0 of the flipper holds the status text and progress bar. Child 1 holds
                    // the list, and only showPasscodes with a non-empty result switches to it.
                    viewFlipper.displayedChild = 0
                    val status = requireView().findViewById<TextViewBold>(ViewIds.passcode_list_fragment_api_status)
                    status.visibility = View.VISIBLE
                    val tv = requireView().findViewById<TextViewBold>(ViewIds.passcode_list_fragment_api_status)
                    tv.text = msg
                    val progress = requireView().findViewById<ProgressBar>(ViewIds.passcode_list_fragment_loading_progress)
                    progress.visibility = View.GONE
                }
            }

            override fun onSuccess(result: PasscodeListResponse) {
                removeDisposable(passcodeRequest)
                if (isActivityAlive()) {
                    // A null list from the server leaves the previous passcodes in place. The
                    // admin entry is still added before them, in place of one kept from before.
                    if (result.list != null) {
                        setPasscodes(result.list!!)
                    }
                    if (currentKey != null) {
                        val key = currentKey
                        // Admins also see the lock's admin passcode as the first entry
                        if (key!!.adminFlag) {
                            // The synthetic admin entry uses id 0, the key's admin code and the
                            // key's validity window. Its isMaster is true, and isExpired only
                            // checks entries whose flag is false, so it is never filtered out as
                            // expired.
                            val p = PasscodeListResponse().PasscodeItem()
                            p.isMaster = true
                            p.keyboardPwdId = 0
                            p.lockId = key.lockId
                            p.keyboardPwd = key.adminKeyboardPwd
                            p.keyboardPwdVersion = null
                            p.keyboardPwdType = null
                            p.startDate = key.validFrom
                            p.endDate = key.validUntil
                            p.sendDate = 0
                            // Removing before inserting keeps at most one admin entry, for example
                            // when a restored list already carries one and the load runs again.
                            passcodes!!.removeAll { it.isMaster == true }
                            passcodes!!.add(0, p)
                        }
                    }
                    showPasscodes()
                }
            }
        })
    }

    override fun onViewCreated(rootView: View) {
        val llm = LinearLayoutManager(context)
        val recyclerView = rootView.findViewById<RecyclerView>(ViewIds.passcode_list_fragment_recycle_view)
        recyclerView.layoutManager = llm
        passcodeAdapter = PasscodeListAdapter(requireBaseActivity(), visiblePasscodes!!)
        rootView.findViewById<RecyclerView>(ViewIds.passcode_list_fragment_recycle_view).adapter = passcodeAdapter
    }

    override fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            firstLoad = false
            // Only the PasscodeListResponse wrapper written by onSaveInstanceState is accepted.
            // Its items are appended to the list created in onCreate.
            val passcodes = savedInstanceState.getSerializable(BUNDLE_PASSCODES_KEY)
            val address = savedInstanceState.getString(BUNDLE_CURRENT_KEY_KEY)
            // An empty restored address leaves any address already given through setLockAddress.
            if (!address.isNullOrEmpty()) {
                lockAddress = address
            }
            if (passcodes != null && passcodes is PasscodeListResponse) {
                if (passcodes.list != null) {
                    this.passcodes!!.addAll(passcodes.list!!)
                }
            }
        } else {
            firstLoad = false
        }
        // Fetch current key object here
        val token = PrefsUtils.getStringPref(context, "token")
        // If the lookup gives null, refreshViews leaves the add button as it is and loadPasscodes
        // shows the null-key status instead of requesting.
        currentKey = KeyRepository.findKeyByTokenAndLockMac(token, lockAddress)
    }

    override fun refreshViews() {
        // The add button is shown only for admin keys.
        if (currentKey != null) {
            val addButton = requireView().findViewById<ImageView>(ViewIds.passcode_list_fragment_add_image)
            if (currentKey!!.adminFlag) {
                addButton.visibility = View.VISIBLE
            } else {
                addButton.visibility = View.GONE
            }
        }
        // Only the first call fetches. Later calls rebuild the visible list against the current
        // time, so passcodes that expired meanwhile drop out without a reload.
        if (!firstLoad) {
            firstLoad = true
            loadPasscodes()
        } else {
            showPasscodes()
        }
    }

    override fun onClick(v: View?) {
        // Clicks are matched by view identity against the two image views registered in
        // setListeners.
        if (v === requireView().findViewById<ImageView>(ViewIds.passcode_list_fragment_add_image)) {
            // Same list as in onEditClick, except that the label flag is not copied.
            val entryList = ArrayList<PasscodeEntry>()
            if (passcodes != null) {
                for (p in passcodes!!) {
                    val code = p.keyboardPwd
                    val type = p.keyboardPwdType
                    val passcodeId = p.keyboardPwdId
                    val lockId = p.lockId
                    val expired = isExpired(p)
                    if (!code.isNullOrEmpty()) {
                        val pass = PasscodeEntry()
                        pass.keyboardPwd = code
                        pass.keyboardPwdType = type
                        pass.isExpired = expired
                        pass.lockId = lockId
                        pass.keyboardPwdId = passcodeId
                        entryList.add(pass)
                    }
                }
            }
            val ma = MainActivity.instance
            val fragment = PasscodeAddFragment()
            fragment.setLockData(lockAddress!!, entryList)
            ma!!.showPage(fragment)
        } else if (v === requireView().findViewById<ImageView>(ViewIds.passcode_list_fragment_back_btn)) {
            requireBaseActivity().onBackPressed()
        }
    }

    override fun getScreenName(): String {
        return FRAGMENT_TAG
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The whole list, admin entry included, is wrapped in a response object so it can be
        // stored as one serializable value. initData reads it back under the same key.
        val pr = PasscodeListResponse()
        pr.list = passcodes
        outState.putSerializable(BUNDLE_PASSCODES_KEY, pr)
        outState.putString(BUNDLE_CURRENT_KEY_KEY, lockAddress)
        super.onSaveInstanceState(outState)
    }

    private fun setPasscodes(list: List<PasscodeListResponse.PasscodeItem>) {
        // The old contents are dropped, so an empty server list empties the screen. Each server
        // item gets isMaster false, which makes isExpired check its end date; a null flag would
        // skip that check.
        passcodes!!.clear()
        for (p in list) {
            p.isMaster = false
            passcodes!!.add(p)
        }
    }

    private fun deleteViaLock(passcode: PasscodeListResponse.PasscodeItem) {
        val token = PrefsUtils.getStringPref(context, "token")
        // The key is read again from storage, so the age check below uses its latest updateDate.
        currentKey = KeyRepository.findKeyByTokenAndLockMac(token, lockAddress)
        if (currentKey != null) {
            // Check how long ago the key was updated
            var updateDate = currentKey!!.updateDate
            var now = AppUtils.currentTimeMillis()
            var ageMs = now - updateDate
            // The conversion truncates. For example, 9 999 ms gives 9 seconds and goes on to the
            // network check, while 10 000 ms gives 10 and only shows the alert.
            var ageSeconds = TimeUnit.SECONDS.convert(ageMs, TimeUnit.MILLISECONDS)
            val api = App.getLockApi()
            api!!.isBLEEnabled(requireBaseActivity())
            if (ageSeconds >= 10) {
                AppUtils.showAlert(requireBaseActivity(), resources.getString(R.string.bluetooth_failed))
            } else if (!AppUtils.isNetworkAvailable(requireContext())) {
                AppUtils.showAlert(requireBaseActivity(), resources.getString(R.string.error_connection_offline))
            } else {
                // A missing passcode type is sent to the lock as 1.
                var keyType = passcode.keyboardPwdType
                if (keyType == null) {
                    keyType = 1
                }
                // This progress dialog is dismissed by the lock callback's failure and error
                // paths, or by deleteViaServer's callbacks after a lock success.
                AppUtils.showProgress(requireContext())
                val lockController = LockController()
                // The !! on the code holds because codes reach here from the server list. The
                // admin entry is already refused in onDeleteClick.
                lockController.deleteKeyboardPassword(requireContext(), currentKey!!, passcode.keyboardPwd!!, keyType,
                    DeletePasscodeCallback(this, passcode))
            }
        }
    }

    private fun deleteViaServer(passcode: PasscodeListResponse.PasscodeItem) {
        // A new request is built for each deletion, and it is registered as a disposable before it
        // is sent.
        deleteRequest = ApiRequest()
        deleteRequest!!.setListener(object : ResponseCallback<BaseResponse> {
            override fun onError(error: SdkException) {
                removeDisposable(deleteRequest)
                if (isActivityAlive()) {
                    AppUtils.dismissProgress()
                    if (error.message != null) {
                        AppUtils.showAlert(requireBaseActivity(), error.message)
                    }
                }
            }

            override fun onSuccess(result: BaseResponse) {
                removeDisposable(deleteRequest)
                if (isActivityAlive()) {
                    // Sets the reload_server preference to true before the list is updated
                    // locally.
                    PrefsUtils.putBooleanPref(context, "reload_server", true)
                    AppUtils.dismissProgress()
                    var index = -1
                    // Matches by passcode id. If no item matches, for example after the list was
                    // reloaded meanwhile, neither the list nor the view changes.
                    for ((i, p) in passcodes!!.withIndex()) {
                        if (p.keyboardPwdId == passcode.keyboardPwdId) {
                            index = i
                            break
                        }
                    }
                    if (index >= 0) {
                        passcodes!!.removeAt(index)
                        showPasscodes()
                    }
                }
            }
        })
        AppUtils.showProgress(requireContext())
        addDisposable(deleteRequest)
        deleteRequest!!.deletePasscode2(passcode)
    }

    /**
     * Only entries whose isMaster is exactly false can be expired. An end date of null, 0 or 1
     * counts as no end. For example, endDate 5 000 with now at 10 000 is expired, and endDate 0
     * never is.
     */
    private fun isExpired(p: PasscodeListResponse.PasscodeItem): Boolean {
        var expired = false
        if (p.isMaster == false) {
            // Non master passcodes are expired if end date is over
            val endDate = if (p.endDate != null) {
                p.endDate!!
            } else {
                0L
            }
            if (endDate > 1) {
                val now = AppUtils.currentTimeMillis()
                if (endDate < now) {
                    expired = true
                }
            }
        }
        return expired
    }

    private fun showPasscodes() {
        filterVisiblePasscodes()
        // An empty visible list shows a fixed message on flipper child 0 and hides the progress
        // bar.
        if (visiblePasscodes!!.isEmpty()) {
            val viewFlipper = requireView().findViewById<ViewFlipper>(ViewIds.passcode_list_fragment_flipper)
            viewFlipper.displayedChild = 0
            val status = requireView().findViewById<TextViewBold>(ViewIds.passcode_list_fragment_api_status)
            status.visibility = View.VISIBLE
            val tv = requireView().findViewById<TextViewBold>(ViewIds.passcode_list_fragment_api_status)
            tv.text = "The data is empty"
            val progress = requireView().findViewById<ProgressBar>(ViewIds.passcode_list_fragment_loading_progress)
            progress.visibility = View.GONE
        } else {
            val viewFlipper = requireView().findViewById<ViewFlipper>(ViewIds.passcode_list_fragment_flipper)
            viewFlipper.displayedChild = 1
            // The whole data set is redrawn because filterVisiblePasscodes rebuilt the list in
            // place.
            passcodeAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * visiblePasscodes is only cleared and refilled, never reassigned, so the list handed to the
     * adapter in onViewCreated is the one filled here. Expiry is checked against the current
     * time on every call.
     */
    private fun filterVisiblePasscodes() {
        visiblePasscodes!!.clear()
        for (p in passcodes!!) {
            val expired = isExpired(p)
            if (!expired) {
                visiblePasscodes!!.add(p)
            }
        }
    }

    /**
     * There are three outcomes: a request while online, an offline message, or a status message
     * when no key was found. Only the request path leaves the progress bar visible until a
     * callback hides it.
     */
    private fun loadPasscodes() {
        if (currentKey != null) {
            if (AppUtils.isNetworkAvailable(requireBaseActivity())) {
                val flipper = requireView().findViewById<ViewFlipper>(ViewIds.passcode_list_fragment_flipper)
                flipper.displayedChild = 0
                val status = requireView().findViewById<TextViewBold>(ViewIds.passcode_list_fragment_api_status)
                status.text = resources.getString(R.string.please_wait)
                val tv = requireView().findViewById<TextViewBold>(ViewIds.passcode_list_fragment_api_status)
                tv.visibility = View.VISIBLE
                val progress = requireView().findViewById<ProgressBar>(ViewIds.passcode_list_fragment_loading_progress)
                progress.visibility = View.VISIBLE
                // The request is registered as a disposable before it starts, because both of its
                // callbacks remove it. The lock id is sent as a string with the fixed arguments 1
                // and 40.
                addDisposable(passcodeRequest)
                passcodeRequest?.getPassCodeList2(currentKey!!.lockId.toString(), 1, 40)
            } else {
                val flipper = requireView().findViewById<ViewFlipper>(ViewIds.passcode_list_fragment_flipper)
                flipper.displayedChild = 0
                val status = requireView().findViewById<TextViewBold>(ViewIds.passcode_list_fragment_api_status)
                status.visibility = View.VISIBLE
                val tv = requireView().findViewById<TextViewBold>(ViewIds.passcode_list_fragment_api_status)
                tv.text = resources.getString(R.string.error_connection_offline)
                val progress = requireView().findViewById<ProgressBar>(ViewIds.passcode_list_fragment_loading_progress)
                progress.visibility = View.GONE
            }
        } else {
            val flipper = requireView().findViewById<ViewFlipper>(ViewIds.passcode_list_fragment_flipper)
            flipper.displayedChild = 0
            val status = requireView().findViewById<TextViewBold>(ViewIds.passcode_list_fragment_api_status)
            status.text = "Current key is null"
            val tv = requireView().findViewById<TextViewBold>(ViewIds.passcode_list_fragment_api_status)
            tv.visibility = View.VISIBLE
            val progress = requireView().findViewById<ProgressBar>(ViewIds.passcode_list_fragment_loading_progress)
            progress.visibility = View.GONE
        }
    }

    /**
     * Must be called before initData runs, since the key lookup there uses this address.
     */
    fun setLockAddress(address: String) {
        lockAddress = address
    }

    // Delete passcode callback class
    private class DeletePasscodeCallback(val fragment: PasscodeListFragment2, val passcode: PasscodeListResponse.PasscodeItem) : LockCallback<DeviceWrapper> {

        override fun onSuccess(result: DeviceWrapper) {
            // The server deletion is posted to the UI thread because it shows a progress dialog
            // and its result updates views.
            fragment.requireBaseActivity().runOnUiThread(DeleteRetryRunnable(this))
        }

        override fun onFailure(address: String) {
            AppUtils.dismissProgress()
            // Without own_hub, the passcode stays on the lock, the server and the list. With it, a
            // hub command is sent, but the list is not changed here.
            if (!PrefsUtils.getBooleanPref(fragment.context, "own_hub")) {
                AppUtils.showAlert(fragment.requireBaseActivity(), fragment.resources.getString(R.string.passcode_create_bluetooth_failed))
            } else {
                AppUtils.showAlert(fragment.requireBaseActivity(), fragment.requireBaseActivity().resources.getString(R.string.bluetooth_failed_hub))
                val hubRequest = ApiRequest<BaseResponse>()
                hubRequest.setListener(DeleteResultCallback());
                // The body is built by string joining. For example, code 123456 with id 42 gives
                // {"passcode":"123456", "passcodeId":"42"}. This also needs currentKey to be
                // non-null.
                hubRequest.sendHubCommand("deletePasscode", fragment.currentKey!!.lockId.toString(),
                    "{\"passcode\":\"" + passcode.keyboardPwd!! + "\", \"passcodeId\":\"" + passcode.keyboardPwdId + "\"}")
            }
        }

        override fun onError(error: com.ttlock.bl.sdk.entity.Error) {
            AppUtils.dismissProgress()
            fragment.deleteViaServer(passcode)
        }

        /**
         * Only logs the hub command's outcome. It neither dismisses progress nor updates the list.
         */
        private class DeleteResultCallback : ResponseCallback<BaseResponse> {
            override fun onError(error: SdkException) {
                AppUtils.logMessage(Log.INFO, error.message)
            }

            override fun onSuccess(data: BaseResponse) {
                AppUtils.logMessage(Log.INFO, "Sent Delete Passcode command successfully")
            }
        }

        /**
         * Keeps the callback so the fragment and passcode are reached when it runs on the UI
         * thread.
         */
        private class DeleteRetryRunnable(private var callback: DeletePasscodeCallback) : Runnable {
            override fun run() {
                callback.fragment.deleteViaServer(callback.passcode)
            }
        }
    }

    companion object {
        /**
         * Returned by getScreenName as this screen's name.
         */
        public var FRAGMENT_TAG: String = "PassCodeListFragments"
    }

}
