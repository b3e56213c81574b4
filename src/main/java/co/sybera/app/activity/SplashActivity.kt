/*
 * Shows a splash screen for a fixed delay, then picks the next screen. LoadTask sleeps off the UI
 * thread and calls routeToNextScreen if the activity is still active; onPause cancels it. Routing
 * schedules the ExpiredBroadCast alarm and looks for a credential file. A file holding a password
 * starts an asynchronous hub sign-in whose callbacks choose the screen. Otherwise a stored token
 * leads to MainActivity and its absence to LandingActivity.
 */
package co.sybera.app.activity

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import app.api.HubUserResponse
import app.error.SdkException
import app.api.request.ApiRequest
import app.network.callback.ResponseCallback
import app.util.AppConstants
import app.util.AppUtils
import app.util.PrefsUtils
import co.sybera.app.R
import co.sybera.app.base.BaseActivity
import co.sybera.app.service.ExpiredBroadCast
import co.sybera.app.view.VersionTextView
import com.google.firebase.iid.FirebaseInstanceId
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Calendar

class SplashActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, SplashActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(intent)
        }

        /**
         * Holds the activity only weakly, so a pending sleep does not keep a finished splash
         * screen in memory.
         */
        class LoadTask(
                context: SplashActivity
        ) : AsyncTask<String, String, String>() {

            private val contextRef = WeakReference(context)

            override fun doInBackground(vararg params: String?): String? {

                try {
                    // Blocks this worker thread for delayMillis, 2000 ms; cancel(true) from
                    // onPause interrupts it, and the interruption is logged.
                    Thread.sleep(contextRef.get()!!.delayMillis.toLong())
                } catch (e: InterruptedException) {
                    AppUtils.instance.logThrowable(e)
                }
                return null
            }

            /**
             * AsyncTask skips this for a cancelled task, and the isActive check skips routing for
             * an activity that is no longer active.
             */
            override fun onPostExecute(result: String?) {
                super.onPostExecute(result)
                val context = contextRef.get()!!
                if (context.isActive()) {
                    context.routeToNextScreen()
                }
            }
        }
    }

    val delayMillis = 2000
    private var loadTask: AsyncTask<String, String, String>? = null

    /** Set when the credential file starts a hub sign-in: its answer routes onward. */
    private var hubSignIn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    public override fun startLoading() {
        findViewById<VersionTextView>(R.id.txt_version).visibility = View.GONE
        PrefsUtils.putStringPref(appContext, "unlock_address", "")
        // Runs on the thread pool executor rather than the default serial one, so it does not wait
        // behind other AsyncTasks.
        loadTask = LoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun initViews() {
    }

    override fun onPause() {
        super.onPause()
        // Stops the delay when the activity leaves the foreground, so no routing follows a pause.
        cancelLoading()
    }

    override fun initListeners() {
    }

    private fun cancelLoading() {
        if (loadTask != null)
            loadTask!!.cancel(true)
    }

    fun routeToNextScreen() {
        runOnUiThread {
            val intent = Intent(this@SplashActivity, ExpiredBroadCast::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // FLAG_UPDATE_CURRENT reuses one PendingIntent for this request code, and cancelling
            // it first replaces any earlier alarm; the trigger time is now, so the broadcast fires
            // at once.
            val pending = PendingIntent.getBroadcast(this@SplashActivity, AppConstants.maxSmallValue, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val calendar = Calendar.getInstance()
            val alarm = this@SplashActivity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarm.cancel(pending)
            alarm.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pending)
            AppUtils.instance.logMessage(Log.INFO, "Environment.getExternalStorageDirectory() = ${Environment.getExternalStorageDirectory()}")
            AppUtils.instance.logMessage(Log.INFO, "getExternalFilesDir(null) = ${this@SplashActivity.getExternalFilesDir(null)}")
            AppUtils.instance.logMessage(Log.INFO, "Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) = ${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)}")
            // The else-if chain processes only the first location where the file exists: shared
            // external storage, then the app's external files directory, then a fixed sdcard path.
            if (File(Environment.getExternalStorageDirectory(), "Newport/credential.txt").exists()) {
                processCredentialFile(
                    Environment.getExternalStorageDirectory().toString(),
                    "Newport/credential.txt"
                )
            } else if (File(this@SplashActivity.getExternalFilesDir(null), "Newport/credential.txt").exists()) {
                processCredentialFile(
                    this@SplashActivity.getExternalFilesDir(null)!!.toString(),
                    "Newport/credential.txt"
                )
            } else if (File("/storage/sdcard0/", "Newport/credential.txt").exists()) {
                processCredentialFile("/storage/sdcard0/", "Newport/credential.txt")
            }
            // A started hub sign-in handles routing and finishing through its callbacks, so the
            // token check is skipped.
            if (hubSignIn) return@runOnUiThread
            val token = PrefsUtils.getStringPref(appContext, "token")
            if (token.isNullOrEmpty()) {
                LandingActivity.start(this@SplashActivity)
            } else {
                MainActivity.startFromContext(this@SplashActivity)
            }
            this@SplashActivity.finish()
        }
    }

    // Reads "username,password" from the credential file and signs in as a hub.
    private fun processCredentialFile(dir: String, path: String) {
        AppUtils.instance.logMessage(Log.INFO, "Processing file: $dir / $path")
        val f = File(dir, path)
        try {
            val mainIntent = Intent(this, MainActivity::class.java)
            val dataFromFile = f.readText()
            AppUtils.instance.logMessage(Log.INFO, "dataFromFile length = ${dataFromFile.length}")
            // The text is split on commas: "user,pass" gives username user and password pass. With
            // no comma the password is empty and nothing else happens.
            val credential = dataFromFile.split(",")
            val username = credential[0]
            val password = credential.getOrElse(1) { "" }
            AppUtils.instance.logMessage(Log.INFO, "username = $username, password = ***")
            // The stored hub id, open id, hub mode and token are reset before the request, so a
            // failed sign-in leaves no previous session behind.
            if (password != "") {
                PrefsUtils.putStringPref(appContext, "hub_id", "")
                PrefsUtils.putStringPref(appContext, "open_id", "")
                PrefsUtils.putBooleanPref(appContext, "hub_mode", false)
                PrefsUtils.putStringPref(appContext, "token", "")
                val request = ApiRequest<HubUserResponse>()
                request.setListener(object : ResponseCallback<HubUserResponse> {
                    // On success the hub id and user id are stored and hub mode is switched on.
                    // The Firebase token saved as "hub_token" is copied into "token" before
                    // MainActivity opens.
                    override fun onSuccess(data: HubUserResponse) {
                        AppUtils.instance.logMessage(Log.INFO, "Hub ID = ${data.hubId}")
                        PrefsUtils.putStringPref(appContext, "hub_id", data.hubId!!.toString())
                        PrefsUtils.putIntPref(appContext, "open_id", data.userId!!)
                        PrefsUtils.putBooleanPref(appContext, "hub_mode", true)
                        PrefsUtils.putStringPref(appContext, "token", PrefsUtils.getStringPref(appContext, "hub_token"))
                        this@SplashActivity.startActivity(mainIntent)
                        this@SplashActivity.finish()
                    }

                    override fun onError(error: SdkException) {
                        AppUtils.instance.logMessage(Log.INFO, "Failed logging in as hub")
                        LandingActivity.start(this@SplashActivity)
                        this@SplashActivity.finish()
                    }
                })
                // Set before the asynchronous token request, so routeToNextScreen, which continues
                // right after this returns, leaves routing to the callbacks.
                hubSignIn = true
                FirebaseInstanceId.getInstance().instanceId
                        .addOnCompleteListener { result ->
                            if (result.isSuccessful) {
                                // The Firebase instance token is saved and passed to addHub along
                                // with the credentials; a failed token request goes straight to
                                // LandingActivity.
                                PrefsUtils.putStringPref(appContext, "hub_token", result.result!!.token)
                                AppUtils.instance.logMessage(Log.INFO, "successfully getting HUB_TOKEN, proceeding to sign_in process, username = $username, password = ***")
                                request.addHub(result.result!!.token, username, password, "", "", "")
                            } else {
                                LandingActivity.start(this@SplashActivity)
                                this@SplashActivity.finish()
                            }
                        }
                // The file is deleted right after the request starts, without waiting for its
                // answer, so it is read only once.
                f.delete()
            }
        } catch (e: IOException) {
            // A read failure is only logged; hubSignIn stays false, so the normal token routing
            // still runs.
            AppUtils.instance.logMessage(Log.INFO, "Error reading $f")
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_splash_screen
    }
}
