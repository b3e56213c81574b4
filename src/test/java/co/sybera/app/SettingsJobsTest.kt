/*
 * Drives the settings pages opened from MainActivity's side drawer under Robolectric and checks
 * each result on screen and again on the local server or in the app's stored state. Each test
 * seeds an account through TestSupport or LockFixtures, builds MainActivity with main(), taps a
 * drawer row with openPage, and then does what the system would do: it answers camera, gallery and
 * permission requests with receiveResult, runs started services and fires alarms by hand. setUp
 * must run first so the server is up and no simulated lock is left from an earlier test.
 * Robolectric's queues of started activities and services lose each entry when it is read, so the
 * helpers drain them in a careful order.
 */
package co.sybera.app

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.test.core.app.ApplicationProvider
import app.lock.data.KeyRepository
import app.lock.data.NotificationRepository
import app.util.AppUtils
import app.util.PrefsUtils
import co.sybera.app.TestSupport.alert
import co.sybera.app.TestSupport.shows
import co.sybera.app.activity.MainActivity
import co.sybera.app.service.ExpiredBroadCast
import co.sybera.app.service.StarterAlarmService
import co.sybera.app.view.CustomSpinnerView
import co.sybera.app.view.PhotoSelectorView
import com.ttlock.bl.sdk.api.SimulatedLocks
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar

/** The settings jobs, from the drawer of MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Both getters return the same application context, but typed as Application so shadowOf
     * yields the ShadowApplication whose started-activity, started-service and permission state
     * the helpers read and change.
     */
    private val application: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Reading TestSupport.server starts the server on first use and sets api.base_url before any
     * activity builds its API client. Clearing SimulatedLocks drops locks that an earlier test in
     * the same sandbox registered.
     */
    @Before
    fun setUp() {
        TestSupport.server
        SimulatedLocks.clear()
    }

    // ---- shared steps ------------------------------------------------------------------------

    /** A signed-in user's MainActivity, the side drawer ready. */
    private fun main(): ActivityController<MainActivity> {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the drawer layout exists when this returns.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The drawer's GeneralSettingFragment only appears once MainActivity has read the stored
        // session, so the helper waits for it, up to waitUntil's default 10 s, before any row is
        // tapped.
        assertTrue(TestSupport.waitUntil { "GeneralSettingFragment" in TestSupport.fragments(controller.get()) })
        return controller
    }

    /** A drawer row tapped; the page it opens. */
    private fun openPage(main: MainActivity, row: Int, page: String) {
        // Pages are matched by fragment simple name in TestSupport.fragments, which lists only
        // added and visible fragments, so a page pushed over another still counts once it shows.
        main.findViewById<View>(row).performClick()
        assertTrue(TestSupport.waitUntil { page in TestSupport.fragments(main) })
    }

    /**
     * Signs in again with "secret1", the default password of TestSupport.registeredUser, so it
     * only works for accounts made with that default; the answer carries the server's current
     * name, gender and avatar.
     */
    private fun user(username: String) =
        TestSupport.post("users/signin_local", mapOf("username" to username, "password" to "secret1"))

    /** The sign-in also keeps these; TestSupport.signedIn stores the rest. */
    private fun profilePrefs(phone: String) {
        // These are the profile keys the profile page reads and that TestSupport.signedIn leaves
        // unset.
        PrefsUtils.putStringPref(context, "userphone", phone)
        PrefsUtils.putStringPref(context, "usergender", "Male")
    }

    /**
     * Pulls intents off the application's started-service queue until one targets
     * StarterAlarmService. Other services passed on the way are consumed and lost to later calls,
     * and the result is null once the queue runs dry.
     */
    private fun startedService(): Intent? {
        var found: Intent? = null
        while (found == null) {
            val next = shadowOf(application).nextStartedService ?: break
            if (next.component?.className == StarterAlarmService::class.java.name) found = next
        }
        return found
    }

    /**
     * Each call removes the intent it returns from the queue, so two calls never see the same
     * start.
     */
    private fun startedActivity(): Intent? = shadowOf(application).nextStartedActivity

    /** The user grants every permission asked for on screen, as the system's permission screen returns it. */
    private fun grantPermissions(main: MainActivity) {
        // Repeats until no permission request is left, because granting one may lead the app to
        // ask for the next.
        while (true) {
            // Other activities started for result that come before a permission request are
            // consumed by this search and are not seen again.
            val request = generateSequence { shadowOf(main).nextStartedActivityForResult }
                .firstOrNull { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS } ?: break
            val names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
            // Granting in the shadow application first makes later checkSelfPermission calls pass,
            // then the result mirrors the system dialog with every entry PERMISSION_GRANTED.
            shadowOf(application).grantPermissions(*names)
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_GRANTED }))
            // Runs the main looper for 200 ms with no exit condition, so the app can handle the
            // result and possibly start another request before the loop looks again.
            TestSupport.waitUntil(200) { false }
        }
    }

    /**
     * Every notification currently posted through the app's NotificationManager, in the shadow's
     * order.
     */
    private fun notifications() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * With no active network info the app's connectivity check sees the device as offline.
     */
    private fun offline() = shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    /** A guest whose key to an admin's "Front door" ends [endsIn] ms from now, signed in. */
    private fun guestWithExpiringKey(admin: String, guest: String, mac: String, endsIn: Long): LockFixtures.AdminLock {
        val lock = LockFixtures.adminWithLock(context, admin, mac)
        // The guest's key starts at time 0 and ends [endsIn] ms after the current clock, so only
        // its end matters to the reminder and notification jobs.
        LockFixtures.guestWithKey(context, lock, guest, 0, System.currentTimeMillis() + endsIn)
        return lock
    }

    /**
     * Returns only the status code; the body is never read.
     */
    private fun get(url: String): Int = (URL(url).openConnection() as HttpURLConnection).responseCode

    // ---- edit the profile -----------------------------------------------------------------

    @Test
    fun editProfileWithNewNameGenderAndCameraPhoto() {
        // The signed-in admin also holds a lock, so the profile edit has a cached key list entry
        // to update, checked near the end of the test.
        LockFixtures.adminWithLock(context, "0814000801", "AA:08:00:00:00:01")
        profilePrefs("0814000801")
        // Granting these up front keeps any permission screen from appearing between the photo
        // dialog and the camera intent.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // As on a phone, the public DCIM folder lies under the external storage root (the FileProvider's external-path).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        val controller = main()
        val main = controller.get()
        // Waiting for the door page makes sure the key list is cached locally before the profile
        // changes, so the later check sees it rewritten rather than merely fetched.
        LockFixtures.awaitDoorPage("Front door")
        openPage(main, R.id.general_setting_profile_btn, "SettingProfileFragment")
        // registeredUser names every account "User <username>", which is what the page must show
        // before editing.
        assertEquals("User 0814000801", main.findViewById<EditText>(R.id.profile_fragment_name_text).text.toString())

        // The camera: the app hands it a FileProvider address to write the photo to.
        main.findViewById<View>(R.id.photo_selector_btn).performClick()
        // getLatestDialog is the photo source dialog the selector button just opened.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.photo_dialog_camera_btn).performClick()
        // Started-for-result intents are consumed until the capture request is found; the search
        // fails with NoSuchElementException if the app never asks for the camera.
        val capture = generateSequence { shadowOf(main).nextStartedActivityForResult }
            .first { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE }
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("co.sybera.app.provider", output.authority)
        // Writes a 64x64 JPEG through the content resolver to the FileProvider address, which is
        // what the camera app would do before returning.
        context.contentResolver.openOutputStream(output)!!.use {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The activity is paused and stopped before the result arrives and restarted after, as
        // when the camera covers the app, so the fragment must cope with a result delivered while
        // stopped.
        controller.pause().stop()
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null)
        controller.restart().start().resume()

        main.findViewById<EditText>(R.id.profile_fragment_name_text).setText("nadia putri")
        // Spinner position 1 is what the server later reports as "Female".
        main.findViewById<CustomSpinnerView>(R.id.profile_fragment_gender_spinner).spinner.setSelection(1)
        main.findViewById<View>(R.id.profile_fragment_save_btn).performClick()
        // Saving uploads the photo and profile; the page closes only after the server answers, so
        // the wait allows 15 s.
        assertTrue(TestSupport.waitUntil(15000) { "SettingProfileFragment" !in TestSupport.fragments(main) })

        val saved = user("0814000801")
        assertEquals("nadia putri", saved.get("name").asString)
        assertEquals("Female", saved.get("gender").asString)
        val avatar = saved.get("avatar").asString
        // The avatar must be a URL on this server under avatars/, and the next line checks the
        // server actually serves it with 200.
        assertTrue(avatar, avatar.startsWith(TestSupport.server.baseUrl() + "avatars/"))
        assertEquals(200, get(avatar))
        // The drawer reads the profile when it is shown again; the cached key list has the new name and photo (the local copy).
        controller.pause().resume()
        assertEquals("Nadia Putri", main.findViewById<TextView>(R.id.general_setting_name_text).text.toString())
        // The cached key for this session and lock holds keyGroup as a JSON array; its first
        // member carries the user's name and a local avatar file path.
        val cached = JSONArray(KeyRepository.findKeyByTokenAndLockMac(PrefsUtils.getStringPref(context, "token"), "AA:08:00:00:00:01")!!.keyGroup)
            .getJSONObject(0)
        assertEquals("nadia putri", cached.getString("username"))
        assertTrue(File(cached.getString("avatar")).isFile)
    }

    /**
     * A gallery photo whose copy cannot be written into the app's picture folder must be refused
     * with an alert and leave the avatar unset.
     */
    @Test
    fun profilePhotoPickedWhenItCannotBeSavedIsRefusedWithAnAlert() {
        TestSupport.signedIn(context, "0814000821")
        profilePrefs("0814000821")
        // Only storage permissions are granted because the gallery path needs no camera.
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A plain file stands where the app's DCIM picture folder should be, so any attempt to
        // save the picked photo there fails.
        TestSupport.blockPictureFolder()
        val picked = Uri.parse("content://media/external/images/media/21")
        val bytes = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Opening the content address returns a fresh stream of the JPEG bytes each time, standing
        // in for the media store's row.
        shadowOf(context.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(bytes.toByteArray()) }
        val controller = main()
        val main = controller.get()
        openPage(main, R.id.general_setting_profile_btn, "SettingProfileFragment")

        main.findViewById<View>(R.id.photo_selector_btn).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.photo_dialog_gallery_btn).performClick()
        // The gallery is asked for through a chooser, so the search matches ACTION_CHOOSER rather
        // than a pick action.
        val pick = generateSequence { shadowOf(main).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_CHOOSER }
        controller.pause().stop()
        // The result carries only the picked address, as a gallery app returns it.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        controller.restart().start().resume()
        assertTrue(TestSupport.waitUntil { alert(main) == "The file path cannot be read" })
        // An empty filePath means the selector kept no photo after the failed save.
        assertEquals("", main.findViewById<PhotoSelectorView>(R.id.profile_fragment_avatar).filePath)
    }

    @Test
    fun editProfileWithEmptyNameIsRefused() {
        TestSupport.signedIn(context, "0814000811")
        profilePrefs("0814000811")
        val main = main().get()
        openPage(main, R.id.general_setting_profile_btn, "SettingProfileFragment")
        // With the name cleared, saving must show the username_empty alert, keep the page open and
        // leave the server's name unchanged.
        main.findViewById<EditText>(R.id.profile_fragment_name_text).setText("")
        main.findViewById<View>(R.id.profile_fragment_save_btn).performClick()
        assertTrue(TestSupport.waitUntil { alert(main) == context.getString(R.string.username_empty) })
        assertTrue("SettingProfileFragment" in TestSupport.fragments(main))
        assertEquals("User 0814000811", user("0814000811").get("name").asString)
    }

    /**
     * Typed profile text must survive another page opened over it, then a stop, saved instance
     * state and restart, then back.
     */
    @Test
    fun profileEditsUnderAnotherPageOutliveTheAppInTheBackground() {
        TestSupport.signedIn(context, "0814000821")
        profilePrefs("0814000821")
        val controller = main()
        val main = controller.get()
        openPage(main, R.id.general_setting_profile_btn, "SettingProfileFragment")
        main.findViewById<EditText>(R.id.profile_fragment_name_text).setText("nadia putri")
        // Opening the password page hides the profile page beneath it, so its view is not on
        // screen while the activity is saved.
        openPage(main, R.id.general_setting_pasword_btn, "ChangePasswordFragment")
        // saveInstanceState runs between stop and restart, as the system does before it may
        // reclaim a backgrounded activity.
        controller.pause().stop().saveInstanceState(Bundle()).restart().start().resume()
        main.onBackPressed()
        // The safe call turns a missing view into the text "null", so the wait keeps polling until
        // the profile page's view is back with the typed name.
        assertTrue(TestSupport.waitUntil { main.findViewById<EditText>(R.id.profile_fragment_name_text)?.text.toString() == "nadia putri" })
    }

    // ---- expiry reminders ----------------------------------------------------------------

    @Test
    fun expiryReminderIsScheduledPostedOnceAndOpensTheApp() {
        // A key that ends within the day (today's reminders run to midnight).
        val endOfToday = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59) }.timeInMillis
        // The key ends after the lesser of 60 s and the time left today. At 23:59:30, for example,
        // that gives about 29 s, so the key still ends within today's reminder window.
        guestWithExpiringKey("0814004701", "0814004702", "AA:47:00:00:00:01", minOf(60000L, endOfToday - System.currentTimeMillis()))
        val main = main().get()
        assertTrue(TestSupport.waitUntil(15000) { shows(main, "Front door") })
        // The door list schedules its own StarterAlarmService starts when it loads. Draining them
        // here makes the next start found belong to the switch.
        while (startedService() != null) Unit // the door list's own scheduling, before the switch
        openPage(main, R.id.general_setting_notification_btn, "NotificationSettingFragment")
        val expires = main.findViewById<Switch>(R.id.notif_setting_expires_switch)
        // The expiry switch starts off for a fresh install.
        assertFalse(expires.isChecked)

        // Turning the switch on must both store notif_expired_state and request a
        // StarterAlarmService start.
        expires.performClick()
        assertTrue(PrefsUtils.getBooleanPref(context, "notif_expired_state"))
        val service = startedService()!!
        // Robolectric does not run started services, so the captured intent is run by hand with
        // flags 0 and start id 1.
        Robolectric.buildService(StarterAlarmService::class.java, service).create().startCommand(0, 1)
        // The service must schedule the reminder alarm; the test checks its trigger time falls at
        // 09:00 in the default time zone.
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY))
        assertEquals(0, at.get(Calendar.MINUTE))
        // The alarm's PendingIntent wraps a broadcast to ExpiredBroadCast, which the test then
        // sends itself in place of the alarm going off.
        val fired = shadowOf(alarm.operation).savedIntent
        assertEquals(ExpiredBroadCast::class.java.name, fired.component!!.className)

        context.sendBroadcast(fired)
        // The broadcast must post exactly one notification, naming the lock whose key expires.
        assertTrue(TestSupport.waitUntil { notifications().size == 1 })
        val reminder = notifications()[0]
        assertEquals("Expiry Reminder", shadowOf(reminder).contentTitle)
        assertEquals("Your access to Front door will expire soon", shadowOf(reminder).contentText)
        // After clearing the tray the same broadcast is sent again; with one second of looper time
        // nothing new may appear, so a key's reminder is posted only once.
        context.getSystemService(NotificationManager::class.java).cancelAll()
        context.sendBroadcast(fired)
        TestSupport.waitUntil(1000) { false }
        assertTrue("posted once", notifications().isEmpty())

        // Tapping the reminder is simulated by launching MainActivity with the notification's
        // saved intent, which must show the same text as an alert.
        val tapped = shadowOf(reminder.contentIntent).savedIntent
        val opened = Robolectric.buildActivity(MainActivity::class.java, tapped).setup().get()
        assertTrue(TestSupport.waitUntil { alert(opened) == "Your access to Front door will expire soon" })
    }

    // ---- battery notification switch -----------------------------------------------------

    @Test
    fun turningBatteryNotificationsOffClearsStoredNotifications() {
        // The key ends in an hour, so the lock stays valid while its notifications are loaded.
        val lock = guestWithExpiringKey("0814004801", "0814004802", "AA:48:00:00:00:01", 3600000)
        val main = main().get()
        val token = PrefsUtils.getStringPref(context, "token")
        // Loading the door list stores notifications for the lock under this session; the test
        // waits for them before touching the switch.
        assertTrue(TestSupport.waitUntil(15000) { NotificationRepository.listNotificationsByLock(token, lock.lockId).isNotEmpty() })
        openPage(main, R.id.general_setting_notification_btn, "NotificationSettingFragment")
        val battery = main.findViewById<Switch>(R.id.notif_setting_battery_switch)

        // Turning battery notifications on keeps the stored ones, while turning them off again
        // deletes every notification stored for the lock.
        battery.performClick()
        assertTrue(PrefsUtils.getBooleanPref(context, "notif_battery_state"))
        assertTrue(NotificationRepository.listNotificationsByLock(token, lock.lockId).isNotEmpty())
        battery.performClick()
        assertFalse(PrefsUtils.getBooleanPref(context, "notif_battery_state"))
        assertTrue(NotificationRepository.listNotificationsByLock(token, lock.lockId).isEmpty())
    }

    // ---- about us, FAQ, privacy policy ---------------------------------------------------

    @Test
    fun aboutFaqAndPrivacyPagesLoadInTheirWebViews() {
        TestSupport.signedIn(context, "0814004901")
        val main = main().get()
        // Each entry pairs the drawer row, the fragment it opens and that fragment's WebView with
        // the address the page must load.
        val pages = listOf(
            Triple(R.id.general_setting_about_btn, "AboutUsFragment", R.id.about_us_web_webview) to AppUtils.getAboutUsUrl(),
            Triple(R.id.general_setting_faq_btn, "FaqFragment", R.id.faq_web_webview) to AppUtils.getFaqUrl(),
            Triple(R.id.general_setting_privacy_btn, "PrivacyPolicyFragment", R.id.privacy_web_webview) to AppUtils.termsOfServiceUrl)
        for ((page, url) in pages) {
            openPage(main, page.first, page.second)
            // All three addresses are built from api.base_url, so they point at the local server.
            assertTrue(url, url.startsWith(TestSupport.server.baseUrl()))
            // lastLoadedUrl is the last address passed to loadUrl on that WebView.
            assertEquals(url, shadowOf(main.findViewById<WebView>(page.third)).lastLoadedUrl)
            assertEquals(url, 200, get(url))
            // Back closes the page; the loop waits until it is gone so the next row is tapped from
            // the drawer.
            main.onBackPressed()
            assertTrue(TestSupport.waitUntil { page.second !in TestSupport.fragments(main) })
        }
    }

    @Test
    fun aboutUsOfflineShowsTheConnectionError() {
        TestSupport.signedIn(context, "0814004911")
        val main = main().get()
        // The network goes away only after MainActivity has loaded, so just the About page sees
        // the device offline.
        offline()
        openPage(main, R.id.general_setting_about_btn, "AboutUsFragment")
        // Child 1 of the page's flipper is the error view; with no connection the WebView is never
        // given an address.
        assertEquals(1, main.findViewById<ViewFlipper>(R.id.about_us_fragment_flipper).displayedChild)
        assertEquals(context.getString(R.string.error_connection_offline), main.findViewById<TextView>(R.id.about_us_error_text).text.toString())
        assertEquals(null, shadowOf(main.findViewById<WebView>(R.id.about_us_web_webview)).lastLoadedUrl)
    }

    // ---- contact us ----------------------------------------------------------------------

    @Test
    fun contactUsCallsAfterThePermissionAndWritesAnEmail() {
        TestSupport.signedIn(context, "0814005001")
        val main = main().get()
        openPage(main, R.id.general_setting_contact_btn, "ContactUsFragment")
        val phone = main.findViewById<TextView>(R.id.contact_us_fragment_contact_text).text.toString()
        val email = main.findViewById<TextView>(R.id.contact_us_fragment_email_text).text.toString()
        // The phone has a dialer.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.dialer"; name = "Dialer" } })

        grantPermissions(main) // the location asked for at the start
        // Drains every activity started so far, so later reads see only what the contact buttons
        // start.
        while (startedActivity() != null) Unit

        main.findViewById<View>(R.id.contact_us_fragment_call_btn).performClick()
        // The call button must ask for CALL_PHONE and start nothing until it is granted.
        assertTrue(Manifest.permission.CALL_PHONE in shadowOf(main).lastRequestedPermission!!.requestedPermissions)
        assertEquals(null, startedActivity()?.takeIf { it.action == Intent.ACTION_CHOOSER })
        grantPermissions(main)
        // Once granted, the call is started inside a chooser wrapping an ACTION_CALL intent for
        // the page's number.
        val call = generateSequence { startedActivity() }.first { it.action == Intent.ACTION_CHOOSER }
        assertEquals(Intent.ACTION_CHOOSER, call.action)
        val dial = call.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CALL, dial.action)
        assertEquals("tel:$phone", dial.data.toString())

        main.findViewById<EditText>(R.id.contact_us_fragment_subject_text).setText("Door will not open")
        main.findViewById<EditText>(R.id.contact_us_fragment_message_text).setText("The front door stays locked.")
        main.findViewById<View>(R.id.contact_us_fragment_send_btn).performClick()
        // Sending wraps an ACTION_SENDTO mailto intent in a chooser, with the shown address as the
        // only recipient and the typed subject and message as extras.
        val mail = startedActivity()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.data.toString())
        assertEquals(listOf(email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("Door will not open", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("The front door stays locked.", mail.getStringExtra(Intent.EXTRA_TEXT))
    }
}
