/*
 * Robolectric tests that drive MainActivity and the NewportHub push service against the test
 * server and simulated locks, then check results through server lists and the simulated lock's
 * state. The shared steps build each precondition in order: hubPhone registers this phone as a hub
 * and writes the prefs a hub sign-in leaves, hubWithKeys starts MainActivity into hub mode and
 * pushes updateKeys until the key is stored, and push hands one RemoteMessage to
 * onMessageReceived. Work finishes asynchronously, so every outcome is polled with
 * TestSupport.waitUntil rather than asserted at once. setUp clears the simulated locks before each
 * test so record counts start from zero.
 */
package co.sybera.app

import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.lock.data.KeyRepository
import app.util.PrefsUtils
import co.sybera.app.LockFixtures.currentDoor
import co.sybera.app.LockFixtures.mainWithDoor
import co.sybera.app.LockFixtures.serverPasscodes
import co.sybera.app.LockFixtures.unlocks
import co.sybera.app.TestSupport.awaitDialog
import co.sybera.app.TestSupport.shows
import co.sybera.app.activity.MainActivity
import co.sybera.app.service.NewportHub
import co.sybera.app.view.ScrimInsetLayout
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.ttlock.bl.sdk.api.SimulatedLocks
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** The history jobs (a lock's records) and the hub jobs (a phone carrying out commands for its owner). */
@RunWith(RobolectricTestRunner::class)
class HistoryHubJobsTest {

    /**
     * Fetched from ApplicationProvider on every access, so it always refers to the application of
     * the test that is running.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000. The Long suffix keeps products such
     * as 10 * day from overflowing Int.
     */
    private val day = 24 * 3600 * 1000L

    @Before
    fun setUp() {
        // Only read, as LockFixtures asks, before any test posts to the server.
        TestSupport.server
        // Without this, locks and records left by an earlier test would break exact counts such as
        // unlocks(...) == 1.
        SimulatedLocks.clear()
    }

    // ---- shared steps ------------------------------------------------------------------------

    /** Door settings, then the access records row: the history list as the user sees it. */
    private fun openHistory(main: MainActivity) {
        // The settings screen appears asynchronously, so the access records button is waited for
        // before it is clicked.
        currentDoor().findViewById<View>(R.id.fragment_door_setting_button).performClick()
        assertTrue(TestSupport.waitUntil { main.findViewById<View>(R.id.door_detail_logs_btn) != null })
        main.findViewById<View>(R.id.door_detail_logs_btn).performClick()
        // The longer wait covers the history list loading, which may upload pending records first.
        assertTrue(TestSupport.waitUntil(15000) { "HistoryListFragment" in TestSupport.fragments(main) })
    }

    private fun recycler(main: MainActivity) = main.findViewById<RecyclerView>(R.id.history_list_fragment_recycle_view)

    /** The rows laid out in the history list: each row's shown texts (date header, entry, time), joined. */
    private fun rows(main: MainActivity): List<String> {
        val list = recycler(main)
        // Measuring and laying out at a fixed 1080×4000 px makes the RecyclerView create child
        // views for the rows that fit. Only those rows are returned, not every adapter item.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        // One string per laid-out row, its texts joined by " | ". A row that starts a new day
        // therefore reads like "Today | … opened …".
        return (0 until list.childCount).map { TestSupport.texts(list.getChildAt(it)).joinToString(" | ") }
    }

    /**
     * Builds one history record as the server takes it. The defaults describe a successful entry
     * with no uid and no passcode.
     */
    private fun record(type: Int, lockDate: Long, uid: Int = 0, password: String = "", success: Int = 1) =
        JSONObject().put("recordType", type).put("success", success).put("uid", uid).put("lockDate", lockDate).put("password", password)

    /**
     * The first page of the lock's server history, up to 100 entries, with both date bounds sent
     * as "0".
     */
    private fun serverHistory(admin: LockFixtures.AdminLock): List<JsonObject> =
        TestSupport.post("histories/list", mapOf("lockId" to admin.lockId.toString(), "startDate" to "0", "endDate" to "0",
            "pageNo" to "1", "pageSize" to "100"), admin.session).getAsJsonArray("list").map { it.asJsonObject }

    /**
     * Flattens the command lists of every hub on the account into one list.
     */
    private fun hubCommands(admin: LockFixtures.AdminLock): List<JsonObject> =
        TestSupport.post("hubs/list", mapOf(), admin.session).getAsJsonArray("hubs")
            .flatMap { it.asJsonObject.getAsJsonArray("commands") }.map { it.asJsonObject }

    /**
     * This phone made a hub of [username]'s account, as the hub sign-in leaves it: registered with
     * api/hubs/add under its push token, prefs hub_id, hub_token, token (= the push token),
     * open_id and hub_mode. The push token.
     */
    private fun hubPhone(username: String): String {
        // The push token is derived from the username, so each test's hub has its own deviceId.
        // The same value is stored as both hub_token and token.
        val device = "push-$username"
        val reply = TestSupport.post("hubs/add", mapOf("deviceId" to device, "username" to username, "password" to "secret1"))
        PrefsUtils.putStringPref(context, "hub_id", reply.get("hubId").asString)
        PrefsUtils.putIntPref(context, "open_id", reply.get("userId").asInt)
        PrefsUtils.putBooleanPref(context, "hub_mode", true)
        PrefsUtils.putStringPref(context, "hub_token", device)
        PrefsUtils.putStringPref(context, "token", device)
        return device
    }

    /** The hub's messaging service as Firebase starts it for a push. */
    private fun hubService(): NewportHub = Robolectric.buildService(NewportHub::class.java).create().get()

    /** One push message to the hub, as Firebase delivers it. */
    private fun push(hub: NewportHub, lockId: Int, command: String, parameter: String = "") =
        hub.onMessageReceived(RemoteMessage.Builder("hub").setData(mapOf("lockId" to lockId.toString(),
            "command" to command, "parameter" to parameter)).build())

    /** A hub in hub mode holding the keys of [admin]'s account (after an updateKeys push). */
    private fun hubWithKeys(admin: LockFixtures.AdminLock, username: String): NewportHub {
        val token = hubPhone(username)
        // Started only after the prefs are written, so that MainActivity opens in hub mode.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(TestSupport.waitUntil { "HubModeFragment" in TestSupport.fragments(main) })
        val hub = hubService()
        // The updateKeys push loads the account's keys. The wait looks them up by push token and
        // by lockId given as a string.
        push(hub, admin.lockId, "updateKeys")
        assertTrue("keys stored for the hub", TestSupport.waitUntil(15000) {
            KeyRepository.findKeyByTokenAndLockId(token, admin.lockId.toString()) != null
        })
        return hub
    }

    /** Lets the drawer's slide run (time passes, frames are drawn); whether it ended open. */
    private fun drawerOpened(main: MainActivity): Boolean {
        // Each frame is drawn onto an offscreen bitmap. Ten steps of 100 ms give the slide one
        // second of main-looper time.
        val canvas = Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888))
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            main.window.decorView.draw(canvas)
        }
        // True only if the ScrimInsetLayout drawer of the dashboard DrawerLayout ended open.
        return main.findViewById<DrawerLayout>(R.id.dashboard_drawer_layout).isDrawerOpen(main.findViewById<ScrimInsetLayout>(R.id.scrimInsetsFrameLayout))
    }

    /**
     * validUntil = now + millis. A negative millis gives a time already past: validFor(-1000)
     * expired one second ago.
     */
    private fun validFor(millis: Long) = JSONObject().put("validUntil", System.currentTimeMillis() + millis).toString()

    // ---- view a lock's history -----------------------------------------------------------

    @Test
    fun viewHistoryUploadsPendingRecordsThenShowsThemByDayAndPagesOnScroll() {
        val admin = LockFixtures.adminWithLock(context, "0813004201", "AA:42:00:00:00:01")
        val uid = PrefsUtils.getIntPref(context, "open_id")
        val now = System.currentTimeMillis()
        val older = now - 3 * day
        // One unlock by the admin's uid yesterday, one passcode unlock three days ago, and a
        // failed passcode a minute before that.
        val records = JSONArray().put(record(SimulatedLocks.RECORD_UNLOCK, now - day, uid))
            .put(record(SimulatedLocks.RECORD_UNLOCK, older, password = "4711234"))
            .put(record(SimulatedLocks.RECORD_UNLOCK, older - 60000, password = "9990001", success = 0))
        // 22 lock records starting ten days before older, one minute apart, so they fall beyond
        // the first page of 20.
        for (i in 1..22) records.put(record(SimulatedLocks.RECORD_LOCK, older - 10 * day - i * 60000L, uid))
        // Put on the server directly, so only the pending record below is left for the app to
        // upload.
        TestSupport.post("histories/upload", mapOf("lockId" to admin.lockId.toString(), "records" to records.toString()), admin.session)
        // Read from the lock earlier but not uploaded yet.
        PrefsUtils.putStringPref(context, "lock_records", JSONArray().put(record(SimulatedLocks.RECORD_LOCK, now - 60000, uid)).toString())

        val main = mainWithDoor("Front door")
        openHistory(main)
        // An emptied lock_records pref shows that opening the history uploaded the pending record.
        assertEquals("", PrefsUtils.getStringPref(context, "lock_records"))
        // 3 + 22 uploaded records + 1 pending = 26.
        assertEquals(26, serverHistory(admin).size)
        val shown = rows(main)
        val name = "User 0813004201"
        // Newest first: the pending lock record from a minute ago heads the list under the Today
        // header.
        assertTrue(shown.toString(), shown[0].startsWith("Today | $name locked Front door"))
        assertTrue(shown.toString(), shown[1].startsWith("Yesterday | $name opened Front door"))
        // A date older than yesterday is headed with the "MMM, dd yyyy" pattern in the US locale.
        assertTrue(shown.toString(), shown[2].startsWith(SimpleDateFormat("MMM, dd yyyy", Locale.US).format(Date(older)) +
            " | 4711234 was used to open Front door"))
        // The failed passcode row carries no date header of its own.
        assertTrue(shown.toString(), shown[3].startsWith("9990001 was used but failed to open Front door"))
        // Only the first page of 20 entries is loaded at first.
        assertEquals(20, recycler(main).adapter!!.itemCount)

        // Scrolling to the last loaded row and laying out again makes the list fetch the next
        // page: 20 + 6 = 26.
        recycler(main).scrollToPosition(19)
        rows(main)
        assertTrue(TestSupport.waitUntil(15000) { recycler(main).adapter!!.itemCount == 26 })
    }

    // ---- sync the history from the lock --------------------------------------------------

    @Test
    fun syncFromTheLockUploadsItsLogAndReloadsTheList() {
        val admin = LockFixtures.adminWithLock(context, "0813004301", "AA:43:00:00:00:01")
        val main = mainWithDoor("Front door")
        // The unlock leaves one record on the simulated lock that the server does not have yet.
        currentDoor().findViewById<View>(R.id.fragment_door_unlock_button).performClick()
        assertTrue(TestSupport.waitUntil(15000) { unlocks(admin.lock, SimulatedLocks.RECORD_UNLOCK) == 1 })
        // Dialogs left by the unlock are closed so they cannot cover the history steps.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach(Dialog::dismiss)
        openHistory(main)
        // The list is empty because the only record is still on the lock.
        assertTrue(TestSupport.waitUntil { shows(main, context.getString(R.string.history_empty)) })

        // Bluetooth is turned on so that the refresh button reads the log from the lock.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        main.findViewById<View>(R.id.history_list_fragment_refresh_btn).performClick()
        assertTrue(TestSupport.waitUntil(15000) { recycler(main).adapter!!.itemCount == 1 })
        assertTrue(rows(main)[0].startsWith("Today | User 0813004301 opened Front door"))
        // The lock's log is emptied once it has been read, and the server then holds the single
        // record.
        assertTrue(admin.lock.records.isEmpty())
        assertEquals(1, serverHistory(admin).size)
        assertTrue(main.findViewById<TextView>(R.id.history_list_data_last_synced).text.startsWith("Last synced"))
    }

    // ---- the hub screen ------------------------------------------------------------------

    @Test
    fun hubScreenShowsItsIdAndTheMenu() {
        TestSupport.registeredUser("0813004401")
        // Sets the hub prefs without any lock, so the hub screen is shown with no keys.
        hubPhone("0813004401")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(TestSupport.waitUntil { "HubModeFragment" in TestSupport.fragments(main) })
        assertTrue(shows(main, "Hub ID = " + PrefsUtils.getStringPref(context, "hub_id")))

        main.findViewById<View>(R.id.hub_more_btn).performClick()
        assertTrue(drawerOpened(main))
        // In hub mode the drawer hides the user and info sections but keeps logout.
        assertEquals(View.GONE, main.findViewById<View>(R.id.general_settings_user_related).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.general_settings_info).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.general_setting_logout_btn).visibility)

        main.findViewById<View>(R.id.hub_notif_add_btn).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pending development"))
    }

    // ---- a phone in hub mode carries out pushed commands ---------------------------------

    @Test
    fun hubUpdatesItsKeysThenUnlocksAndLocks() {
        val admin = LockFixtures.adminWithLock(context, "0813004501", "AA:45:00:00:00:01")
        val hub = hubWithKeys(admin, "0813004501")

        // Valid for one minute, well beyond the 15-second wait.
        push(hub, admin.lockId, "unlock", validFor(60000))
        assertTrue(TestSupport.waitUntil(15000) { unlocks(admin.lock, SimulatedLocks.RECORD_UNLOCK) == 1 })
        push(hub, admin.lockId, "lock", validFor(60000))
        assertTrue(TestSupport.waitUntil(15000) { unlocks(admin.lock, SimulatedLocks.RECORD_LOCK) == 1 })
    }

    @Test
    fun hubAddsAndDeletesPasscodesAndReportsThem() {
        val admin = LockFixtures.adminWithLock(context, "0813004511", "AA:45:00:00:00:11")
        val hub = hubWithKeys(admin, "0813004511")
        val now = System.currentTimeMillis()

        // The passcode's start and end bounds (one day apart), the passcode itself and its label
        // travel as a JSON string in the parameter field.
        push(hub, admin.lockId, "addPasscode", JSONObject().put("startDate", now).put("endDate", now + day)
            .put("passcode", "482910").put("labelPasscode", "Cleaner").toString())
        // The server keeps the new passcode, and the lock stores it under the passcode text.
        assertTrue(TestSupport.waitUntil(15000) { serverPasscodes(admin, 20).any { it.get("keyboardPwd").asString == "482910" } })
        assertTrue(admin.lock.passcodes.containsKey("482910"))

        // The delete command needs the server's keyboardPwdId as well as the passcode text.
        val passcodeId = serverPasscodes(admin, 20).first { it.get("keyboardPwd").asString == "482910" }.get("keyboardPwdId").asString
        push(hub, admin.lockId, "deletePasscode", JSONObject().put("passcode", "482910").put("passcodeId", passcodeId).toString())
        assertTrue(TestSupport.waitUntil(15000) { serverPasscodes(admin, 20).isEmpty() })
        assertFalse(admin.lock.passcodes.containsKey("482910"))
    }

    @Test
    fun hubSyncsTheHistoryAndSendsANewPushToken() {
        val admin = LockFixtures.adminWithLock(context, "0813004521", "AA:45:00:00:00:21")
        val hub = hubWithKeys(admin, "0813004521")
        push(hub, admin.lockId, "unlock", validFor(60000))
        assertTrue(TestSupport.waitUntil(15000) { unlocks(admin.lock, SimulatedLocks.RECORD_UNLOCK) == 1 })

        // syncHistory reads the lock's log and uploads it. The lock keeps no records afterwards,
        // and the server has exactly the one unlock.
        push(hub, admin.lockId, "syncHistory")
        assertTrue(TestSupport.waitUntil(15000) { serverHistory(admin).size == 1 })
        assertEquals(SimulatedLocks.RECORD_UNLOCK, serverHistory(admin)[0].get("recordType").asInt)
        assertTrue(admin.lock.records.isEmpty())

        // A renewed push token is sent to the server, which replaces the deviceId of the account's
        // first hub.
        hub.onNewToken("push-renewed-4521")
        assertTrue(TestSupport.waitUntil(15000) {
            TestSupport.post("hubs/list", mapOf(), admin.session).getAsJsonArray("hubs")[0].asJsonObject.get("deviceId").asString == "push-renewed-4521"
        })
    }

    @Test
    fun hubDropsACommandPastItsValidUntil() {
        val admin = LockFixtures.adminWithLock(context, "0813004531", "AA:45:00:00:00:31")
        val hub = hubWithKeys(admin, "0813004531")

        // The command expired one second before it arrived.
        push(hub, admin.lockId, "unlock", validFor(-1000))
        // The condition is never true, so this only lets two seconds pass in which a wrongly run
        // command would have taken effect.
        TestSupport.waitUntil(2000) { false }
        assertTrue(admin.lock.records.isEmpty())
        // The expired command is neither queued nor left holding the session controller.
        assertTrue(hub.pendingMessages.isEmpty())
        assertFalse(App.sessionController.busy)
    }

    @Test
    fun stoppedHubRunsNoCommandLeftWaiting() {
        val admin = LockFixtures.adminWithLock(context, "0813004541", "AA:45:00:00:00:41")
        val hub = hubWithKeys(admin, "0813004541")
        // While busy is set, the pushed unlock cannot run at once and has to wait.
        App.sessionController.busy = true // another lock operation is under way
        push(hub, admin.lockId, "unlock", validFor(60000))
        // The service stops while the command is still waiting, and busy is cleared only
        // afterwards.
        hub.onDestroy()
        App.sessionController.busy = false
        // Advances the main looper 21 seconds, so that any delayed attempt posted on it would come
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        TestSupport.waitUntil(2000) { false }
        assertTrue(admin.lock.records.isEmpty())
    }

    // ---- commands sent to my hub ---------------------------------------------------------

    @Test
    fun syncOutOfRangeSendsSyncHistoryToMyHub() {
        val admin = LockFixtures.adminWithLock(context, "0813004601", "AA:46:00:00:00:01")
        // The hub is registered on the server only. No hub prefs are written, so this phone stays
        // a normal client.
        TestSupport.post("hubs/add", mapOf("deviceId" to "push-0813004601", "username" to "0813004601", "password" to "secret1"))
        PrefsUtils.putBooleanPref(context, "own_hub", true) // as the sign-in stores it when hubs/list is not empty
        val main = mainWithDoor("Front door")
        openHistory(main)

        // With the lock out of range the Bluetooth sync fails. The app shows the
        // bluetooth_failed_hub dialog and has the server queue syncHistory for this lockId on the
        // account's hub.
        admin.lock.inRange = false
        main.findViewById<View>(R.id.history_list_fragment_refresh_btn).performClick()
        awaitDialog(context.getString(R.string.bluetooth_failed_hub))
        assertTrue(TestSupport.waitUntil(15000) {
            hubCommands(admin).any { it.get("command").asString == "syncHistory" && it.get("lockId").asString == admin.lockId.toString() }
        })
    }
}
