/*
 * Shows and manages one lock, found by its MAC address together with the "token" preference.
 * initData and refreshViews load the matching Key from KeyRepository, and refreshViews fills the
 * labels and hides entries by admin flag and alias prefix. setListeners sends each entry to
 * another page through MainActivity.instance, passing the address along. Deleting a lock chains a
 * Bluetooth reset through LockController, an upload of cached "lock_records", a server delete and
 * a local delete. Removing access chains a passcode reset, a server passcode update, an eKey
 * reset, a local save and a server sync. Each ApiRequest is registered with addDisposable and
 * removed again in its own callbacks.
 */
package app.fingerprint

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import app.lock.ViewIds
import app.api.request.ApiRequest
import app.api.request.LockController
import app.network.LockCallback
import app.network.callback.ResponseCallback
import app.ui.fragment.BaseFragment2
import app.lock.data.KeyRepository
import app.lock.data.NotificationRepository
import app.dialog.AlertDialogFragment
import app.dialog.ConfirmDialogFragment
import app.lock.model.RecordEntry
import app.error.SdkException
import app.ble.DeviceWrapper
import app.ble.LabelHolder
import app.ble.CodeHolder
import app.api.BaseResponse
import app.api.KeyListResponse2
import app.api.LockRecordResponse
import app.util.AppUtils
import app.util.PrefsUtils
import co.sybera.app.activity.MainActivity
import co.sybera.app.database.core.entity.Key
import co.sybera.app.view.TextViewNavigationBold
import co.sybera.app.view.TextViewRegular
import com.google.gson.Gson
import com.rm.rmswitch.RMSwitch
import com.ttlock.bl.sdk.entity.Error
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

class DoorDetailFragment : BaseFragment2(), RMSwitch.RMSwitchObserver {

    /**
     * Cached key for the current address, reloaded by initData, refreshViews and removeAccess.
     * Most actions dereference it with !!, so they need a matching key in KeyRepository.
     */
    private var key: Key? = null

    /**
     * The in-flight requests are kept in fields so that each callback can pass the same object to
     * removeDisposable that was given to addDisposable.
     */
    private var recordRequest: ApiRequest<LockRecordResponse>? = null
    private var uploadRequest: ApiRequest<BaseResponse>? = null
    var removeRequest: ApiRequest<BaseResponse>? = null
    var resetRequest: ApiRequest<BaseResponse>? = null
    private var passcodeResetRequest: ApiRequest<BaseResponse>? = null
    private var syncRequest: ApiRequest<BaseResponse>? = null

    /**
     * Lock MAC address used with the token to look up the key and passed to every child page. It
     * stays null until setAddress is called or a saved state restores it.
     */
    private var address: String? = null
    /**
     * Bundle key under which onSaveInstanceState stores the address and initData reads it back.
     */
    @JvmField
    val addressKey = "DOOR_MAC_ADDRESS_KEY"

    /**
     * A saved state overrides the address only on recreation. On a first start the address from
     * setAddress is used as it is.
     */
    override fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            address = savedInstanceState.getString(addressKey)
        }
        key = KeyRepository.findKeyByTokenAndLockMac(PrefsUtils.getStringPref(context, "token"), address)
    }

    /**
     * Must be called before the fragment is shown, because initData and every navigation handler
     * read address, the handlers with !!.
     */
    fun setAddress(address: String) {
        this.address = address
    }

    /**
     * Only a non-null address is written, so a restore without it leaves address null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (address != null) {
            outState.putString(addressKey, address)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Rebuilds the screen from the key. The lookup is repeated when an address is present, so
     * changes saved by other pages show up here.
     */
    override fun refreshViews() {
        if (!address.isNullOrEmpty()) {
            key = KeyRepository.findKeyByTokenAndLockMac(PrefsUtils.getStringPref(context, "token"), address)
        }

        // Hidden first, so the master layout stays hidden for a non-admin key or when no key is
        // found. Only an admin key shows it again below.
        val editLayout = requireView().findViewById<LinearLayout>(ViewIds.door_detail_lock_master_layout)
        editLayout.visibility = View.GONE

        key?.let {
            if (it.adminFlag) {
                val editLayout2 = requireView().findViewById<LinearLayout>(ViewIds.door_detail_lock_master_layout)
                editLayout2.visibility = View.VISIBLE
            }

            val lockBattery = it.lockFlag
            val lockId = it.lockId
            val activeState = it.isActiveState
            // Falls back to the "unknown" string when lockType is null or empty. The title is
            // later shown in lowercase.
            val doorName = if (it.lockType.isNullOrEmpty()) {
                requireContext().resources.getString(co.sybera.app.R.string.unknown)
            } else {
                it.lockType
            }!!

            // take(5) returns the whole alias when it has fewer than five characters. For example,
            // "SN13" does not equal "SN138", so none of these cases match it.
            val alias = it.lockAlias
            // SN138 models get neither the IC card nor the fingerprint entry
            if (alias.take(5) == "SN138") {
                val icBtn = requireView().findViewById<LinearLayout>(ViewIds.door_detail_ic_btn)
                icBtn.visibility = View.GONE

                val fpBtn = requireView().findViewById<LinearLayout>(ViewIds.door_detail_fp_btn)
                fpBtn.visibility = View.GONE
            }
            // SN194 models get no fingerprint entry
            if (alias.take(5) == "SN194") {
                val fpBtn = requireView().findViewById<LinearLayout>(ViewIds.door_detail_fp_btn)
                fpBtn.visibility = View.GONE
            }

            // the lock time entry is only shown for SN138 models
            if (alias.take(5) != "SN138") {
                val autoLockBtn = requireView().findViewById<LinearLayout>(ViewIds.door_detail_lock_time_btn)
                autoLockBtn.visibility = View.GONE
            }

            //populate lock name
            val textName = requireView().findViewById<TextViewNavigationBold>(ViewIds.door_detail_title_text)
            textName.text = (doorName.lowercase(Locale.getDefault()))
            //Populate battery
            val textBattery = requireView().findViewById<TextViewRegular>(ViewIds.door_detail_battery_text)
            // lockFlag is shown as the battery value. For example, 85 becomes "85 %", because "%%"
            // prints a literal percent sign.
            textBattery.text = String.format("%d %%", lockBattery)
            //Populate lock id
            val textLockId = requireView().findViewById<TextViewRegular>(ViewIds.door_detail_lock_id_text)
            textLockId.text = (lockId.toString())

            val smartSwitch = requireView().findViewById<RMSwitch>(ViewIds.door_detail_smart_unlock_switch)
            smartSwitch.isChecked = activeState
        }
    }

    /**
     * Opens the record history. When the "lock_records" preference holds cached records, they are
     * uploaded for this lock first, and the list is loaded only after the upload succeeds. With no
     * cached records the list loads at once. When offline, only an alert is shown.
     */
    fun openLogs() {
        val logs = PrefsUtils.getStringPref(requireBaseActivity(), "lock_records")
        if (logs.isNullOrEmpty()) {
            loadRecordsInitial()
            return
        }
        if (AppUtils.isNetworkAvailable(requireContext())) {
            AppUtils.logMessage(Log.ERROR, "UPLOAD RESIDUAL DATA.....")
            val uploadRequest = ApiRequest<BaseResponse>()
            uploadRequest.setListener(object : ResponseCallback<BaseResponse> {
                override fun onError(throwable: SdkException) {
                    // This reads the field, which is set just below before the request is sent, so
                    // it is the same object that was registered.
                    removeDisposable(this@DoorDetailFragment.uploadRequest)
                    if (isActivityAlive()) {
                        AppUtils.dismissProgress()
                        requireBaseActivity().let { activity ->
                            AppUtils.showAlert(
                                activity, context!!.resources.getString(co.sybera.app.R.string.reupload_record_problem_door_detail)
                            )
                        }
                    }
                }

                override fun onSuccess(response: BaseResponse) {
                    removeDisposable(this@DoorDetailFragment.uploadRequest)
                    // The cache is cleared only after a successful upload. On error the records
                    // stay in the preference and are sent again on the next attempt.
                    PrefsUtils.putStringPref(requireBaseActivity(), "lock_records", "")
                    if (isActivityAlive()) {
                        AppUtils.dismissProgress()
                        loadRecordsInitial()
                    }
                }
            })
            // The field is assigned before addDisposable and the call, so the callbacks above can
            // find this request.
            this.uploadRequest = uploadRequest
            AppUtils.showProgress(requireContext())
            addDisposable(uploadRequest)
            uploadRequest.uploadRecordLogList2(key!!.lockId.toString(), logs)
        } else {
            requireBaseActivity().let { activity ->
                AppUtils.showAlert(
                    activity, resources.getString(co.sybera.app.R.string.error_connection_offline)
                )
            }
        }
    }

    /**
     * Requests page 1 with 20 records for the key's lockId. It converts the result and opens
     * HistoryListFragment with the paging state and the address. When offline, nothing is
     * requested.
     */
    fun loadRecordsInitial() {
        if (AppUtils.isNetworkAvailable(requireContext())) {
            recordRequest = ApiRequest<LockRecordResponse>()
            recordRequest?.setListener(object : ResponseCallback<LockRecordResponse> {
                override fun onError(throwable: SdkException) {
                    removeDisposable(this@DoorDetailFragment.recordRequest)
                    AppUtils.dismissProgress()
                    requireBaseActivity().let { activity ->
                        AppUtils.showAlert(
                            activity, throwable.message!!
                        )
                    }
                }

                override fun onSuccess(response: LockRecordResponse) {
                    removeDisposable(this@DoorDetailFragment.recordRequest)
                    if (isActivityAlive()) {
                        AppUtils.dismissProgress()
                        // A null list from the server becomes an empty list, so the history page
                        // opens with no rows.
                        val listRecords = toRecordItems(
                            response.list ?: ArrayList()
                        )
                        var nextPage = 2
                        var isLastPage = true

                        // Paging trace: pages null is treated as 1, and 2 > 1 gives nextPage 1 and
                        // isLastPage true. With pages 3, nextPage stays 2 and isLastPage becomes
                        // false, so the history page can fetch page 2.
                        if (2 > (response.pages ?: 1)) {
                            nextPage = 1
                        } else {
                            isLastPage = false
                        }
                        // The fragment is created only when MainActivity.instance exists. The !!
                        // makes this line throw when it does not.
                        val historyFragment = MainActivity.instance?.let { HistoryListFragment() }!!
                        historyFragment.setAddress(address!!)
                        historyFragment.setData(listRecords, nextPage, isLastPage)
                        MainActivity.instance?.showPage(historyFragment)
                    }
                }
            })
            AppUtils.logMessage(Log.ERROR, "LOAD RECORD INITIAL DATA.....")
            AppUtils.showProgress(requireContext())
            addDisposable(this.recordRequest)
            recordRequest?.getRecordLogList2(key!!.lockId.toString(), 1, 20)
        } else {
            requireBaseActivity().let { activity ->
                AppUtils.showAlert(
                    activity, resources.getString(co.sybera.app.R.string.error_connection_offline)
                )
            }
        }
    }

    /**
     * Converts server records into list rows. A record with neither fullName nor password is
     * skipped. A row is enabled unless success equals 0, so null or 1 means enabled. The title is
     * the avatar when the password is empty, and the key's extraInfo otherwise.
     */
    fun toRecordItems(records: List<LockRecordResponse.LockRecord>): ArrayList<RecordEntry> {
        val result = ArrayList<RecordEntry>()
        for (item in records) {
            val record = RecordEntry()
            record.name = item.fullName
            record.setEnabled((item.success == null || item.success != (0)))
            record.code = (item.recordType.toString())
            val recordName = item.fullName
            val recordValue = item.password
            // The fields set above on a skipped record are discarded, because continue happens
            // before it is added.
            if (recordName.isNullOrEmpty() && recordValue.isNullOrEmpty()) continue
            record.description = (item.password)
            record.timestamp = (item.lockDate)
            record.onChange(item.lockId.toString())
            // Every row gets this lock's lockType as its note, whatever lock the record names.
            record.note = (key!!.lockType)
            if (recordValue.isNullOrEmpty()) {
                record.title = (item.avatar)
            } else {
                record.title = (key!!.extraInfo)
            }

            result.add(record)
        }
        return result
    }


    /**
     * Path for a non-admin key: only the server is asked to delete the key by keyId. After
     * success, and only while the activity is alive, the local key is removed and the success
     * dialog is shown.
     */
    fun removeKey() {
        removeRequest = ApiRequest<BaseResponse>()
        removeRequest?.setListener(object : ResponseCallback<BaseResponse> {
            override fun onError(throwable: SdkException) {
                removeDisposable(this@DoorDetailFragment.removeRequest)
                if (isActivityAlive()) {
                    AppUtils.dismissProgress()
                    // An error without a message dismisses the progress but shows no alert.
                    throwable.message?.let {
                        AppUtils.showAlert(
                            requireBaseActivity(), it
                        )
                    }
                }
            }

            override fun onSuccess(response: BaseResponse) {
                removeDisposable(this@DoorDetailFragment.removeRequest)
                if (isActivityAlive()) {
                    AppUtils.dismissProgress()
                    deleteLocalKey()
                    showDeleteSuccess()
                }
            }
        })
        AppUtils.showProgress(requireContext())
        addDisposable(this.removeRequest)
        removeRequest!!.deleteGuest2(key!!.keyId.toString())
    }

    /**
     * Path for an admin key: resets the lock over Bluetooth. The error code "0x31" or the
     * description "key invalid" is handled like a success. A disconnect (onFailure) calls
     * resetLock once, and resetLock's own onFailure only alerts, so there are at most two
     * attempts.
     */
    fun deleteKey() {
        LockController().resetLock(requireContext(), key!!, object : LockCallback<DeviceWrapper> {
            override fun onError(error: Error) {
                AppUtils.dismissProgress()
                if (error.errorCode == "0x31" || error.description == "key invalid") {
                    requireBaseActivity().runOnUiThread {
                        // The key is looked up before deleteLocalKey removes it from the
                        // repository, which is why the lookup comes first.
                        val keyObj = KeyRepository.findKeyByTokenAndLockMac(
                            PrefsUtils.getStringPref(context, "token"), address
                        )!!
                        // Starts the asynchronous upload and server delete. deleteLocalKey runs
                        // right after, without waiting for either.
                        uploadRecordsThenDeleteKey(keyObj.keyId)
                        deleteLocalKey()
                    }
                } else {
                    AppUtils.showAlert(requireBaseActivity(), error.description)
                    AppUtils.logMessage(Log.ERROR, "ERROR LOCK : " + error.errorCode + " DESC : " + error.description)
                }
            }

            override fun onSuccess(response: DeviceWrapper) {
                AppUtils.dismissProgress()
                requireBaseActivity().runOnUiThread {
                    // Here the key is found by the address the lock reports in its response, not
                    // by the fragment's address field.
                    val keyObj = KeyRepository.findKeyByTokenAndLockMac(
                        PrefsUtils.getStringPref(
                            context, "token"
                        ), response.device!!.address
                    )!!
                    uploadRecordsThenDeleteKey(keyObj.keyId)
                    deleteLocalKey()
                }
            }

            override fun onFailure(lockAddress: String) {
                AppUtils.logMessage(Log.ERROR, "DISCONNECTED RESET LOCK")
                requireBaseActivity().runOnUiThread {
                    resetLock()
                }
            }
        })
    }

    /**
     * Second reset attempt. It returns at once when the fragment has no context. Unlike deleteKey,
     * it shows the progress indicator itself.
     */
    fun resetLock() {
        if (context == null) return
        AppUtils.showProgress(requireContext())
        LockController().resetLock(requireContext(), key!!, object : LockCallback<DeviceWrapper> {
            override fun onError(error: Error) {
                AppUtils.dismissProgress()
                if (error.errorCode == "0x31" || error.description == "key invalid") {
                    requireBaseActivity().runOnUiThread {
                        val keyObj = KeyRepository.findKeyByTokenAndLockMac(
                            PrefsUtils.getStringPref(context, "token"), address
                        )!!
                        uploadRecordsThenDeleteKey(keyObj.keyId)
                        deleteLocalKey()
                    }
                } else {
                    AppUtils.showAlert(requireBaseActivity(), error.description)
                    AppUtils.logMessage(Log.ERROR, "ERROR LOCK : " + error.errorCode + " DESC : " + error.description)
                }
            }

            // A disconnect here ends the flow with an alert instead of another retry.
            override fun onFailure(lockAddress: String) {
                AppUtils.dismissProgress()
                requireBaseActivity().let { activity ->
                    AppUtils.showAlert(
                        activity, resources.getString(co.sybera.app.R.string.bluetooth_failed)
                    )
                }
            }

            override fun onSuccess(response: DeviceWrapper) {
                AppUtils.dismissProgress()
                requireBaseActivity().runOnUiThread {
                    val keyObj = KeyRepository.findKeyByTokenAndLockMac(
                        PrefsUtils.getStringPref(context, "token"), response.device!!.address
                    )!!
                    uploadRecordsThenDeleteKey(keyObj.keyId)
                    deleteLocalKey()
                }
            }
        })
    }

    /**
     * With no cached records, it goes straight to the server delete. With cached records and a
     * network, the upload runs first, and either outcome clears the cache and then deletes the
     * server key, so failed records are dropped. With cached records and no network, neither the
     * upload nor the server delete is started.
     */
    fun uploadRecordsThenDeleteKey(keyId: Int) {
        val logs = PrefsUtils.getStringPref(requireBaseActivity(), "lock_records")
        if (logs.isNullOrEmpty()) {
            deleteServerKey(keyId)
            return
        }
        if (AppUtils.isNetworkAvailable(requireContext())) {
            val uploadRequest = ApiRequest<BaseResponse>()
            uploadRequest.setListener(object : ResponseCallback<BaseResponse> {
                override fun onError(throwable: SdkException) {
                    removeDisposable(this@DoorDetailFragment.uploadRequest)
                    // The cache is also cleared on error, so records that failed to upload are not
                    // sent again.
                    PrefsUtils.putStringPref(requireBaseActivity(), "lock_records", "")
                    AppUtils.dismissProgress()
                    deleteServerKey(keyId)
                }

                override fun onSuccess(response: BaseResponse) {
                    removeDisposable(this@DoorDetailFragment.uploadRequest)
                    PrefsUtils.putStringPref(requireBaseActivity(), "lock_records", "")
                    AppUtils.dismissProgress()
                    deleteServerKey(keyId)
                }
            })
            this.uploadRequest = uploadRequest
            AppUtils.showProgress(requireContext())
            addDisposable(uploadRequest)
            uploadRequest.uploadRecordLogList2(key!!.lockId.toString(), logs)
        }
    }

    /**
     * Deletes the key on the server by keyId. Success and error both end in the success dialog
     * while the activity is alive. The progress indicator is shown only while a context exists.
     */
    fun deleteServerKey(keyId: Int) {
        val resetRequest = ApiRequest<BaseResponse>()
        resetRequest.setListener(object : ResponseCallback<BaseResponse> {
            override fun onError(throwable: SdkException) {
                removeDisposable(this@DoorDetailFragment.resetRequest)
                if (isActivityAlive()) {
                    AppUtils.dismissProgress()
                    showDeleteSuccess()
                }
            }

            override fun onSuccess(response: BaseResponse) {
                removeDisposable(this@DoorDetailFragment.resetRequest)
                if (isActivityAlive()) {
                    AppUtils.dismissProgress()
                    showDeleteSuccess()
                }
            }
        })
        this.resetRequest = resetRequest
        if (context != null) {
            AppUtils.showProgress(requireContext())
        }
        addDisposable(this.resetRequest)
        this.resetRequest!!.deleteGuest2(keyId.toString())
    }

    fun deleteLocalKey() {
        // delete the local key
        KeyRepository.delete(key)
        // This reads key!!.keyId after KeyRepository.delete, so it uses the in-memory key object
        // to find the matching notification.
        val keyFound = NotificationRepository.findKeyNotification(PrefsUtils.getStringPref(context, "token"), key!!.keyId
        )
        if (keyFound != null) {
            NotificationRepository.delete(keyFound)
        }
        // update the reload db preference
        PrefsUtils.putBooleanPref(requireBaseActivity(), "reload_db", true)
    }

    /**
     * When the dialog is dismissed, the activity goes back, leaving this screen for the deleted
     * lock.
     */
    private fun showDeleteSuccess() {
        AppUtils.showAlertWithListener(requireBaseActivity(), "Delete lock succeed", "OK",
            object : AlertDialogFragment.AlertListener {
                override fun onDismiss() {
                    requireBaseActivity().onBackPressed()
                }
            })
    }

    override fun getLayoutId(): Int {
        return co.sybera.app.R.layout.fragment_door_detail
    }

    override fun onViewCreated(view: View) {
    }

    /**
     * Every navigation entry passes address!!, so tapping one throws when no address was set.
     */
    override fun setListeners() {
        requireView().findViewById<ImageView>(ViewIds.door_detail_back_btn).setOnClickListener { requireBaseActivity().onBackPressed() }
        requireView().findViewById<LinearLayout>(ViewIds.door_detail_lock_profile_btn).setOnClickListener {
            // let creates the fragment only when MainActivity.instance exists. The !! then
            // requires it, and the same pattern repeats for each entry below.
            val contentFragment =  MainActivity.instance?.let {
                EditLockFragment()
            }!!
            contentFragment.setLockAddress(address!!)
            MainActivity.instance?.showPage(contentFragment)
        }

        requireView().findViewById<LinearLayout>(ViewIds.door_detail_lock_time_btn).setOnClickListener {
            searchAutoLock()
        }

        requireView().findViewById<LinearLayout>(ViewIds.door_detail_passcode_btn).setOnClickListener {
            val passcodeFragment =  MainActivity.instance?.let {
               PasscodeListFragment2()
            }!!
            passcodeFragment.setLockAddress(address!!)
            MainActivity.instance?.showPage(passcodeFragment)
        }

        requireView().findViewById<LinearLayout>(ViewIds.door_detail_ekey_btn).setOnClickListener {
            val ekeyFragment =  MainActivity.instance?.let {
                EkeyFragment()
            }!!
            ekeyFragment.setMacAddress(address!!)
            MainActivity.instance?.showPage(ekeyFragment)
        }

        requireView().findViewById<LinearLayout>(ViewIds.door_detail_ic_btn).setOnClickListener {
            val icFragment =  MainActivity.instance?.let {
                SmartcardListFragment()
            }!!
            icFragment.setAddress(address!!)
            MainActivity.instance?.showPage(icFragment)
        }

        requireView().findViewById<LinearLayout>(ViewIds.door_detail_fp_btn).setOnClickListener {
            val fpFragment =  MainActivity.instance?.let {
                FingerprintListFragment()
            }!!
            fpFragment.setAddress(address!!)
            MainActivity.instance?.showPage(fpFragment)
        }

        // The network is checked before the confirmation dialog is shown. removeAccess checks it
        // again after confirmation.
        requireView().findViewById<LinearLayout>(ViewIds.door_detail_remove_access_btn).setOnClickListener {
            if (AppUtils.isNetworkAvailable(requireContext())) {
                val confirmFragment = ConfirmDialogFragment()
                val confirmText = resources.getString(co.sybera.app.R.string.ekey_remove_access_confirmation)
                confirmFragment.setContentWithButtons(confirmText, "Yes", "Cancel")
                confirmFragment.setListener(object : ConfirmDialogFragment.ConfirmListener {
                    override fun onConfirm() {
                       removeAccess()
                    }

                    override fun onCancel() {
                        //Nothing to do here
                    }
                })
                val transaction = childFragmentManager.beginTransaction()
                transaction.add(confirmFragment, null)
                transaction.commit()
            } else {
                requireBaseActivity().let { activity ->
                    AppUtils.showAlert(
                        activity, resources.getString(co.sybera.app.R.string.error_connection_offline)
                    )
                }
            }
        }

        // Non-admin keys see the share-key text in the dialog. On confirm the network is checked
        // again: an admin key goes to deleteKey, another key to removeKey, and a null key does
        // nothing.
        requireView().findViewById<LinearLayout>(ViewIds.door_detail_delete_lock_btn).setOnClickListener {
            if (AppUtils.isNetworkAvailable(requireContext())) {
                val confirmFragment = ConfirmDialogFragment()
                var confirmText = resources.getString(co.sybera.app.R.string.ekey_delete_confirmation)
                if (key != null) {
                    if (!key!!.adminFlag) {
                        confirmText =
                            resources.getString(co.sybera.app.R.string.ekey_delete_share_key)
                    }
                }
                confirmFragment.setContentWithButtons(confirmText, "Yes", "Cancel")
                confirmFragment.setListener(object : ConfirmDialogFragment.ConfirmListener {
                    override fun onConfirm() {
                        if (AppUtils.isNetworkAvailable(context!!)) {
                            if (key != null) {
                                if (key!!.adminFlag) {
                                    deleteKey()
                                } else {
                                    removeKey()
                                }
                            }
                        } else {
                            requireBaseActivity().let { activity ->
                                AppUtils.showAlert(
                                    activity, context!!.resources.getString(
                                        co.sybera.app.R.string.error_connection_offline
                                    )
                                )
                            }
                        }
                    }

                    override fun onCancel() {
                        //Nothing to do here
                    }
                })
                val transaction = childFragmentManager.beginTransaction()
                transaction.add(confirmFragment, null)
                transaction.commit()
            } else {
                requireBaseActivity().let { activity ->
                    AppUtils.showAlert(
                        activity, resources.getString(co.sybera.app.R.string.error_connection_offline)
                    )
                }
            }
        }

        requireView().findViewById<LinearLayout>(ViewIds.door_detail_logs_btn).setOnClickListener {
            openLogs()
        }

        requireView().findViewById<LinearLayout>(ViewIds.door_detail_set_time_to_epoch).setOnClickListener {
            setEpochTime()
        }

        requireView().findViewById<LinearLayout>(ViewIds.door_detail_get_time).setOnClickListener {
            readDeviceTime()
        }

        // Removing existing observers first means repeated setListeners calls still register this
        // fragment only once.
        requireView().findViewById<RMSwitch>(ViewIds.door_detail_smart_unlock_switch).let {
            it.removeSwitchObservers()
            it.addSwitchObserver(this@DoorDetailFragment)
        }
    }

    /**
     * Reads the auto-lock time over Bluetooth and opens DoorTimeFragment with the address. The
     * success payload must be a CodeHolder with a non-null code, or the cast or !! throws.
     */
    fun searchAutoLock() {
        if (key == null) return
        AppUtils.showProgress(requireContext())
        LockController().searchAutoLockTime(requireContext(), key!!, object : LockCallback<DeviceWrapper> {
            override fun onFailure(lockAddress: String) {
                AppUtils.dismissProgress()
                AppUtils.showAlert(requireBaseActivity(), resources.getString(co.sybera.app.R.string.bluetooth_failed))
            }

            override fun onError(error: Error) {
                AppUtils.dismissProgress()
                AppUtils.showAlert(requireBaseActivity(), error.description)
            }

            override fun onSuccess(response: DeviceWrapper) {
                requireBaseActivity().runOnUiThread {
                    AppUtils.dismissProgress()
                    val autoLockTime = response.payload as CodeHolder
                    val fragment = DoorTimeFragment()
                    fragment.setDoorData(address!!, autoLockTime.code!!)
                    MainActivity.instance!!.showPage(fragment)
                }
            }
        })
    }

    override fun getScreenName(): String {
        return FRAGMENT_NAME
    }

    companion object {
        @JvmField
        var FRAGMENT_NAME = "DoorDetailFragment"
    }

    /**
     * Turning the switch on asks for confirmation when the key is null or not active. Confirm
     * saves the key as active, and cancel sets the switch back off. Turning on a key that is
     * already active saves nothing. Turning it off saves at once, with no dialog.
     */
    override fun onCheckStateChange(switchView: RMSwitch?, isChecked: Boolean) {
       if(isChecked){
           if(key ==null){
               val confirmFragment = ConfirmDialogFragment()
               confirmFragment.setContent(resources.getString(co.sybera.app.R.string.smart_lock_confirm))
               confirmFragment.setListener(object : ConfirmDialogFragment.ConfirmListener {
                   override fun onConfirm() {
                       // With a null key, confirming changes nothing, because this block only runs
                       // for an existing key.
                       key?.let {
                           it.setActive(isChecked)
                           KeyRepository.insertKey(it)
                       }
                   }
                   override fun onCancel() {
                       requireView().findViewById<RMSwitch>(ViewIds.door_detail_smart_unlock_switch).isChecked = false
                   }
               })
               val transaction = childFragmentManager.beginTransaction()
               transaction.add(confirmFragment, null)
               transaction.commit()
           }
           else{
               if(!key!!.isActive) {
                   val confirmFragment = ConfirmDialogFragment()
                   confirmFragment.setContent(resources.getString(co.sybera.app.R.string.smart_lock_confirm))
                   confirmFragment.setListener(object : ConfirmDialogFragment.ConfirmListener {
                       override fun onConfirm() {
                           key?.let {
                               it.setActive(isChecked)
                               KeyRepository.insertKey(it)
                           }
                       }
                       override fun onCancel() {
                           requireView().findViewById<RMSwitch>(ViewIds.door_detail_smart_unlock_switch).isChecked = false
                       }
                   })
                   val transaction = childFragmentManager.beginTransaction()
                   transaction.add(confirmFragment, null)
                   transaction.commit()
               }
           }
       }
        else{
            key?.let {
                it.setActive(isChecked)
                KeyRepository.insertKey(it)
            }
       }
    }

    /**
     * Sends the value 3600L to setCustomLockTime and shows the response's string form on success.
     * Errors are only logged, a disconnect is ignored, and no progress indicator is shown.
     */
    fun setEpochTime() {
        AppUtils.logMessage(Log.INFO, "Setting time to Epoch")
        LockController().setCustomLockTime(requireContext(), key!!, 3600L, object : LockCallback<DeviceWrapper> {
            override fun onError(error: Error) {
                AppUtils.logMessage(Log.ERROR, "ERROR LOCK : " + error.errorCode + " DESC : " + error.description)
            }

            override fun onFailure(lockAddress: String) {
            }

            override fun onSuccess(response: DeviceWrapper) {
                AppUtils.showAlert(requireBaseActivity(), "$response")
            }
        })
    }

    /**
     * Reads the lock's clock. SimpleDateFormat.format accepts a Date or a millisecond Number as
     * payload and formats it in the default time zone. Errors are only logged, and a disconnect is
     * ignored.
     */
    fun readDeviceTime() {
        AppUtils.logMessage(Log.INFO, "Getting time from device")
        LockController().getLockTime(key!!, object : LockCallback<DeviceWrapper> {
            override fun onError(error: Error) {
                AppUtils.logMessage(Log.ERROR, "ERROR LOCK : " + error.errorCode + " DESC : " + error.description)
            }

            override fun onFailure(lockAddress: String) {
            }

            override fun onSuccess(response: DeviceWrapper) {
                AppUtils.showAlert(requireBaseActivity(), "${SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US).format(response.payload)}")
            }
        })
    }

    /**
     * Reloads the key and continues only if it is fresh enough. For example, sentAt 1000 and now
     * 9000 give 8 seconds, so the reset proceeds. Now 12000 gives 11 seconds, which shows
     * bluetooth_failed. A null key ends the method silently.
     */
    fun removeAccess() {
        key = KeyRepository.findKeyByTokenAndLockMac(PrefsUtils.getStringPref(context, "token"), address)
        if (key != null) {
            val updateDate = key!!.sentAt
            val nowTime = AppUtils.currentTimeMillis()
            val diff = nowTime - updateDate
            // only go on when the key was updated less than 10 seconds ago
            val seconds = TimeUnit.MILLISECONDS.toSeconds(diff)
            if (seconds >= 10) {
                AppUtils.showAlert(
                    requireBaseActivity(),
                    resources.getString(co.sybera.app.R.string.bluetooth_failed)
                )
            } else {
                if (!AppUtils.isNetworkAvailable(requireContext())) {
                    AppUtils.showAlert(
                        requireBaseActivity(),
                        resources.getString(co.sybera.app.R.string.error_connection_offline)
                    )
                    return
                }
                AppUtils.showProgress(requireContext())
                val lockListener = object : LockCallback<DeviceWrapper> {
                    // Lock errors close the progress indicator without an alert.
                    override fun onError(error: Error) {
                        AppUtils.dismissProgress()
                    }

                    override fun onFailure(lockAddress: String) {
                        AppUtils.dismissProgress()
                        AppUtils.showAlert(
                            requireBaseActivity(),
                            resources.getString(co.sybera.app.R.string.bluetooth_failed)
                        )
                    }

                    // The chain runs only when the lock returns a LabelHolder. resetServerPasscodes
                    // and finishLockReset are both started from this one callback, and neither
                    // waits for the other.
                    override fun onSuccess(response: DeviceWrapper) {
                        if (response.payload is LabelHolder) {
                            val payload = response.payload as LabelHolder
                            requireBaseActivity().runOnUiThread {
                                resetServerPasscodes(payload.getLabel()!!)
                                finishLockReset()
                            }
                        }
                    }
                }
                // First step of the remove-access chain: the lock resets its keyboard passcodes
                // and answers with the label that resetServerPasscodes sends.
                LockController().resetKeyboardPassword(requireContext(), key!!, lockListener)
            }
        }
    }

    /**
     * Sends the new passcode data for the key's lockId. Errors are only logged while the activity
     * is alive, and success just unregisters the request. No progress indicator is involved.
     */
    fun resetServerPasscodes(pwdInfo: String) {
        passcodeResetRequest = ApiRequest<BaseResponse>()
        passcodeResetRequest?.setListener(object : ResponseCallback<BaseResponse> {
            override fun onError(throwable: SdkException) {
                removeDisposable(passcodeResetRequest)
                if (isActivityAlive()) {
                    throwable.message?.let { AppUtils.logMessage(Log.ERROR, it) }
                }
            }

            override fun onSuccess(response: BaseResponse) {
                removeDisposable(passcodeResetRequest)
            }
        })
        addDisposable(passcodeResetRequest)
        passcodeResetRequest!!.resetAllPasscodes(key!!.lockId.toString(), pwdInfo)
    }

    /**
     * Resets eKeys on the lock. Only on success does it save the key locally and then sync the
     * server, in that order. Errors only close the progress indicator.
     */
    fun finishLockReset() {
        AppUtils.showProgress(requireContext())
        LockController().resetEKey(requireContext(), key!!, object : LockCallback<DeviceWrapper> {
            override fun onError(error: Error) {
                AppUtils.dismissProgress()
            }

            override fun onFailure(lockAddress: String) {
                AppUtils.dismissProgress()
                AppUtils.showAlert(requireBaseActivity(), resources.getString(co.sybera.app.R.string.bluetooth_failed))
            }

            override fun onSuccess(response: DeviceWrapper) {
                requireBaseActivity().runOnUiThread {
                    AppUtils.dismissProgress()
                    saveKeyDetails()
                    syncServerData()
                }
            }
        })
    }

    /**
     * Asks the server to reset eKeys for the lockId. Success sets the "reload_server" preference
     * to true. Errors are only logged.
     */
    fun syncServerData() {
        syncRequest = ApiRequest<BaseResponse>()
        syncRequest?.setListener(object : ResponseCallback<BaseResponse> {
            override fun onError(throwable: SdkException) {
                removeDisposable(syncRequest)
                if (isActivityAlive()) {
                    throwable.message?.let { AppUtils.logMessage(Log.ERROR, it) }
                }
            }

            override fun onSuccess(response: BaseResponse) {
                PrefsUtils.putBooleanPref(context, "reload_server", true)
                removeDisposable(syncRequest)
            }
        })
        addDisposable(syncRequest)
        syncRequest!!.resetEKey2(key!!.lockId.toString())
    }

    /**
     * Stores the current user as the key's only KeyUser. The user comes from the "username",
     * "userphone", "open_id" and "useravatar" preferences, and the key's id and validity are
     * added. Gson writes it as a one-element JSON array into keyGroup, keyStatus is set to 0, and
     * the key is updated.
     */
    fun saveKeyDetails() {
        if (key != null) {
            val keyUser = KeyListResponse2().KeyUser()
            keyUser.username = PrefsUtils.getStringPref(requireBaseActivity(), "username")
            keyUser.user = PrefsUtils.getStringPref(requireBaseActivity(), "userphone")
            keyUser.keyId = key!!.keyId
            keyUser.openid = PrefsUtils.getIntPref(requireBaseActivity(), "open_id")
            keyUser.startDate = key!!.validFrom
            keyUser.endDate = key!!.validUntil
            keyUser.avatar = PrefsUtils.getStringPref(requireBaseActivity(), "useravatar")
            // The later assignment wins, so the stored startDate is -1 rather than validFrom.
            keyUser.startDate = -1L
            val list = arrayListOf<KeyListResponse2.KeyUser>()
            list.add(keyUser)
            val json = Gson().toJson(list)
            key!!.keyGroup = json
            key!!.keyStatus = 0
            KeyRepository.updateKey(key!!)
        }
    }
}
