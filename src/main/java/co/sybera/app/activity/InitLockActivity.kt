/*
 * Walks the user through binding a new lock in three ViewFlipper steps: an intro page (child 0), a
 * list of locks found by Bluetooth scanning (child 1), and a success page with a name, city and
 * address form (child 2). Scan results arrive as broadcasts, and bleReceiver feeds them into
 * deviceAdapter. The adapter's settings button starts lock initialization through LockController,
 * with connectCallback as the callback. A LockInfo result triggers requestAddAdmin, which stores a
 * local admin Key in lockKey, pushes auto-lock and time settings to the lock, and moves to the
 * success page. The save button then sends the form with editLock2, writes the form values into
 * the same lockKey and closes the activity.
 */
package co.sybera.app.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ViewFlipper

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.sybera.app.App
import co.sybera.app.R
import co.sybera.app.base.BaseActivity
import co.sybera.app.database.core.entity.Key
import co.sybera.app.view.ButtonRegular
import co.sybera.app.view.EditTextRegular

import com.ttlock.bl.sdk.entity.Error
import com.ttlock.bl.sdk.scanner.ExtendedBluetoothDevice

import app.lock.ViewIds
import app.api.request.ApiRequest
import app.api.request.LockController
import app.network.LockCallback
import app.network.callback.ResponseCallback
import app.lock.data.KeyRepository
import app.dialog.AlertDialogFragment
import app.error.SdkException
import app.ble.DeviceWrapper
import app.ble.LockInfo
import app.api.BaseResponse
import app.api.LockKeyResponse
import app.adapter.LockListAdapter
import app.util.AppUtils
import app.util.InputValidator
import app.util.PrefsUtils

import java.util.TimeZone

class InitLockActivity : BaseActivity() {

    companion object {
        /**
         * Launches the screen through BaseActivity.startActivityWithTransition, with no extras on
         * the intent.
         */
        fun start(baseActivity: BaseActivity) {
            baseActivity
                    .startActivityWithTransition(Intent(baseActivity, InitLockActivity::class.java))
        }
    }

    /**
     * ==================
     * BLE related vars *
     * =================
     */
    var connectCallback: LockCallback<DeviceWrapper>? = null
    /**
     * This is the backing list handed to LockListAdapter in initViews. It is a lateinit assigned
     * in onCreate, so reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var scannedDevices: ArrayList<ExtendedBluetoothDevice>
    /**
     * Created in initViews. initListeners attaches its click listener only if the adapter already
     * exists, and bleReceiver dereferences it with !! on every device broadcast.
     */
    var deviceAdapter: LockListAdapter? = null
    /**
     * Makes startLoading run its enable, service and scan requests once per activity instance. It is
     * reset in onCreate.
     */
    private var bleRequested = false

    /**
     * ==================
     * Other vars       *
     * =================
     */
    var lockKey: Key? = null
    /**
     * Held so the response listener can pass the running request to unregisterDestroyCallback once
     * it completes.
     */
    var addAdminTask: ApiRequest<LockKeyResponse>? = null
    /**
     * Plays the same role as addAdminTask, for the editLock2 request sent by saveLockInfo.
     */
    var registerTask: ApiRequest<BaseResponse>? = null

    override fun getLayoutResId(): Int = R.layout.activity_init_lock

    /**
     * Wires the device list, the lock callback, the buttons and the broadcast receiver. The
     * adapter listener reads connectCallback only at click time, so assigning connectCallback
     * after attaching that listener still works.
     */
    override fun initListeners() {
        deviceAdapter?.setListener(object : LockListAdapter.OnLockClickListener {
            override fun onLockClick(position: Int, data: ExtendedBluetoothDevice) {
                // Tapping a lock row only shows a warning; initialization starts from the settings
                // button instead.
                AppUtils.instance.showAlert(this@InitLockActivity, getString(R.string.init_lock_forbid_alert))
            }

            override fun onSettingClick(position: Int, data: ExtendedBluetoothDevice) {
                if (AppUtils.instance.isNetworkAvailable(this@InitLockActivity)) {
                    // This progress dialog is dismissed by connectCallback on failure or error, or
                    // otherwise by the add-admin request listener once that request completes.
                    AppUtils.instance.showProgress(this@InitLockActivity)
                    val lockController = LockController()
                    lockController.initializeLock(this@InitLockActivity, data, connectCallback!!)
                } else {
                    AppUtils.instance.showAlert(
                            this@InitLockActivity,
                            getString(R.string.error_connection_offline))
                }
            }
        })
        // Receives the result of initializeLock. Failure and error both close the progress dialog
        // and show an alert. Success continues only when the payload is a LockInfo; other payloads
        // are ignored.
        connectCallback = object : LockCallback<DeviceWrapper> {
            override fun onFailure(lockAddress: String) {
                AppUtils.instance.dismissProgress()
                AppUtils.instance.showAlert(
                        this@InitLockActivity,
                        getString(R.string.bluetooth_failed))
            }

            override fun onError(error: Error) {
                AppUtils.instance.dismissProgress()
                AppUtils.instance.showAlert(this@InitLockActivity, error.description)
            }

            override fun onSuccess(response: DeviceWrapper) {
                if (response.payload is LockInfo) {
                    val lockInfo = response.payload as LockInfo
                    // requestAddAdmin shows a progress dialog, so it is posted to the main thread
                    // whatever thread delivers this callback.
                    runOnUiThread { requestAddAdmin(lockInfo) }
                }
            }
        }
        findViewById<ImageView>(ViewIds.init_lock_back_btn).setOnClickListener { _ -> onBackPressed() }
        findViewById<ButtonRegular>(ViewIds.init_lock_step1_next_btn).setOnClickListener { _ -> showDeviceStep() }
        // Save runs the network check first, then the name check, and sends the form only when
        // both pass.
        findViewById<ButtonRegular>(ViewIds.init_lock_step3_save_btn).setOnClickListener { _ ->
            if (AppUtils.instance.isNetworkAvailable(this@InitLockActivity)) {
                if (validateLockName()) {
                    saveLockInfo()
                }
            } else {
                AppUtils.instance.showAlert(
                        this@InitLockActivity,
                        getString(R.string.error_connection_offline))
            }
        }
        // Registered here and unregistered in onDestroy.
        registerReceiver(bleReceiver, createBleFilter())
    }

    /**
     * Start ble service
     */
    override fun startLoading() {
        // When sessionController.lockApi is null, the enable and service calls are skipped by ?.
        // but requestBluetoothScan still runs.
        if (!bleRequested) {
            bleRequested = true
            App.sessionController.lockApi?.requestBleEnable(this)
            App.sessionController.lockApi?.startBleService(this)
            requestBluetoothScan()
        }
    }

    /**
     * Both actions are registered, but bleReceiver handles only the device action; a disconnect
     * broadcast reaches onReceive and matches no branch.
     */
    private fun createBleFilter(): IntentFilter {
        val filter = IntentFilter()
        filter.addAction("co.sybera.app.ACTION_BLE_DEVICE")
        filter.addAction("co.sybera.app.ACTION_BLE_DISCONNECTED")
        return filter
    }

    /**
     * Init recylerview
     */
    override fun initViews() {
        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.init_lock_recycle_view).layoutManager = layoutManager
        // The adapter wraps scannedDevices, so that list must already have been assigned in
        // onCreate when this runs.
        deviceAdapter = LockListAdapter(this, scannedDevices)
        findViewById<RecyclerView>(ViewIds.init_lock_recycle_view).adapter = deviceAdapter
    }

    private var bleReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or null action becomes an empty string, which matches no branch and is
            // ignored.
            val action = intent?.action ?: ""
            when (action) {
                "co.sybera.app.ACTION_BLE_DEVICE" -> {
                    val deviceData = intent?.extras
                    if (deviceData != null) {
                        // Device broadcasts must carry the ExtendedBluetoothDevice under the
                        // DEVICE key; a missing value there throws a NullPointerException at
                        // device!!.
                        val device = deviceData.getParcelable<ExtendedBluetoothDevice>("DEVICE")
                        deviceAdapter!!.addOrUpdateDevice(device!!)
                    }
                }
            }
        }
    }

    /**
     * Go back from device page to the intro page
     */
    override fun onBackPressed() {
        // Child 0 leaves the activity and child 1 returns to the intro. Child 2 swallows the key,
        // so the success page can only be left through the save flow; showSuccessStep also hides
        // the back button.
        when (findViewById<ViewFlipper>(ViewIds.init_lock_flipper).displayedChild) {
            0 -> super.onBackPressed()
            1 -> {
                showIntroStep()
            }
            2 -> {
            }
        }
    }

    /**
     * Save lock info to store in local db
     */
    private fun requestAddAdmin(lockInfo: LockInfo) {
        // Builds the admin request and starts it inside apply. addAdminTask is also assigned
        // within apply, before initLock runs, so a listener that fires before apply returns still
        // unregisters this request rather than null.
        addAdminTask = (ApiRequest<LockKeyResponse>()).apply {
            listener = object : ResponseCallback<LockKeyResponse> {
                override fun onError(error: SdkException) {
                    unregisterDestroyCallback(addAdminTask)
                    if (this@InitLockActivity.isActive()) {
                        AppUtils.instance.dismissProgress()
                        if (error.message != null) {
                            AppUtils.instance.showAlert(
                                    this@InitLockActivity,
                                    error.message!!)
                        }
                    }
                }

                override fun onSuccess(response: LockKeyResponse) {
                    unregisterDestroyCallback(addAdminTask)
                    // Both listeners check isActive before touching dialogs, so a result arriving
                    // after the screen is gone only unregisters the request.
                    if (this@InitLockActivity.isActive()) {
                        AppUtils.instance.dismissProgress()
                        val token = PrefsUtils.getStringPref(this@InitLockActivity, "token")
                        // The stored token plus the lock MAC finds any earlier key for this lock.
                        // That key is then overwritten field by field instead of a second record
                        // being created.
                        var key = KeyRepository.findKeyByTokenAndLockMac(token, lockInfo.device!!.address)

                        if (key == null) {
                            key = Key()
                        }
                        // lockId and keyId must be present in the response; a missing one throws
                        // at !! before anything is stored.
                        key.lockId = response.lockId!!
                        key.keyId = response.keyId!!
                        key.accessToken = token
                        key.admin = true
                        key.lockVersion = lockInfo.lockVersion
                        key.lockName = lockInfo.device!!.name
                        key.lockMac = lockInfo.device!!.address
                        key.adminPs = lockInfo.adminPs
                        key.unlockKey = lockInfo.unlockKey
                        key.adminKeyboardPwd = lockInfo.adminKeyboardPwd
                        key.deletePwd = lockInfo.deletePwd
                        key.pwdInfo = lockInfo.pwdInfo
                        key.lockFlagPos = 0
                        // A missing timestamp or specialValue is stored as 0.
                        key.timestamp = lockInfo.timestamp ?: 0
                        key.aesKeystr = lockInfo.aesKeyStr
                        key.keyType = lockInfo.specialValue ?: 0
                        key.createTime = TimeZone.getDefault().getOffset(System.currentTimeMillis()).toLong()
                        key.lockAlias = lockInfo.modelNumber
                        key.keyAlias = lockInfo.hardwareRevision
                        key.groupName = lockInfo.firmwareRevision
                        key.lockFlag = lockInfo.device!!.batteryCapacity
                        key.active = false
                        KeyRepository.insertKey(key)
                        // lockKey is kept for pushKeyToLock, syncLockTime and saveLockInfo, which
                        // all dereference it with !!. reload_db is set to true after each write to
                        // KeyRepository, both here and in saveLockInfo.
                        this@InitLockActivity.lockKey = key

                        PrefsUtils.putBooleanPref(this@InitLockActivity, "reload_db", true)

                        // Push initial key value to the lock
                        pushKeyToLock()

                        // The success step is shown right away, without waiting for
                        // pushKeyToLock's callback.
                        showSuccessStep()
                    }
                }
            }
            addAdminTask = this
            AppUtils.instance.showProgress(this@InitLockActivity)
            registerDestroyCallback(this)
            initLock(lockInfo, lockInfo.device!!.name)
        }
    }

    /**
     * Push key values to lock
     */
    private fun pushKeyToLock() {
        // Sets the auto-lock time to 0 on lockKey's lock. Only on success does it chain to
        // syncLockTime; errors are just logged, and onFailure does nothing.
        val lockController = LockController()
        lockController.setAutoLockTime(this, lockKey!!, 0, object : LockCallback<DeviceWrapper> {
            override fun onError(error: Error) {
                AppUtils.instance.logMessage(
                        Log.ERROR,
                        "ERROR LOCK : ${error.errorCode} DESC : ${error.description}")
            }

            override fun onFailure(lockAddress: String) {}

            override fun onSuccess(response: DeviceWrapper) {
                syncLockTime()
            }
        })
    }

    /**
     * Save lock info
     */
    private fun saveLockInfo() {
        // The three form fields are read when save is pressed. City and address are sent even if
        // empty, since only the name is validated.
        val lockName = findViewById<EditTextRegular>(ViewIds.init_lock_lock_name_text).text.toString()
        val city = findViewById<EditTextRegular>(ViewIds.init_lock_city_text).text.toString()
        val address = findViewById<EditTextRegular>(ViewIds.init_lock_address_text).text.toString()
        registerTask = (ApiRequest<BaseResponse>()).apply {
            listener = object : ResponseCallback<BaseResponse> {
                override fun onError(error: SdkException) {
                    AppUtils.instance.dismissProgress()
                    unregisterDestroyCallback(registerTask)
                    if (this@InitLockActivity.isActive()) {
                        if (error.message != null) {
                            AppUtils.instance.showAlert(
                                    this@InitLockActivity,
                                    error.message!!)
                        }
                    }
                }

                override fun onSuccess(response: BaseResponse) {
                    unregisterDestroyCallback(registerTask)
                    if (this@InitLockActivity.isActive()) {
                        AppUtils.instance.dismissProgress()
                        // The name, city and address go into lockType, extra and remark of the key
                        // created in requestAddAdmin, so this step requires that request to have
                        // succeeded first. extraInfo is cleared.
                        lockKey!!.lockType = lockName
                        lockKey!!.extra = city
                        lockKey!!.remark = address
                        lockKey!!.extraInfo = ""
                        KeyRepository.insertKey(lockKey)
                        PrefsUtils.putBooleanPref(this@InitLockActivity, "reload_db", true)
                        // The activity finishes only when the user dismisses this alert.
                        AppUtils.instance.showAlertWithListener(
                                this@InitLockActivity,
                                "Data sucessfully registered",
                                "OK",
                                object : AlertDialogFragment.AlertListener {
                                    override fun onDismiss() {
                                        this@InitLockActivity.finish()
                                    }
                                })
                    }
                }
            }
            registerTask = this
            AppUtils.instance.showProgress(this@InitLockActivity)
            registerDestroyCallback(this)
            // lockId is sent as a string.
            editLock2(
                    lockID = lockKey!!.lockId.toString(),
                    lockName = lockName,
                    lockCity = city,
                    lockAddress = address)
        }
    }

    /**
     * Returns false and shows an alert when the name field is empty; no other field is checked.
     */
    private fun validateLockName(): Boolean {
        var isValid = true
        val lockName = findViewById<EditTextRegular>(ViewIds.init_lock_lock_name_text)
        if (InputValidator.instance.isViewTextEmpty(lockName)) {
            isValid = false
            AppUtils.instance.showAlert(this@InitLockActivity, getString(R.string.init_lock_name_error_empty))
        }
        return isValid
    }

    /**
     * Set the lock time after binding the lock
     */
    private fun syncLockTime() {
        val lockController = LockController()
        // LockErrorLogger only logs errors and ignores both success and failure, so this is the
        // last step of the chain started by pushKeyToLock.
        lockController.setLockTime(this, lockKey!!, LockErrorLogger())
    }

    /**
     * Show intro step
     */
    private fun showIntroStep() {
        findViewById<ImageView>(ViewIds.init_lock_back_btn).visibility = View.VISIBLE
        findViewById<ViewFlipper>(ViewIds.init_lock_flipper).displayedChild = 0
    }

    /**
     * Show device selection step
     */
    private fun showDeviceStep() {
        findViewById<ImageView>(ViewIds.init_lock_back_btn).visibility = View.VISIBLE
        findViewById<ViewFlipper>(ViewIds.init_lock_flipper).displayedChild = 1
        // Redraws the list each time this step is entered.
        deviceAdapter?.notifyDataSetChanged()
    }

    /**
     * Show Register success step
     */
    private fun showSuccessStep() {
        findViewById<ImageView>(ViewIds.init_lock_back_btn).visibility = View.GONE
        findViewById<ViewFlipper>(ViewIds.init_lock_flipper).displayedChild = 2
    }

    /**
     * Nested rather than inner, so it holds no reference to the activity.
     */
    class LockErrorLogger : LockCallback<DeviceWrapper> {
        override fun onFailure(lockAddress: String) {}

        override fun onError(error: Error) {
            AppUtils.instance.logMessage(
                    Log.ERROR,
                    "ERROR LOCK : ${error.errorCode} DESC : ${error.description}")
        }

        override fun onSuccess(response: DeviceWrapper) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // State is reset before super.onCreate, so scannedDevices exists and bleRequested is false
        // before any base-class creation code runs.
        bleRequested = false
        scannedDevices = ArrayList()
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // Pairs with the registerReceiver call in initListeners.
        unregisterReceiver(bleReceiver)
        super.onDestroy()
    }
}
