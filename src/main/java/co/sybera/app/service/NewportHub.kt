/*
 * Runs as a Firebase messaging service that turns push messages into lock commands and runs them
 * one at a time over Bluetooth, reporting passcode changes and lock records to the server.
 * onMessageReceived builds a LockCommand and appends it to pendingMessages, then calls
 * processNextMessage. processNextMessage takes the front command and passes it to executeCommand
 * only while App.sessionController is neither busy nor reconnecting. Each lock operation sets busy
 * before it starts, and the passcode and history callbacks call continueProcessing to pull the
 * next command. Hub mode means the stored HUB_TOKEN differs from the empty string: onCreate stops
 * the service outside it, and otherwise starts a 20 s retry loop that drains the queue.
 */
package co.sybera.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.util.Log
import androidx.core.app.NotificationCompat
import co.sybera.app.App
import co.sybera.app.R
import co.sybera.app.activity.MainActivity
import app.api.request.ApiRequest
import app.api.request.LockController
import app.network.LockCallback
import app.network.callback.ResponseCallback
import app.lock.model.LockCommand
import app.ble.DeviceWrapper
import app.error.SdkException
import app.api.BaseResponse
import app.api.EmptyResponse
import app.api.KeyListResponse2
import app.api.PasscodeListResponse
import app.lock.data.KeyRepository
import app.util.AppUtils
import app.util.PrefsUtils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ttlock.bl.sdk.entity.Error
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Collections
import java.util.Date

class NewportHub : FirebaseMessagingService() {
    /**
     * Each of these three holds the most recent request of its kind and is replaced on every call
     * to registerHub, requestKeyUpdate or uploadLockRecords.
     */
    var registerRequest: ApiRequest<EmptyResponse>? = null
    var keyUpdateRequest: ApiRequest<KeyListResponse2>? = null
    var uploadRequest: ApiRequest<BaseResponse>? = null
    /**
     * Shared by the passcode and history commands; unlock and lock build their own LockController
     * for each call.
     */
    val lockSdk = LockController()

    /**
     * FIFO queue. processNextMessage takes from the front, and onMessageReceived appends to the
     * back, on the messaging thread.
     */
    var pendingMessages: MutableList<LockCommand> = Collections.synchronizedList(ArrayList())

    /** Runs the periodic check until onDestroy removes it. */
    private var periodicHandler: Handler? = null

    /**
     * Sends the new messaging token to the server together with the stored hub id and hub token.
     * The answer goes to EmptyCallback and is dropped.
     */
    fun registerHub(token: String) {
        val hubId = PrefsUtils.getStringPref(
            App.sessionController.context,
            PrefsUtils.HUB_ID
        )
        val hubToken = PrefsUtils.getStringPref(
            App.sessionController.context,
            PrefsUtils.HUB_TOKEN
        )
        val request = ApiRequest<EmptyResponse>()
        request.setListener(EmptyCallback())
        registerRequest = request
        request.updateDeviceId(hubId, hubToken, token)
    }

    /**
     * Starts an asynchronous fetch of this hub's keys and returns at once. The key store changes
     * only later, when KeyUpdateCallback receives the list.
     */
    fun requestKeyUpdate() {
        val keyRequest = ApiRequest<KeyListResponse2>()
        keyRequest.setListener(KeyUpdateCallback())
        keyUpdateRequest = keyRequest
        val hubId = PrefsUtils.getStringPref(
            App.sessionController.context,
            PrefsUtils.HUB_ID
        )
        val hubToken = PrefsUtils.getStringPref(
            App.sessionController.context,
            PrefsUtils.HUB_TOKEN
        )
        keyRequest.getKeys2(hubId, hubToken)
    }

    /**
     * Uploads the operation log cached under the "lock_records" preference for lockId.
     * RecordUploadCallback clears that preference after a successful upload.
     */
    fun uploadLockRecords(lockId: String) {
        val apiRequest = ApiRequest<BaseResponse>()
        apiRequest.setListener(RecordUploadCallback())
        uploadRequest = apiRequest

        val lockOperateLog =
            PrefsUtils.getStringPref(App.sessionController.context, "lock_records")

        // A null, empty or "[]" log is not sent. The preference is reset to an empty string
        // instead, so the next read sees the same empty state.
        if (lockOperateLog == null || lockOperateLog.isEmpty()) {
            PrefsUtils.putStringPref(App.sessionController.context, "lock_records", "")
            AppUtils.instance.logMessage(Log.ERROR, "UPLOAD OPERATE EMPTY")
        } else if (lockOperateLog == "[]") {
            PrefsUtils.putStringPref(App.sessionController.context, "lock_records", "")
            AppUtils.instance.logMessage(Log.ERROR, "UPLOAD OPERATE EMPTY")
        } else {
            AppUtils.instance.logMessage(Log.ERROR, "UPLOAD OPERATE API CALLED")
            uploadRequest?.uploadRecordLog(lockId, lockOperateLog)
        }
    }

    /**
     * A null token also passes this check, because null != "" is true. Outside hub mode the
     * service asks to be stopped and skips super.onCreate, the notification and the periodic
     * check.
     */
    override fun onCreate() {
        if (PrefsUtils.getStringPref(
                App.sessionController.context,
                PrefsUtils.HUB_TOKEN
            ) != ""
        ) {
            AppUtils.instance.logMessage(Log.INFO, "Hub service started")
            super.onCreate()
            showNotification("Harborline Hub is running")
            startPeriodicCheck()
        } else {
            stopService(Intent(App.sessionController.context, NewportHub::class.java))
        }
    }

    override fun onDestroy() {
        AppUtils.instance.logMessage(Log.INFO, "Hub service stopped")
        // Removes the self-reposting runnable from startPeriodicCheck; without this it would keep
        // firing after the service ends.
        periodicHandler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Logged before the hub-mode check, so a message that arrives outside hub mode still
        // appears in the log.
        AppUtils.instance.logMessage(
            Log.INFO,
            "receiving message " + remoteMessage.data.get("command")
        )
        // In hub mode the data map must hold "lockId" and "command", or !! throws here. A missing
        // "parameter" becomes the empty string.
        if (PrefsUtils.getStringPref(
                App.sessionController.context,
                PrefsUtils.HUB_TOKEN
            ) != ""
        ) {
            val command = LockCommand(
                remoteMessage.data.get("lockId")!!,
                remoteMessage.data.get("command")!!,
                remoteMessage.data.get("parameter") ?: ""
            )
            AppUtils.instance.logMessage(Log.INFO, command.command)
            // The command is appended before the run attempt. If a command is already busy, this
            // one waits until a callback or the periodic check calls processNextMessage.
            pendingMessages.add(command)
            processNextMessage()
            showNotification("received: " + remoteMessage.data.get("command"))
        } else {
            // Outside hub mode the message is only logged and shown; it is never queued.
            AppUtils.instance.logMessage(Log.ERROR, "Receiving message while not in hub mode")
            showNotification("received: " + remoteMessage.data.get("command"))
        }
    }

    /**
     * Called when the messaging token changes, so the server always has the token this device
     * currently uses.
     */
    override fun onNewToken(token: String) {
        registerHub(token)
    }

    /**
     * Dispatches on command through separate if-checks rather than a when. An unknown command
     * matches nothing and returns without calling processNextMessage, so the queue waits for the
     * next message or periodic check.
     */
    fun executeCommand(lockId: String?, command: String, parameter:String?) {
        AppUtils.instance.logMessage(Log.INFO, "Processing command " + command)
        AppUtils.instance.logMessage(Log.INFO, "lockId " + lockId)
        AppUtils.instance.logMessage(Log.INFO, "parameter " + parameter)
        // updateKeys does not set busy and goes straight on to the next queued command, which may
        // run before the new key list is stored.
        if (command == "updateKeys") {
            requestKeyUpdate()
            processNextMessage()
        }
        var parameters = JSONObject()

        // A null parameter is not parsed. Invalid JSON, including an empty string, is only logged
        // and leaves parameters as an empty object, so later optLong and optString calls return 0
        // and "".
        if (parameter != null) try {
            parameters = JSONObject(parameter)
        } catch (e: JSONException) {
            AppUtils.instance.logMessage(Log.ERROR, e.message)
        }

        // A null lockId also passes the != "" test. The key is looked up by the hub token and
        // lockId.
        if (command == "unlock" && lockId != "" && parameter!=null) {
            val key = KeyRepository.findKeyByTokenAndLockId(
                PrefsUtils.getStringPref(
                    App.sessionController.context,
                    PrefsUtils.HUB_TOKEN
                ), lockId
            )
            // With no stored key for this lock, the command is dropped and the next one is tried.
            if (key != null) {
                // validUntil is read as epoch milliseconds. A missing field gives 0.
                val validUntil = parameters.optLong("validUntil");
                // These callbacks only log. Unlike the passcode and history callbacks, they do not
                // advance the queue; that happens on the next message or periodic check, once busy
                // no longer blocks it.
                val callback = object : LockCallback<DeviceWrapper> {
                    override fun onFailure(lockAddress: String) {
                        AppUtils.instance.logMessage(
                            Log.INFO,
                            resources.getString(R.string.bluetooth_failed)
                        )
                    }

                    override fun onError(error: Error) {
                        AppUtils.instance.logMessage(
                            Log.ERROR,
                            "ERROR LOCK : " + error.errorCode + " DESC : " + error.description
                        )
                    }

                    override fun onSuccess(response: DeviceWrapper) {
                        AppUtils.instance.logMessage(
                            Log.INFO,
                            resources.getString(R.string.unlock_success)
                        )
                    }
                }
                val date: Date = Date()
                date.time = validUntil
                val now = Date()
                // The command runs only before its deadline. For example, validUntil 0 from a
                // missing field lies at the epoch, is never after now, and the command is
                // rejected.
                if (date.after(now)) {
                    // Set before the Bluetooth call, so processNextMessage starts no other command
                    // while the lock is being worked.
                    App.sessionController.busy = true
                    LockController().unlock(this, key, callback)
                } else {
                    AppUtils.instance.logMessage(
                        Log.ERROR,
                        "Time validity exceeded! Request valid until " + date + " | now it's " + Date()
                    )
                    // An expired request is skipped and the queue moves on at once.
                    processNextMessage()
                }

            } else {
                processNextMessage()
            }
        }
        // Works the same way as unlock, but calls lockDevice and logs lock_success.
        if (command == "lock" && lockId != "" && parameter!=null) {
            val key = KeyRepository.findKeyByTokenAndLockId(
                PrefsUtils.getStringPref(
                    App.sessionController.context,
                    PrefsUtils.HUB_TOKEN
                ), lockId
            )
            if (key != null) {
                val validUntil = parameters.optLong("validUntil");
                val callback = object : LockCallback<DeviceWrapper> {
                    override fun onFailure(lockAddress: String) {
                        AppUtils.instance.logMessage(
                            Log.INFO,
                            resources.getString(R.string.bluetooth_failed)
                        )
                    }

                    override fun onError(error: Error) {
                        AppUtils.instance.logMessage(
                            Log.ERROR,
                            "ERROR LOCK : " + error.errorCode + " DESC : " + error.description
                        )
                    }

                    override fun onSuccess(response: DeviceWrapper) {
                        AppUtils.instance.logMessage(
                            Log.INFO,
                            resources.getString(R.string.lock_success)
                        )
                    }
                }
                val date: Date = Date()
                date.time = validUntil
                if (date.after(Date())) {
                    App.sessionController.busy = true
                    LockController().lockDevice(this, key, callback)
                } else {
                    AppUtils.instance.logMessage(Log.ERROR, "Time validity exceeded")
                    AppUtils.instance.logMessage(Log.ERROR, date.toString())
                    AppUtils.instance.logMessage(Log.ERROR, Date().toString())
                    processNextMessage()
                }
            } else {
                processNextMessage()
            }
        }
        // This check tests parameter against "" instead of null. A null parameter therefore passes
        // and leaves parameters empty, which gives passcode "" and start and end dates of 0.
        if (command == "addPasscode" && lockId != "" && parameter != "") {

            val key = KeyRepository.findKeyByTokenAndLockId(
                PrefsUtils.getStringPref(
                    App.sessionController.context,
                    PrefsUtils.HUB_TOKEN
                ), lockId
            )
            if (key != null) {

                // Both dates are epoch milliseconds, passed to the lock unchanged and sent to the
                // server as strings.
                val startDate = parameters.optLong("startDate")
                val endDate = parameters.optLong("endDate")
                val passcode = parameters.optString("passcode")
                val label = parameters.optString("labelPasscode");

                // The server report is built before the lock call but sent only from onSuccess, so
                // the server learns of a passcode only after the lock has accepted it.
                val hubJSON = JSONObject()
                hubJSON.put("process", "addPasscode")
                hubJSON.put("lockId", lockId)
                hubJSON.put("keyboardPwd", passcode)
                hubJSON.put("startdate", startDate.toString())
                hubJSON.put("enddate", endDate.toString())
                hubJSON.put("addType", "1")
                // addDate records when the hub handled the command, taken from AppUtils' clock.
                hubJSON.put(
                    "addDate",
                    AppUtils.instance.currentTimeMillis().toString()
                )
                hubJSON.put("label", label)

                App.sessionController.busy = true

                this.lockSdk.addTemporaryPasscode(
                    this@NewportHub,
                    key,
                    passcode,
                    startDate,
                    endDate,
                    object : LockCallback<DeviceWrapper> {
                        // Every outcome ends in continueProcessing, so a Bluetooth failure, a lock
                        // error or either server reply moves the queue on.
                        override fun onFailure(lockAddress: String) {
                            AppUtils.instance.logMessage(
                                Log.INFO,
                                this@NewportHub.resources.getString(R.string.passcode_create_bluetooth_failed)
                            )
                            continueProcessing()
                        }

                        override fun onError(error: Error) {
                            AppUtils.instance.logMessage(Log.INFO, "Add Passcode failed")
                            continueProcessing()
                        }

                        // A new request is created for each report and is not stored in a field.
                        override fun onSuccess(response: DeviceWrapper) {
                            val request: ApiRequest<BaseResponse> = ApiRequest<BaseResponse>()
                            request!!.setListener(
                                object : ResponseCallback<BaseResponse> {
                                    override fun onError(error: SdkException) {
                                        AppUtils.instance.logMessage(
                                            Log.INFO,
                                            error.message
                                        )
                                        continueProcessing()
                                    }

                                    override fun onSuccess(response: BaseResponse) {
                                        AppUtils.instance.logMessage(
                                            Log.INFO,
                                            "Add Passcode successful"
                                        )
                                        continueProcessing()
                                    }

                                })
                            // hubCallback2 sends the JSON text. Its reply goes to the listener set
                            // above.
                            request!!.hubCallback2(hubJSON.toString())

                        }

                    })
            } else {
                processNextMessage()
            }
        }
        if (command == "deletePasscode" && lockId != "" && parameter != "") {

            val key = KeyRepository.findKeyByTokenAndLockId(
                PrefsUtils.getStringPref(
                    App.sessionController.context,
                    PrefsUtils.HUB_TOKEN
                ), lockId
            )
            if (key != null) {

                // passcode identifies the code to remove on the lock. passcodeId identifies it in
                // the server report.
                val passcode = parameters.optString("passcode");
                val passcodeId = parameters.optString("passcodeId");

                val hubJSON = JSONObject()
                hubJSON.put("process", "deletePasscode")
                // If lockId is null, toString() puts the text "null" into the report.
                hubJSON.put("lockId", lockId.toString())
                hubJSON.put("keyboardPwdId", passcodeId)

                App.sessionController.busy = true

                this.lockSdk.deleteKeyboardPassword(
                    this@NewportHub,
                    key,
                    passcode,
                    3,
                    object : LockCallback<DeviceWrapper> {
                        override fun onFailure(lockAddress: String) {
                            AppUtils.instance.logMessage(Log.INFO, "Bluetooth not in range")
                            continueProcessing();
                        }

                        override fun onError(error: Error) {
                            AppUtils.instance.logMessage(Log.INFO, "Delete Passcode failed")
                            continueProcessing();
                        }

                        // passcodeId must be an integer string, or toInt() throws here, inside the
                        // lock callback. This includes the empty string that optString returns for
                        // a missing field.
                        override fun onSuccess(response: DeviceWrapper) {
                            val passcodeResponse = PasscodeListResponse()
                            val passcodeItem = passcodeResponse.PasscodeItem()
                            passcodeItem.keyboardPwdId = passcodeId.toInt()
                            passcodeItem.lockId = lockId?.toInt()

                            // The server is told about the deletion only after the lock confirms
                            // it. Either reply continues the queue.
                            val request: ApiRequest<BaseResponse> = ApiRequest<BaseResponse>()
                            request!!.setListener(
                                object : ResponseCallback<BaseResponse> {
                                    override fun onError(error: SdkException) {
                                        AppUtils.instance.logMessage(
                                            Log.INFO,
                                            error.message
                                        )
                                        continueProcessing()
                                    }

                                    override fun onSuccess(response: BaseResponse) {
                                        AppUtils.instance.logMessage(
                                            Log.INFO,
                                            "Delete Passcode successful"
                                        )
                                        continueProcessing()
                                    }

                                })
                            request!!.hubCallback2(hubJSON.toString())
                        }

                    }
                )
            } else {
                processNextMessage()
            }
        }
        // No lockId or parameter check is made here, so a null key from the lookup is passed on to
        // getOperateLog.
        if (command == "syncHistory") {
            val key = KeyRepository.findKeyByTokenAndLockId(
                PrefsUtils.getStringPref(
                    App.sessionController.context,
                    PrefsUtils.HUB_TOKEN
                ), lockId
            )
            App.sessionController.busy = true
            // Reads the operation log from the lock. All three callbacks continue the queue.
            lockSdk.getOperateLog(
                this,
                key,
                object : LockCallback<DeviceWrapper> {
                    override fun onFailure(lockAddress: String) {
                        AppUtils.instance.logMessage(Log.ERROR, "RELOAD RECORD DISCONNECTED")
                        continueProcessing();
                    }

                    override fun onError(error: Error) {
                        AppUtils.instance.logMessage(Log.ERROR, "RELOAD RECORD FAILED")
                        continueProcessing();
                    }

                    override fun onSuccess(response: DeviceWrapper) {
                        // Uploads whatever is cached under "lock_records" for this lock. The
                        // upload runs on its own, so continueProcessing does not wait for it.
                        uploadLockRecords(lockId!!);
                        continueProcessing();
                    }
                }
            )
            // busy was just set, so this call starts nothing unless busy has been cleared by then.
            processNextMessage()
        }

    }

    /**
     * Starts at most one command per call and does nothing on an empty queue or while busy or
     * reconnecting. The command is removed before it runs, so a failed command is never retried.
     * One thread at a time, so two commands never start together.
     */
    @Synchronized
    fun processNextMessage(){
        AppUtils.instance.logMessage(
            Log.INFO,
            "Processing Messages (queue length: " + pendingMessages.size.toString() + ")"
        )
        if (pendingMessages.size > 0) {
            if (!App.sessionController.busy && !App.sessionController.isReconnecting) {
                // first() is index 0, and remove(command) deletes the first equal element, which
                // is that same front entry.
                val command = pendingMessages.first()
                pendingMessages.remove(command)
                AppUtils.instance.logMessage(Log.INFO, "Current messages queue length: " + pendingMessages.size.toString());
                // This runs while the monitor is held. Branches that call processNextMessage
                // directly re-enter it, because JVM monitors are reentrant. For example, three
                // queued commands with no stored key recurse three levels deep until the queue is
                // empty.
                executeCommand(command.lockId, command.command, command.parameter)

            }
        }

    }

    /**
     * Called by SDK callbacks and the periodic check to advance the queue, taking the same lock as
     * processNextMessage.
     */
    private fun continueProcessing() {
        processNextMessage();
    }


    /**
     * Every 20000 ms (20 s) retries the queue in hub mode, so commands left waiting on busy still
     * run. The runnable re-posts itself until onDestroy removes it from the Handler.
     */
    fun startPeriodicCheck() {
        // The no-argument Handler binds to the calling thread's Looper. Called from onCreate, that
        // is the main thread, so the retries run there.
        val h = Handler()
        periodicHandler = h
        val delay = 20000 //milliseconds

        h.postDelayed(object : Runnable {
            override fun run() {
                // Outside hub mode the check skips the queue but still re-posts, so the loop keeps
                // running until onDestroy.
                if (PrefsUtils.getStringPref(
                        App.sessionController.context,
                        PrefsUtils.HUB_TOKEN
                    ) != ""
                ) {
                    continueProcessing()
                }
                h.postDelayed(this, delay.toLong())
            }
        }, delay.toLong())
    }


    /**
     * Create and show a simple notification with the given text.
     *
     * @param messageBody text shown in the notification.
     */
    fun showNotification(messageBody: String) {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 and flags 0 give every notification the same PendingIntent, which opens
        // MainActivity and clears any activities above it.
        val pendingIntent = PendingIntent.getActivity(
            this,
            /* Request code */ 0,
            intent,
            0
        )

        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_stat_device_access_access_time)
            .setContentTitle("Harborline Hub")
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Default channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )

            notificationManager.createNotificationChannel(channel)
        }

        // The fixed id 0 means each new notification replaces the previous one rather than
        // stacking.
        notificationManager.notify(/* ID of notification */ 0, notificationBuilder.build())
    }
}
