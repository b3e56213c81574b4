package co.sybera.app

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.lock.data.KeyRepository
import app.util.PrefsUtils
import co.sybera.app.LockFixtures.currentDoor
import co.sybera.app.LockFixtures.mainWithDoor
import co.sybera.app.LockFixtures.serverPasscodes
import co.sybera.app.TestSupport.awaitDialog
import co.sybera.app.TestSupport.awaitRows
import co.sybera.app.TestSupport.click
import co.sybera.app.TestSupport.row
import co.sybera.app.TestSupport.select
import co.sybera.app.TestSupport.shows
import co.sybera.app.TestSupport.stayInRange
import co.sybera.app.TestSupport.tapDialog
import co.sybera.app.TestSupport.tapRow
import co.sybera.app.activity.MainActivity
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ttlock.bl.sdk.api.SimulatedLocks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar

/** A lock's passcodes, listed, shared, added or generated, edited and deleted. */
@RunWith(RobolectricTestRunner::class)
class PasscodeJobsTest {

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val day = 24 * 3600 * 1000L
    private lateinit var main: MainActivity
    private lateinit var admin: LockFixtures.AdminLock

    @Before
    fun setUp() {
        TestSupport.server
        SimulatedLocks.clear()
    }

    // ---- shared steps ------------------------------------------------------------------------

    private fun adminOf(user: String, mac: String) {
        admin = LockFixtures.adminWithLock(context, user, mac, "Front door")
    }

    /** A passcode on the lock and the server (as an earlier add left it). */
    private fun seedPasscode(code: String, label: String, start: Long = 0, end: Long = 0) {
        TestSupport.post("passcodes/add", mapOf("lockId" to admin.lockId.toString(), "keyboardPwd" to code,
            "startdate" to start.toString(), "enddate" to end.toString(), "addType" to "1",
            "adddate" to System.currentTimeMillis().toString(), "labelPasscode" to label), admin.session)
        admin.lock.getPasscodes()[code] = longArrayOf(if (end == 0L) 2 else 3, start, end)
    }

    private fun master() = admin.lock.getAdminKeyboardPwd()

    /** The app started on the admin's door, its detail page opened and the passcode list shown with [rows]. */
    private fun openPasscodes(vararg rows: String) {
        main = mainWithDoor("Front door")
        currentDoor().findViewById<View>(R.id.fragment_door_setting_button).performClick()
        assertTrue(TestSupport.waitUntil { main.findViewById<View>(R.id.door_detail_passcode_btn)?.isShown == true })
        click(main, R.id.door_detail_passcode_btn)
        awaitRows(main, R.id.passcode_list_fragment_recycle_view, master(), *rows)
    }

    private fun openAdd() {
        click(main, R.id.passcode_list_fragment_add_image)
        assertTrue(TestSupport.waitUntil { main.findViewById<View>(R.id.passcode_add_fragment_save_btn)?.isShown == true })
    }

    private fun fill(code: String, label: String) {
        main.findViewById<EditText>(R.id.passcode_add_fragment_codes_text).setText(code)
        main.findViewById<EditText>(R.id.passcode_add_fragment_label_text).setText(label)
    }

    /** Out of range: no scan has seen the lock for 20 s. */
    private fun outOfRange() {
        admin.lock.inRange = false
        val key = KeyRepository.findKeyByTokenAndLockMac(TestSupport.token(context), admin.lock.device().address)!!
        key.sentAt -= 20000
        KeyRepository.updateKey(key)
    }

    private fun ownHub(user: String) {
        TestSupport.post("hubs/add", mapOf("deviceId" to "hub-$user", "username" to user, "password" to "secret1"))
        PrefsUtils.putBooleanPref(context, "own_hub", true) // as the sign-in stores it when hubs/list is not empty
    }

    private fun progressGone() = TestSupport.dialogs().none { it is ProgressDialog }

    private fun hubCommands(): List<JsonObject> =
        TestSupport.post("hubs/list", mapOf(), admin.session).getAsJsonArray("hubs")[0].asJsonObject
            .getAsJsonArray("commands").map { it.asJsonObject }

    // ---- list passcodes --------------------------------------------------------------------

    @Test
    fun passcodeListShowsTheMasterCodeFirstAndHidesExpiredOnes() {
        adminOf("0812002801", "AA:28:00:00:00:01")
        seedPasscode("123456", "Cleaner")
        seedPasscode("654321", "Old code", System.currentTimeMillis() - 2 * day, System.currentTimeMillis() - day)
        openPasscodes("Cleaner (123456)")
        assertFalse(shows(main, "Old Code (654321)"))
        val list = main.findViewById<RecyclerView>(R.id.passcode_list_fragment_recycle_view)
        assertEquals(listOf(context.getString(R.string.passcode_master), master()), TestSupport.texts(list.getChildAt(0)))
        assertTrue(TestSupport.texts(row(main, R.id.passcode_list_fragment_recycle_view, "Cleaner (123456)")).contains(context.getString(R.string.door_permanent)))
    }

    @Test
    fun passcodeRowsScrolledIntoTheMasterRowsPlaceShowTheirOwnLook() {
        adminOf("0812002821", "AA:28:00:00:00:21")
        for (i in 10..29) seedPasscode("1234$i", "Guest $i")
        openPasscodes("Guest 10 (123410)")
        val list = main.findViewById<RecyclerView>(R.id.passcode_list_fragment_recycle_view)
        list.scrollToPosition(20)
        awaitRows(main, R.id.passcode_list_fragment_recycle_view, "Guest 29 (123429)")
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            assertEquals(View.GONE, row.findViewById<View>(R.id.passcode_list_row_super_header_view).visibility)
            assertTrue(TestSupport.texts(row).contains(context.getString(R.string.door_permanent)))
        }
    }

    @Test
    fun passcodeTabOfTheGuestListShowsThePasscodes() {
        adminOf("0812002811", "AA:28:00:00:00:11")
        seedPasscode("123456", "Cleaner")
        main = mainWithDoor("Front door")
        assertTrue(TestSupport.waitUntil(15000) { currentDoor().findViewById<View>(R.id.fragment_door_guest_list_btn).isShown })
        currentDoor().findViewById<View>(R.id.fragment_door_guest_list_btn).performClick()
        assertTrue(TestSupport.waitUntil { main.findViewById<TabLayout>(R.id.keylist_tab_layout)?.isShown == true })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the pages settle before a tap
        main.findViewById<TabLayout>(R.id.keylist_tab_layout).getTabAt(1)!!.select()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        awaitRows(main, R.id.data_passcode_list_fragment_recycle_view, "Cleaner (123456)", master(), context.getString(R.string.master))
    }

    // ---- share a passcode ------------------------------------------------------------------

    @Test
    fun sharePasscodeOpensTheShareSheetWithItsText() {
        adminOf("0812002901", "AA:29:00:00:00:01")
        seedPasscode("123456", "Cleaner")
        openPasscodes("Cleaner (123456)")
        tapRow(main, R.id.passcode_list_fragment_recycle_view, "Cleaner (123456)", R.id.passcode_list_row_share_btn)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(context.getString(R.string.passcode_share_content) + " 123456", share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(context.getString(R.string.passcode_share_subject) + " User 0812002901", share.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    // ---- add a passcode --------------------------------------------------------------------

    @Test
    fun addPermanentPasscodeOnTheLockAndServer() {
        adminOf("0812003001", "AA:30:00:00:00:01")
        openPasscodes()
        openAdd()
        fill("246810", "Cleaner")
        stayInRange()
        click(main, R.id.passcode_add_fragment_save_btn)

        awaitRows(main, R.id.passcode_list_fragment_recycle_view, "Cleaner (246810)")
        assertEquals(2L, admin.lock.getPasscodes()["246810"]!![0])
        val stored = serverPasscodes(admin).single()
        assertEquals(listOf("246810", "Cleaner"), listOf(stored.get("keyboardPwd").asString, stored.get("labelPasscode").asString))
    }

    @Test
    fun addPasscodeRefusesADuplicateOfALiveCode() {
        adminOf("0812003011", "AA:30:00:00:00:11")
        seedPasscode("123456", "Cleaner")
        openPasscodes("Cleaner (123456)")
        openAdd()
        fill("123456", "Again")
        click(main, R.id.passcode_add_fragment_save_btn)
        awaitDialog(context.getString(R.string.duplicate_error))
        assertEquals(1, serverPasscodes(admin).size)
    }

    @Test
    fun addPasscodeRefusesACodeTooShort() {
        adminOf("0812003021", "AA:30:00:00:00:21")
        openPasscodes()
        openAdd()
        fill("12345", "Short")
        click(main, R.id.passcode_add_fragment_save_btn)
        awaitDialog("Passcode  must be more than 5 character")
        assertTrue(admin.lock.getPasscodes().isEmpty())
        assertTrue(serverPasscodes(admin).isEmpty())
    }

    @Test
    fun addPasscodeOutOfRangeWithoutHubFails() {
        adminOf("0812003031", "AA:30:00:00:00:31")
        openPasscodes()
        openAdd()
        fill("246810", "Cleaner")
        admin.lock.inRange = false
        click(main, R.id.passcode_add_fragment_save_btn)
        awaitDialog(context.getString(R.string.passcode_create_bluetooth_failed))
        assertTrue(progressGone())
        assertTrue(admin.lock.getPasscodes().isEmpty())
        assertTrue(serverPasscodes(admin).isEmpty())
    }

    @Test
    fun addPasscodeOutOfRangeGoesThroughTheHub() {
        adminOf("0812003041", "AA:30:00:00:00:41")
        ownHub("0812003041")
        openPasscodes()
        openAdd()
        fill("246810", "Cleaner")
        admin.lock.inRange = false
        click(main, R.id.passcode_add_fragment_save_btn)
        awaitDialog(context.getString(R.string.bluetooth_failed_hub))
        assertTrue(TestSupport.waitUntil {
            hubCommands().any { it.get("command").asString == "addPasscode" && it.get("parameter").asString.contains("\"246810\"") }
        })
    }

    @Test
    fun addPermanentPasscodeInPlaceOfAnExpiredOneGoesThroughTheHubLongOutOfRange() {
        adminOf("0812003051", "AA:30:00:00:00:51")
        seedPasscode("123456", "Old code", System.currentTimeMillis() - 2 * day, System.currentTimeMillis() - day)
        ownHub("0812003051")
        openPasscodes()
        openAdd()
        fill("123456", "Cleaner")
        select(main, R.id.passcode_add_share_spinner, R.string.ekey_edit_perpetual)
        outOfRange()
        click(main, R.id.passcode_add_fragment_save_btn)
        awaitDialog(context.getString(R.string.bluetooth_failed_hub))
        assertTrue(TestSupport.waitUntil { hubCommands().size == 2 })
        assertEquals(setOf("deletePasscode", "addPasscode"), hubCommands().map { it.get("command").asString }.toSet())
        val add = JsonParser.parseString(hubCommands().single { it.get("command").asString == "addPasscode" }.get("parameter").asString).asJsonObject
        assertEquals(listOf("123456", "9999999999000"), listOf(add.get("passcode").asString, add.get("endDate").asString))
    }

    // ---- auto-generate a passcode ----------------------------------------------------------

    @Test
    fun autoGeneratedTimedPasscodeIsMadeByTheServer() {
        adminOf("0812003101", "AA:31:00:00:00:01")
        openPasscodes()
        openAdd()
        fill("", "Visitor")
        select(main, R.id.passcode_add_share_spinner, R.string.ekey_edit_temporary)
        val today = Calendar.getInstance()
        today.set(Calendar.HOUR_OF_DAY, 0); today.set(Calendar.MINUTE, 0); today.set(Calendar.SECOND, 0); today.set(Calendar.MILLISECOND, 0)
        click(main, R.id.passcode_add_fragment_save_btn)
        awaitDialog(context.getString(R.string.passcode_autogenerate))
        tapDialog(R.id.confirm_btn_yes)

        assertTrue(TestSupport.waitUntil(15000) { serverPasscodes(admin).isNotEmpty() })
        val made = serverPasscodes(admin).single()
        assertEquals(listOf(3L, today.timeInMillis, today.timeInMillis + day - 1000),
            listOf(made.get("keyboardPwdType").asLong, made.get("startDate").asLong, made.get("endDate").asLong))
        awaitRows(main, R.id.passcode_list_fragment_recycle_view, "Visitor (" + made.get("keyboardPwd").asString + ")")
    }

    // ---- edit a passcode -------------------------------------------------------------------

    private fun editMaster(code: String) {
        tapRow(main, R.id.passcode_list_fragment_recycle_view, master(), R.id.passcode_list_row_edit_btn)
        assertTrue(TestSupport.waitUntil { main.findViewById<EditText>(R.id.passcode_add_fragment_codes_text)?.text?.toString() == master() })
        assertTrue(shows(main, context.getString(R.string.passcode_edit_title)))
        main.findViewById<EditText>(R.id.passcode_add_fragment_codes_text).setText(code)
    }

    @Test
    fun editMasterPasscodeOnTheLockAndServer() {
        adminOf("0812003201", "AA:32:00:00:00:01")
        openPasscodes()
        editMaster("135790")
        stayInRange()
        click(main, R.id.passcode_add_fragment_save_btn)

        awaitRows(main, R.id.passcode_list_fragment_recycle_view, "135790")
        assertEquals("135790", master())
        val key = TestSupport.post("keys/listKey", mapOf("lastUpdateDate" to "0"), admin.session).getAsJsonArray("keyList")[0].asJsonObject
        assertEquals("135790", key.get("noKeyPwd").asString)
    }

    @Test
    fun editPasscodeOutOfRangeFails() {
        adminOf("0812003211", "AA:32:00:00:00:11")
        openPasscodes()
        val before = master()
        editMaster("135790")
        admin.lock.inRange = false
        click(main, R.id.passcode_add_fragment_save_btn)
        awaitDialog(context.getString(R.string.passcode_edit_bluetooth_failed))
        assertTrue(progressGone())
        assertEquals(before, master())
    }

    @Test
    fun editPasscodeOnTheLockAndServerKeepingItsLabel() {
        adminOf("0812003221", "AA:32:00:00:00:21")
        seedPasscode("123456", "Cleaner")
        openPasscodes("Cleaner (123456)")
        tapRow(main, R.id.passcode_list_fragment_recycle_view, "Cleaner (123456)", R.id.passcode_list_row_edit_btn)
        assertTrue(TestSupport.waitUntil { main.findViewById<EditText>(R.id.passcode_add_fragment_codes_text)?.text?.toString() == "123456" })
        main.findViewById<EditText>(R.id.passcode_add_fragment_codes_text).setText("654321")
        stayInRange()
        click(main, R.id.passcode_add_fragment_save_btn)

        awaitRows(main, R.id.passcode_list_fragment_recycle_view, "Cleaner (654321)")
        assertTrue(progressGone())
        assertEquals(setOf("654321"), admin.lock.getPasscodes().keys)
        val stored = serverPasscodes(admin).single()
        assertEquals(listOf("654321", "Cleaner"), listOf(stored.get("keyboardPwd").asString, stored.get("labelPasscode").asString))
    }

    @Test
    fun addAndEditFormsBehindTheRangePageOutliveTheAppInTheBackground() {
        adminOf("0812003231", "AA:32:00:00:00:31")
        seedPasscode("123456", "Cleaner")
        openPasscodes("Cleaner (123456)")
        openAdd()
        select(main, R.id.passcode_add_share_spinner, R.string.ekey_edit_temporary)
        LockFixtures.rangePageThroughTheBackground()
        click(main, R.id.range_date_back_btn)
        click(main, R.id.passcode_add_fragment_back_btn)
        awaitRows(main, R.id.passcode_list_fragment_recycle_view, "Cleaner (123456)")
        tapRow(main, R.id.passcode_list_fragment_recycle_view, "Cleaner (123456)", R.id.passcode_list_row_edit_btn)
        select(main, R.id.passcode_add_share_spinner, R.string.ekey_edit_temporary)
        LockFixtures.rangePageThroughTheBackground()
    }

    // ---- delete a passcode -----------------------------------------------------------------

    @Test
    fun deletePasscodeAfterConfirmRemovesItFromLockAndServer() {
        adminOf("0812003301", "AA:33:00:00:00:01")
        seedPasscode("123456", "Cleaner")
        openPasscodes("Cleaner (123456)")
        stayInRange()
        tapRow(main, R.id.passcode_list_fragment_recycle_view, "Cleaner (123456)", R.id.passcode_list_row_delete_btn)
        awaitDialog(context.getString(R.string.passcode_delete_confirmation))
        tapDialog(R.id.confirm_btn_yes)

        assertTrue(TestSupport.waitUntil(15000) { !shows(main, "Cleaner (123456)") && shows(main, master()) })
        assertTrue(admin.lock.getPasscodes().isEmpty())
        assertTrue(serverPasscodes(admin).isEmpty())
    }

    @Test
    fun deletePasscodeOutOfRangeWithoutHubFails() {
        adminOf("0812003311", "AA:33:00:00:00:11")
        seedPasscode("123456", "Cleaner")
        openPasscodes("Cleaner (123456)")
        admin.lock.inRange = false
        tapRow(main, R.id.passcode_list_fragment_recycle_view, "Cleaner (123456)", R.id.passcode_list_row_delete_btn)
        tapDialog(R.id.confirm_btn_yes)
        awaitDialog(context.getString(R.string.passcode_create_bluetooth_failed))
        assertTrue(progressGone())
        assertTrue(shows(main, "Cleaner (123456)"))
        assertEquals(1, serverPasscodes(admin).size)
    }
}
