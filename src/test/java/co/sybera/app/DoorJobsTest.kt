/*
 * Tests the door screens end to end under Robolectric: MainActivity's door list,
 * InitLockActivity's add-lock steps, the door page's unlock, lock and loop buttons, and the lock
 * detail's edit, auto-lock time, clock, remove-access and delete actions. Each test creates
 * accounts, keys and locks on TestSupport's server and in SimulatedLocks through LockFixtures and
 * TestSupport.post, opens the activity, clicks views, then checks toasts, dialogs, the server's
 * key lists, the Key stored in KeyRepository and the records of the simulated lock. Steps driven
 * by time are pushed by idling the main looper, while TestSupport.waitUntil polls for results that
 * arrive asynchronously. setUp clears the simulated locks and grants location before every test;
 * tearDown switches the door loop off, since DoorFragment.loopEnabled belongs to the class and
 * would otherwise carry over into the next test.
 */
package co.sybera.app

import android.Manifest
import android.app.Application
import android.app.ProgressDialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.fingerprint.DoorFragment
import app.lock.data.KeyRepository
import app.util.PrefsUtils
import co.sybera.app.LockFixtures.awaitDoorPage
import co.sybera.app.LockFixtures.currentDoor
import co.sybera.app.LockFixtures.mainWithDoor
import co.sybera.app.LockFixtures.unlocks
import co.sybera.app.TestSupport.awaitDialog
import co.sybera.app.TestSupport.dialogs
import co.sybera.app.TestSupport.shows
import co.sybera.app.TestSupport.stayInRange
import co.sybera.app.TestSupport.tapDialog
import co.sybera.app.TestSupport.token
import co.sybera.app.activity.InitLockActivity
import co.sybera.app.activity.MainActivity
import co.sybera.app.view.CustomCircleBar
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.rm.rmswitch.RMSwitch
import com.ttlock.bl.sdk.api.SimulatedLocks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** The door jobs, from the door list to deleting a lock. */
@RunWith(RobolectricTestRunner::class)
class DoorJobsTest {

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * One day in milliseconds, 24 × 3600 × 1000 = 86400000; used for key validity windows and to
     * check that a lock's clock was set near the epoch.
     */
    private val day = 24 * 3600 * 1000L

    @Before
    fun setUp() {
        TestSupport.server
        SimulatedLocks.clear()
        // the user allowed the location access the app asks for before scanning
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun tearDown() {
        // The flag is read straight off DoorFragment rather than off a page, so a test that ended
        // with the loop on would leave it running for the next one.
        DoorFragment.loopEnabled = false
    }

    // ---- shared steps ------------------------------------------------------------------------

    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Only the most recent toast is compared, and exactly, so a matching toast followed by any
     * other toast does not count; waits up to 15 s.
     */
    private fun awaitToast(text: String) =
        assertTrue("toast \"$text\"", TestSupport.waitUntil(15000) { ShadowToast.getTextOfLatestToast() == text })

    /**
     * The tests rely on two children of this flipper: child 1 holds the door tabs and child 2 the
     * empty state that offers to add a lock.
     */
    private fun flipper(main: MainActivity) = main.findViewById<ViewFlipper>(R.id.main_door_fragment_flipper)

    private fun tabNames(main: MainActivity): List<String> {
        val tabs = main.findViewById<TabLayout>(R.id.main_door_fragment_tab_layout)
        // Reads each tab's name from its custom view, in tab order; a tab without a custom view or
        // name view fails the test through the !! calls.
        return (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.tab_door_name).text.toString() }
    }

    private fun openDetail(main: MainActivity, name: String) {
        currentDoor().findViewById<View>(R.id.fragment_door_setting_button).performClick()
        // The detail screen shows the door name in lower case, so the wait looks for the
        // lowercased name, under the default locale, and for the detail title view.
        assertTrue(TestSupport.waitUntil { shows(main, name.lowercase(Locale.getDefault())) && main.findViewById<View>(R.id.door_detail_title_text) != null })
    }

    /** Unlocks from the page the door list shows; only [lock] logs the unlock. */
    private fun unlockShownDoor(lock: SimulatedLocks.Lock) {
        currentDoor().findViewById<View>(R.id.fragment_door_unlock_button).performClick()
        awaitToast(context.getString(R.string.unlock_success))
        // Exactly one unlock record is expected, so this helper fits only the first unlock of a
        // lock within a test.
        assertEquals(1, unlocks(lock, SimulatedLocks.RECORD_UNLOCK))
    }

    /**
     * True while any open dialog is a ProgressDialog, which is how the tests see that an operation
     * is still running or was left open.
     */
    private fun progressShown() = dialogs().any { it is ProgressDialog }

    /**
     * Moves the main looper's clock on by the given seconds, running every delayed task that falls
     * due in that span.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Asks the server for every key of the session, with "0" as lastUpdateDate; the tests then
     * read lockAlias, lockCityName, lockAddress and userType from each entry.
     */
    private fun keyList(session: String): List<JsonObject> =
        TestSupport.post("keys/listKey", mapOf("lastUpdateDate" to "0"), session).getAsJsonArray("keyList").map { it.asJsonObject }

    // ---- door list -------------------------------------------------------------------------

    @Test
    fun doorListShowsTheLocksAsTabsFavouriteFirstAndHidesExpiredKeys() {
        val other = LockFixtures.adminWithLock(context, "0812001201", "AA:12:00:00:00:01", "Garage")
        val admin = LockFixtures.adminWithLock(context, "0812001202", "AA:12:00:00:00:02", "Back door")
        val front = LockFixtures.addLock(admin.session, "AA:12:00:00:00:03", "Front door")
        val now = System.currentTimeMillis()
        // The owner of Garage sends this admin a key valid from two days ago to one day ago, so it
        // has already expired when the door list loads.
        TestSupport.post("keys/sendKey", mapOf("lockId" to other.lockId.toString(), "email" to "", "phone" to "0812001202",
            "name" to "Me", "startDate" to (now - 2 * day).toString(), "endDate" to (now - day).toString(),
            "remarks" to "", "avatar" to ""), other.session)

        val main = main()
        // The list must show its tabs with exactly the admin's own two locks in creation order;
        // the expired Garage key must not appear as a tab or anywhere else.
        assertTrue(TestSupport.waitUntil(15000) { flipper(main).displayedChild == 1 && tabNames(main) == listOf("Back door", "Front door") })
        assertFalse(shows(main, "Garage"))
        // A lock added with addLock is also stored locally as an admin key for the signed-in
        // token.
        assertTrue(KeyRepository.findKeyByTokenAndLockMac(token(context), "AA:12:00:00:00:03")!!.isAdminFlag)

        main.findViewById<TabLayout>(R.id.main_door_fragment_tab_layout).getTabAt(1)!!.select()
        awaitDoorPage("Front door")
        currentDoor().findViewById<View>(R.id.fragment_door_favorite_btn).performClick()
        // Marking the second door as favourite moves it to the first tab.
        assertTrue(TestSupport.waitUntil(15000) { tabNames(main) == listOf("Front door", "Back door") })

        // The first tab's page is now the favourite's: its button unlocks that lock and no other.
        awaitDoorPage("Front door")
        unlockShownDoor(front.lock)
        // No unlock on Back door shows the first tab's button follows the reordering instead of
        // staying bound to the lock that was there before.
        assertEquals(0, unlocks(admin.lock, SimulatedLocks.RECORD_UNLOCK))
    }

    @Test
    fun turnedWhileTheFavouriteIsSavedTheProgressCloses() {
        val admin = LockFixtures.adminWithLock(context, "0812001231", "AA:12:00:00:00:31", "Back door")
        LockFixtures.addLock(admin.session, "AA:12:00:00:00:32", "Front door")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitDoorPage("Back door")
        controller.get().findViewById<TabLayout>(R.id.main_door_fragment_tab_layout).getTabAt(1)!!.select()
        awaitDoorPage("Front door")
        currentDoor().findViewById<View>(R.id.fragment_door_favorite_btn).performClick()
        // The progress is checked right after the click, while the favourite is still being saved,
        // and the activity is then recreated in mid-save.
        assertTrue(progressShown())
        controller.recreate()
        // The recreated activity must not keep the old progress open and must show the new order,
        // so the save's answer still lands after recreation.
        assertTrue(TestSupport.waitUntil(15000) { !progressShown() && tabNames(controller.get()) == listOf("Front door", "Back door") })
    }

    @Test
    fun withoutLocksTheEmptyStateOffersToAddOne() {
        TestSupport.signedIn(context, "0812001211")
        val main = main()
        // A signed-in user with no keys gets the empty state; its add button must start
        // InitLockActivity.
        assertTrue(TestSupport.waitUntil(15000) { flipper(main).displayedChild == 2 })
        main.findViewById<View>(R.id.main_door_fragment_init_lock_btn2).performClick()
        assertEquals(InitLockActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun offlineTheStoredDoorsAreShown() {
        val admin = LockFixtures.adminWithLock(context, "0812001221", "AA:12:00:00:00:21", "Side door")
        // The first start loads the door from the server and stores it, before the server copy is
        // renamed.
        mainWithDoor("Side door")
        TestSupport.post("locks/edit", mapOf("lockId" to admin.lockId.toString(), "lockAlias" to "Renamed door",
            "lockCity" to "", "lockAddress" to ""), admin.session)
        // With no active network the app is offline, so the second start can only show the stored
        // doors.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

        val offline = mainWithDoor("Side door")
        // The stored name is shown, not the server's new one, which proves this list came from
        // storage.
        assertFalse(shows(offline, "Renamed door"))
    }

    // ---- add a lock ------------------------------------------------------------------------

    /** From the empty door list to the scanned lock list of InitLockActivity, the lock [mac] tapped. */
    private fun tapScannedLock(mac: String): InitLockActivity {
        val main = main()
        assertTrue(TestSupport.waitUntil(15000) { flipper(main).displayedChild == 2 })
        main.findViewById<View>(R.id.door_main_add_btn).performClick()
        // InitLockActivity is built from the intent MainActivity started, so it gets whatever that
        // intent carries.
        val init = Robolectric.buildActivity(InitLockActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        init.findViewById<View>(R.id.init_lock_step1_next_btn).performClick()
        stayInRange()
        val list = init.findViewById<RecyclerView>(R.id.init_lock_recycle_view)
        assertTrue("scanned lock listed", TestSupport.waitUntil(15000) { list.childCount > 0 })
        // Exactly one lock must be listed, so each test using this helper adds only the one
        // simulated lock before the scan.
        assertEquals(1, list.adapter!!.itemCount)
        list.getChildAt(0).performClick()
        return init
    }

    private fun initialisedThroughScreen(mac: String): InitLockActivity {
        val init = tapScannedLock(mac)
        // Child 2 is the naming step; when the server refuses the registration the flipper stays
        // on child 1, so reaching 2 means both the lock and the server accepted it.
        assertTrue(TestSupport.waitUntil(15000) { init.findViewById<ViewFlipper>(R.id.init_lock_flipper).displayedChild == 2 })
        return init
    }

    @Test
    fun addLockInitialisesRegistersAndNamesIt() {
        val session = TestSupport.signedIn(context, "0812001301")
        // The true puts the lock in setting mode, which the add flow needs.
        val lock = SimulatedLocks.add("AA:13:00:00:00:01", "LOCK_1301", true)
        val init = initialisedThroughScreen("AA:13:00:00:00:01")
        assertTrue(lock.isInitialized)
        // After initialisation the lock is out of setting mode, so it can't be initialised a
        // second time.
        assertFalse(lock.settingMode)

        init.findViewById<EditText>(R.id.init_lock_lock_name_text).setText("Main entrance")
        init.findViewById<EditText>(R.id.init_lock_city_text).setText("Jakarta")
        init.findViewById<EditText>(R.id.init_lock_address_text).setText("Jl. Sudirman 1")
        init.findViewById<View>(R.id.init_lock_step3_save_btn).performClick()
        awaitDialog("Data sucessfully registered")
        tapDialog(R.id.alert_btn_yes)
        // Confirming the success dialog closes the add screen.
        assertTrue(init.isFinishing)

        val key = keyList(session).single()
        assertEquals("Main entrance", key.get("lockAlias").asString)
        assertEquals("Jakarta", key.get("lockCityName").asString)
        assertEquals("110301", key.get("userType").asString)
        val stored = KeyRepository.findKeyByTokenAndLockMac(session, "AA:13:00:00:00:01")!!
        // The locally stored key keeps the alias in its lockType field.
        assertEquals("Main entrance", stored.lockType)
        assertTrue(stored.isAdminFlag)
    }

    @Test
    fun addLockRefusesALockNotInSettingMode() {
        TestSupport.signedIn(context, "0812001311")
        // The false leaves the lock out of setting mode, so the app must refuse it before
        // initialising anything.
        val lock = SimulatedLocks.add("AA:13:00:00:00:11", "LOCK_1311", false)
        tapScannedLock("AA:13:00:00:00:11")
        awaitDialog(context.getString(R.string.init_lock_forbid_alert))
        assertFalse(lock.isInitialized)
    }

    @Test
    fun addLockRefusedByTheServerSaysWhy() {
        TestSupport.signedIn(context, "0812001331")
        val lock = SimulatedLocks.add("AA:13:00:00:00:31", "LOCK_1331", true)
        val init = tapScannedLock("AA:13:00:00:00:31")
        // A token the server doesn't know is put in place right after the tap, so the lock still
        // gets initialised but the registration call that follows is refused.
        PrefsUtils.putStringPref(context, "token", "a-session-the-server-has-ended")
        awaitDialog(context.getString(R.string.error_conn_generic))
        assertTrue(lock.isInitialized)
        assertFalse(progressShown())
        // After the refusal no progress is left open and the screen stays on step 1 even though
        // the lock itself was initialised.
        assertEquals(1, init.findViewById<ViewFlipper>(R.id.init_lock_flipper).displayedChild)
    }

    @Test
    fun addLockRefusesAnEmptyName() {
        val session = TestSupport.signedIn(context, "0812001321")
        SimulatedLocks.add("AA:13:00:00:00:21", "LOCK_1321", true)
        val init = initialisedThroughScreen("AA:13:00:00:00:21")
        init.findViewById<View>(R.id.init_lock_step3_save_btn).performClick()
        awaitDialog(context.getString(R.string.init_lock_name_error_empty))
        assertFalse(init.isFinishing)
        // The server already holds the key under the lock's own name, so registration happened
        // before naming and the refused empty name changed nothing.
        assertEquals("LOCK_1321", keyList(session).single().get("lockAlias").asString)
    }

    // ---- unlock and lock -------------------------------------------------------------------

    @Test
    fun unlockAndLockFromTheDoorPage() {
        val admin = LockFixtures.adminWithLock(context, "0812001401", "AA:14:00:00:00:01")
        mainWithDoor("Front door")
        unlockShownDoor(admin.lock)
        assertTrue(TestSupport.waitUntil { dialogs().isNotEmpty() }) // the clock set after it
        tapDialog(R.id.alert_btn_yes)

        // A second press of the same button locks, so the button switches between unlock and lock,
        // as the lock record shows.
        currentDoor().findViewById<View>(R.id.fragment_door_unlock_button).performClick()
        awaitToast(context.getString(R.string.lock_success))
        assertEquals(1, unlocks(admin.lock, SimulatedLocks.RECORD_LOCK))
    }

    @Test
    fun anUnlockAnsweredAfterTheDoorListClosedLeavesTheDoorFree() {
        val admin = LockFixtures.adminWithLock(context, "0812001451", "AA:14:00:00:00:51")
        val closed = Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitDoorPage("Front door")
        currentDoor().findViewById<View>(R.id.fragment_door_unlock_button).performClick()
        // The activity is destroyed while the unlock is still waiting for the lock's answer.
        closed.pause().stop().destroy()
        assertTrue(TestSupport.waitUntil { unlocks(admin.lock, SimulatedLocks.RECORD_UNLOCK) == 1 })
        mainWithDoor("Front door")
        currentDoor().findViewById<View>(R.id.fragment_door_unlock_button).performClick()
        awaitToast(context.getString(R.string.unlock_success))
        // The second unlock, from a new door list, still succeeds and makes the count two, so the
        // earlier answer arriving with no screen left the door free for the next operation.
        assertEquals(2, unlocks(admin.lock, SimulatedLocks.RECORD_UNLOCK))
    }

    @Test
    fun unlockOutOfRangeWithoutHubShowsBluetoothFailed() {
        val admin = LockFixtures.adminWithLock(context, "0812001411", "AA:14:00:00:00:11")
        mainWithDoor("Front door")
        admin.lock.inRange = false
        currentDoor().findViewById<View>(R.id.fragment_door_unlock_button).performClick()
        awaitDialog(context.getString(R.string.bluetooth_failed))
        // No record of any kind is left, so the app never reached the lock.
        assertTrue(admin.lock.records.isEmpty())
    }

    @Test
    fun unlockOutOfRangeWithHubGoesThroughTheHub() {
        val admin = LockFixtures.adminWithLock(context, "0812001421", "AA:14:00:00:00:21")
        TestSupport.post("hubs/add", mapOf("deviceId" to "hub-1421", "username" to "0812001421", "password" to "secret1"))
        // With a hub on the server and own_hub set, a Bluetooth failure falls back to the hub.
        PrefsUtils.putBooleanPref(context, "own_hub", true) // as the sign-in stores it when hubs/list is not empty
        mainWithDoor("Front door")
        admin.lock.inRange = false
        currentDoor().findViewById<View>(R.id.fragment_door_unlock_button).performClick()
        awaitDialog(context.getString(R.string.bluetooth_failed_hub))
        // Polls the server until the hub's command list holds an unlock command.
        assertTrue(TestSupport.waitUntil {
            TestSupport.post("hubs/list", mapOf(), admin.session).getAsJsonArray("hubs")[0].asJsonObject
                .getAsJsonArray("commands").any { it.asJsonObject.get("command").asString == "unlock" }
        })
    }

    @Test
    fun unlockWithAKeyNotYetValidIsRefused() {
        val admin = LockFixtures.adminWithLock(context, "0812001431", "AA:14:00:00:00:31")
        // The key starts two days from now and lasts one day.
        val start = System.currentTimeMillis() + 2 * day
        LockFixtures.guestWithKey(context, admin, "0812001432", start, start + day)
        mainWithDoor("Front door")
        currentDoor().findViewById<View>(R.id.fragment_door_unlock_button).performClick()
        // The refusal names the start date in the exact format "dd MMMM yyyy HH:mm", US locale.
        awaitDialog("This Lock will be Available on " + SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.US).format(Date(start)))
        assertTrue(admin.lock.records.isEmpty())
    }

    @Test
    fun unlockWithAnExpiredKeyIsRefused() {
        val admin = LockFixtures.adminWithLock(context, "0812001441", "AA:14:00:00:00:41")
        mainWithDoor("Front door") // the admin's app start first, so the guest's below is quick
        // The guest's key ends 20 s from now and starts at 0.
        val end = System.currentTimeMillis() + 20000
        LockFixtures.guestWithKey(context, admin, "0812001442", 0, end)
        mainWithDoor("Front door")
        assertTrue("the key expires while its door is shown", System.currentTimeMillis() < end)
        // Waits until the clock passes the end while the page stays open, so the refusal below
        // shows expiry is checked when the button is pressed, not only when the page was built.
        TestSupport.waitUntil(22000) { System.currentTimeMillis() > end }
        currentDoor().findViewById<View>(R.id.fragment_door_unlock_button).performClick()
        awaitDialog("Key is expired")
        assertTrue(admin.lock.records.isEmpty())
    }

    // ---- auto loop -------------------------------------------------------------------------

    @Test
    fun autoLoopOpensAndClosesTheDoorEveryMinute() {
        val admin = LockFixtures.adminWithLock(context, "0812001501", "AA:15:00:00:00:01")
        mainWithDoor("Front door")
        currentDoor().findViewById<View>(R.id.fragment_door_switchLoop).performClick()
        // Sixty seconds after the loop is switched on, the first round unlocks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        awaitToast(context.getString(R.string.unlock_success))
        assertEquals(1, unlocks(admin.lock, SimulatedLocks.RECORD_UNLOCK))
        assertTrue(TestSupport.waitUntil { dialogs().isNotEmpty() })
        tapDialog(R.id.alert_btn_yes)
        // Sixty seconds later the next round locks, so the rounds alternate between unlock and
        // lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        awaitToast(context.getString(R.string.lock_success))
        assertEquals(1, unlocks(admin.lock, SimulatedLocks.RECORD_LOCK))
        currentDoor().findViewById<View>(R.id.fragment_door_switchLoop).performClick()
        // Switching the loop off again clears the class-level flag.
        assertFalse(DoorFragment.loopEnabled)
    }

    @Test
    fun loopRunsAMinuteAfterItsLastSwitchAndWaitsWhileItsPageIsAway() {
        val admin = LockFixtures.adminWithLock(context, "0812001511", "AA:15:00:00:00:11")
        val main = mainWithDoor("Front door")
        val loop = currentDoor().findViewById<View>(R.id.fragment_door_switchLoop)
        loop.performClick() // on, off after 30 s, on again after 20 s
        idle(30)
        loop.performClick()
        idle(20)
        loop.performClick()
        // Timeline: on at 0 s, off at 30 s, on again at 50 s; at 90 s, 40 s after the last switch,
        // nothing has run yet.
        idle(40)
        assertTrue(admin.lock.records.isEmpty())
        // At 110 s, 60 s after the last switch, the unlock runs, so each switch restarts the
        // minute.
        idle(20)
        awaitToast(context.getString(R.string.unlock_success))
        assertEquals(1, unlocks(admin.lock, SimulatedLocks.RECORD_UNLOCK))
        assertTrue(TestSupport.waitUntil { dialogs().isNotEmpty() })
        tapDialog(R.id.alert_btn_yes)

        openDetail(main, "Front door")
        // While the detail screen covers the door page a full minute passes and the lock round
        // does not run.
        idle(60)
        assertEquals(0, unlocks(admin.lock, SimulatedLocks.RECORD_LOCK))
        TestSupport.click(main, R.id.door_detail_back_btn)
        awaitDoorPage("Front door")
        // Once the door page is back, the next minute brings the pending lock round.
        idle(60)
        awaitToast(context.getString(R.string.lock_success))
        assertEquals(1, unlocks(admin.lock, SimulatedLocks.RECORD_LOCK))
    }

    // ---- lock detail -------------------------------------------------------------------

    @Test
    fun smartUnlockSwitchIsStoredOnTheKey() {
        LockFixtures.adminWithLock(context, "0812001601", "AA:16:00:00:00:01")
        val main = mainWithDoor("Front door")
        openDetail(main, "Front door")
        main.findViewById<RMSwitch>(R.id.door_detail_smart_unlock_switch).performClick()
        awaitDialog(context.getString(R.string.smart_lock_confirm))
        tapDialog(R.id.confirm_btn_yes)
        // Confirming the switch stores the active state on the local key.
        assertTrue(KeyRepository.findKeyByTokenAndLockMac(token(context), "AA:16:00:00:00:01")!!.isActiveState)
    }

    @Test
    fun lockDetailShowsNameBatteryIdAndTheAdminEntriesOfItsModel() {
        val admin = LockFixtures.adminWithLock(context, "0812001701", "AA:17:00:00:00:01", "Front Door", model = "SN138A")
        val main = mainWithDoor("Front Door")
        openDetail(main, "Front Door")
        assertEquals("front door", main.findViewById<TextView>(R.id.door_detail_title_text).text.toString())
        // A fresh simulated lock reports full battery, shown as "100 %".
        assertEquals("100 %", main.findViewById<TextView>(R.id.door_detail_battery_text).text.toString())
        assertEquals(admin.lockId.toString(), main.findViewById<TextView>(R.id.door_detail_lock_id_text).text.toString())
        // For this model an admin sees the admin section and the lock-time button, while the IC
        // and fingerprint buttons are hidden.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.door_detail_lock_master_layout).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.door_detail_ic_btn).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.door_detail_fp_btn).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.door_detail_lock_time_btn).visibility)
    }

    @Test
    fun aLockWithAShortModelNumberHasItsPageAndDetail() {
        val admin = LockFixtures.adminWithLock(context, "0812001711", "AA:17:00:00:00:11", model = "S2")
        val main = mainWithDoor("Front door")
        // The short model number still gets a working door page, since the unlock succeeds.
        unlockShownDoor(admin.lock)
        openDetail(main, "Front door")
        // For this model the lock-time button is hidden and the fingerprint button shown, the
        // opposite of the model above.
        assertEquals(View.GONE, main.findViewById<View>(R.id.door_detail_lock_time_btn).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.door_detail_fp_btn).visibility)
    }

    // ---- edit name, city and address -------------------------------------------------------

    private fun openEdit(main: MainActivity, name: String, city: String, address: String) {
        openDetail(main, "Front door")
        main.findViewById<View>(R.id.door_detail_lock_profile_btn).performClick()
        // Waiting for the current name first means the fragment has filled its fields, so that
        // filling can't replace the values set below.
        assertTrue(TestSupport.waitUntil { main.findViewById<EditText>(R.id.lock_profile_fragment_lock_name_text)?.text?.toString() == "Front door" })
        main.findViewById<EditText>(R.id.lock_profile_fragment_lock_name_text).setText(name)
        main.findViewById<EditText>(R.id.lock_profile_fragment_city_text).setText(city)
        main.findViewById<EditText>(R.id.lock_profile_fragment_address_text).setText(address)
        main.findViewById<View>(R.id.lock_profile_fragment_save_btn).performClick()
    }

    @Test
    fun editLockNameCityAndAddress() {
        val admin = LockFixtures.adminWithLock(context, "0812001801", "AA:18:00:00:00:01")
        val main = mainWithDoor("Front door")
        openEdit(main, "Main door", "Bandung", "Jl. Merdeka 1")
        // The detail title shows the new name in lower case once the save has gone through.
        assertTrue(TestSupport.waitUntil(15000) { shows(main, "main door") && main.findViewById<View>(R.id.door_detail_title_text) != null })
        val key = keyList(admin.session).single()
        assertEquals("Main door", key.get("lockAlias").asString)
        assertEquals("Bandung", key.get("lockCityName").asString)
        assertEquals("Jl. Merdeka 1", key.get("lockAddress").asString)
        // The new name also lands in the local key's lockType.
        assertEquals("Main door", KeyRepository.findKeyByTokenAndLockMac(token(context), "AA:18:00:00:00:01")!!.lockType)

        // Back on the door list, the pager shows the renamed door's page, and its button unlocks that lock.
        TestSupport.click(main, R.id.door_detail_back_btn)
        awaitDoorPage("Main door")
        unlockShownDoor(admin.lock)
    }

    @Test
    fun editLockRefusesAnEmptyName() {
        val admin = LockFixtures.adminWithLock(context, "0812001811", "AA:18:00:00:00:11")
        openEdit(mainWithDoor("Front door"), "", "Bandung", "")
        awaitDialog("Lock name cannot be empty")
        // After the refusal the server still holds the old alias, so nothing was sent.
        assertEquals("Front door", keyList(admin.session).single().get("lockAlias").asString)
    }

    @Test
    fun editLockRefusesAnEmoji() {
        val admin = LockFixtures.adminWithLock(context, "0812001821", "AA:18:00:00:00:21")
        // The surrogate pair forms one emoji, which must be refused before anything reaches the
        // server.
        openEdit(mainWithDoor("Front door"), "Door \uD83D\uDE00", "", "")
        awaitDialog("Please do not use invalid character/emoticon")
        assertEquals("Front door", keyList(admin.session).single().get("lockAlias").asString)
    }

    @Test
    fun whenItsStoredKeyIsGoneLockEditSaysSoAndUnlockDoesNothing() {
        val admin = LockFixtures.adminWithLock(context, "0812001831", "AA:18:00:00:00:31")
        val main = mainWithDoor("Front door")
        openDetail(main, "Front door")
        // The local key is deleted while the detail is open, so the edit and the unlock that
        // follow find no stored key.
        KeyRepository.delete(KeyRepository.findKeyByTokenAndLockMac(token(context), "AA:18:00:00:00:31"))
        main.findViewById<View>(R.id.door_detail_lock_profile_btn).performClick()
        assertTrue(TestSupport.waitUntil { main.findViewById<View>(R.id.lock_profile_fragment_save_btn) != null })
        main.findViewById<EditText>(R.id.lock_profile_fragment_lock_name_text).setText("Main door")
        main.findViewById<View>(R.id.lock_profile_fragment_save_btn).performClick()
        awaitDialog(context.getString(R.string.keyNull))
        // The missing-key alert must come with no progress left open.
        assertFalse(progressShown())
        tapDialog(R.id.alert_btn_yes)

        TestSupport.click(main, R.id.lock_profile_fragment_back_btn)
        TestSupport.click(main, R.id.door_detail_back_btn)
        // Polls until currentDoor stops throwing, that is until the door page is back.
        assertTrue(TestSupport.waitUntil { runCatching { currentDoor() }.isSuccess })
        currentDoor().findViewById<View>(R.id.fragment_door_unlock_button).performClick()
        TestSupport.awaitAnswers()
        // With no stored key the unlock press shows no dialog and sends nothing to the lock.
        assertTrue(dialogs().isEmpty())
        assertTrue(admin.lock.records.isEmpty())
    }

    // ---- auto-lock time --------------------------------------------------------------------

    @Test
    fun autoLockTimeIsReadSetAndWrittenBack() {
        val admin = LockFixtures.adminWithLock(context, "0812001901", "AA:19:00:00:00:01")
        val main = mainWithDoor("Front door")
        openDetail(main, "Front door")
        main.findViewById<View>(R.id.door_detail_lock_time_btn).performClick()
        // A fresh lock has no auto-lock time, so the fragment first shows the "none" text.
        assertTrue(TestSupport.waitUntil(15000) { shows(main, context.getString(R.string.door_lock_time_none)) })
        // Seekbar position 13 is shown as 60 seconds, as the next check confirms.
        main.findViewById<CustomCircleBar>(R.id.door_time_fragment_seekbar).setValue(13, true)
        assertTrue(shows(main, "60 " + context.getString(R.string.door_lock_time_sec)))
        main.findViewById<View>(R.id.door_time_fragment_save_btn).performClick()
        // The save writes 60 s to the lock and closes the time fragment.
        assertTrue(TestSupport.waitUntil(15000) { admin.lock.autoLockSeconds == 60 && main.findViewById<View>(R.id.door_time_fragment_seekbar) == null })
    }

    @Test
    fun outOfRangeTheAutoLockAndRemoveAccessStepsSayBluetoothFailed() {
        val admin = LockFixtures.adminWithLock(context, "0812001911", "AA:19:00:00:00:11")
        val main = mainWithDoor("Front door")
        openDetail(main, "Front door")
        stayInRange()
        admin.lock.inRange = false
        main.findViewById<View>(R.id.door_detail_remove_access_btn).performClick()
        awaitDialog(context.getString(R.string.ekey_remove_access_confirmation))
        tapDialog(R.id.confirm_btn_yes)
        awaitDialog(context.getString(R.string.bluetooth_failed))
        assertFalse(progressShown())
        tapDialog(R.id.alert_btn_yes)

        main.findViewById<View>(R.id.door_detail_lock_time_btn).performClick()
        awaitDialog(context.getString(R.string.bluetooth_failed))
        assertFalse(progressShown())
        tapDialog(R.id.alert_btn_yes)

        admin.lock.inRange = true
        main.findViewById<View>(R.id.door_detail_lock_time_btn).performClick()
        assertTrue(TestSupport.waitUntil(15000) { shows(main, context.getString(R.string.door_lock_time_none)) })
        admin.lock.inRange = false
        main.findViewById<View>(R.id.door_time_fragment_save_btn).performClick()
        awaitDialog(context.getString(R.string.bluetooth_failed))
        assertFalse(progressShown())
        // After the failed save the time fragment stays open, so the value chosen is kept for
        // another try.
        assertNotNull(main.findViewById<View>(R.id.door_time_fragment_seekbar))
    }

    // ---- clock tools -----------------------------------------------------------------------

    @Test
    fun clockToolsReadAndSetTheLockTime() {
        val admin = LockFixtures.adminWithLock(context, "0812002001", "AA:20:00:00:00:01")
        val main = mainWithDoor("Front door")
        openDetail(main, "Front door")
        main.findViewById<View>(R.id.door_detail_get_time).performClick()
        // Reading the time shows the lock's date as yyyy.MM.dd, which for a fresh lock is today.
        awaitDialog(SimpleDateFormat("yyyy.MM.dd", Locale.US).format(Date()))
        tapDialog(R.id.alert_btn_yes)

        main.findViewById<View>(R.id.door_detail_set_time_to_epoch).performClick()
        // Setting the time to the epoch leaves the lock's clock less than a day after it.
        assertTrue(TestSupport.waitUntil(15000) { admin.lock.time() < day })
        assertTrue(TestSupport.waitUntil { dialogs().isNotEmpty() })
        tapDialog(R.id.alert_btn_yes)
        main.findViewById<View>(R.id.door_detail_get_time).performClick()
        // The second reading shows the lock's own date, so the dialog reports the lock's clock and
        // not the phone's.
        awaitDialog(SimpleDateFormat("yyyy.MM.dd", Locale.US).format(Date(admin.lock.time())))
    }

    // ---- remove everyone's access ----------------------------------------------------------

    @Test
    fun removeAccessResetsPasscodesAndEKeysOnLockAndServer() {
        val admin = LockFixtures.adminWithLock(context, "0812002101", "AA:21:00:00:00:01")
        val lockId = admin.lockId.toString()
        // A guest key and a passcode are created first so there is something for the removal to
        // clear.
        TestSupport.post("keys/sendKey", mapOf("lockId" to lockId, "email" to "", "phone" to "0812002199", "name" to "Guest",
            "startDate" to "0", "endDate" to "0", "remarks" to "", "avatar" to ""), admin.session)
        TestSupport.post("passcodes/get", mapOf("lockId" to lockId, "keyboardPwdVersion" to "4", "keyboardPwdType" to "2",
            "date" to System.currentTimeMillis().toString(), "labelPasscode" to "Cleaner"), admin.session)
        val main = mainWithDoor("Front door")
        openDetail(main, "Front door")
        stayInRange()

        main.findViewById<View>(R.id.door_detail_remove_access_btn).performClick()
        awaitDialog(context.getString(R.string.ekey_remove_access_confirmation))
        tapDialog(R.id.confirm_btn_yes)
        val page = mapOf("lockId" to lockId, "pageNo" to "1", "pageSize" to "20")
        assertTrue(TestSupport.waitUntil(15000) {
            // After the removal one key entry is left and no passcode.
            TestSupport.post("locks/listGuest", page, admin.session).getAsJsonArray("list").size() == 1 &&
                TestSupport.post("passcodes/list", page, admin.session).getAsJsonArray("list").size() == 0
        })
        // The removal moves the lock's lockFlagPos from 0 to 1.
        assertEquals(1, admin.lock.lockFlagPos)
        assertEquals(0, KeyRepository.findKeyByTokenAndLockMac(token(context), "AA:21:00:00:00:01")!!.keyStatus)
    }

    // ---- delete a lock ---------------------------------------------------------------------

    @Test
    fun adminDeletesTheLock() {
        val admin = LockFixtures.adminWithLock(context, "0812002201", "AA:22:00:00:00:01")
        val garage = LockFixtures.addLock(admin.session, "AA:22:00:00:00:02", "Garage")
        // records read from the lock earlier and not uploaded yet
        PrefsUtils.putStringPref(context, "lock_records", "[{\"recordType\":1,\"success\":1,\"uid\":1,\"lockDate\":1000,\"password\":\"\"}]")
        val main = mainWithDoor("Front door")
        openDetail(main, "Front door")
        main.findViewById<View>(R.id.door_detail_delete_lock_btn).performClick()
        awaitDialog(context.getString(R.string.ekey_delete_confirmation))
        tapDialog(R.id.confirm_btn_yes)
        awaitDialog("Delete lock succeed")
        // Deleting puts the lock back into setting mode, uninitialised.
        assertTrue(admin.lock.settingMode)
        assertFalse(admin.lock.isInitialized)
        // Deleting empties the stored unsent records.
        assertEquals("", PrefsUtils.getStringPref(context, "lock_records"))
        // Only the other lock is left on the server.
        assertEquals(listOf("Garage"), keyList(admin.session).map { it.get("lockAlias").asString })
        assertNull(KeyRepository.findKeyByTokenAndLockMac(token(context), "AA:22:00:00:00:01"))
        tapDialog(R.id.alert_btn_yes)

        // Back on the door list, the remaining door's tab has its page, and its button unlocks that lock.
        assertTrue(TestSupport.waitUntil(15000) { tabNames(main) == listOf("Garage") })
        awaitDoorPage("Garage")
        unlockShownDoor(garage.lock)
    }

    @Test
    fun aLockResetAtTheDoorRefusesTheKeyAndIsStillDeleted() {
        val admin = LockFixtures.adminWithLock(context, "0812002221", "AA:22:00:00:00:21")
        // Reset at the lock itself: back in setting mode under the same address, it takes the key as invalid.
        SimulatedLocks.add("AA:22:00:00:00:21", "LOCK_0021", true)
        val main = mainWithDoor("Front door")
        currentDoor().findViewById<View>(R.id.fragment_door_unlock_button).performClick()
        // The reset lock refuses the key with the reset error, before any delete.
        awaitDialog(context.getString(R.string.error_reset))
        tapDialog(R.id.alert_btn_yes)

        openDetail(main, "Front door")
        main.findViewById<View>(R.id.door_detail_delete_lock_btn).performClick()
        awaitDialog(context.getString(R.string.ekey_delete_confirmation))
        tapDialog(R.id.confirm_btn_yes)
        awaitDialog("Delete lock succeed")
        // The delete still removes the key from the server and from storage even though the lock
        // no longer accepts it.
        assertTrue(keyList(admin.session).isEmpty())
        assertNull(KeyRepository.findKeyByTokenAndLockMac(token(context), "AA:22:00:00:00:21"))
        // Back at the alert goes back once, to the door list; the app stays open.
        TestSupport.pressBack()
        // The ?. keeps polling while the flipper is not found; the door list must reach its empty
        // state with no dialog left open.
        assertTrue(TestSupport.waitUntil(15000) { flipper(main)?.displayedChild == 2 && dialogs().isEmpty() })
        assertFalse(main.isFinishing)
    }

    @Test
    fun guestRemovesOnlyTheirKey() {
        val admin = LockFixtures.adminWithLock(context, "0812002211", "AA:22:00:00:00:11")
        LockFixtures.guestWithKey(context, admin, "0812002212")
        val main = mainWithDoor("Front door")
        openDetail(main, "Front door")
        // A guest doesn't see the admin section.
        assertEquals(View.GONE, main.findViewById<View>(R.id.door_detail_lock_master_layout).visibility)
        main.findViewById<View>(R.id.door_detail_delete_lock_btn).performClick()
        // For a guest the delete button offers to remove only the shared key.
        awaitDialog(context.getString(R.string.ekey_delete_share_key))
        tapDialog(R.id.confirm_btn_yes)
        awaitDialog("Delete lock succeed")
        assertTrue(keyList(token(context)).isEmpty())
        assertNull(KeyRepository.findKeyByTokenAndLockMac(token(context), "AA:22:00:00:00:11"))
        assertNotNull(keyList(admin.session).single())
        // Only the guest's key is gone: the admin's key stays on the server and the lock stays
        // initialised.
        assertTrue(admin.lock.isInitialized)
        tapDialog(R.id.alert_btn_yes)
        // With its one key removed, the guest's door list falls back to the empty state.
        assertTrue(TestSupport.waitUntil(15000) { flipper(main)?.displayedChild == 2 })
    }
}
