/*
 * Robolectric tests that drive the app's fingerprint and card screens for a lock with both
 * features, and check the result in two places: the simulated lock's own map and the test server's
 * list. Each test first calls adminOf to sign in an admin of a fresh lock. Some tests then seed
 * records on both sides. openFromDetail then reaches the list from the door's detail page. Range
 * is controlled through admin.lock.inRange together with stayInRange or outOfRange just before
 * each step that needs the lock. Success is asserted on the rows, the lock's LongArray periods and
 * the server's startDate and endDate, and failure on the alert shown, untouched data and no
 * ProgressDialog left behind.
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
import androidx.test.core.app.ApplicationProvider
import app.lock.data.KeyRepository
import co.sybera.app.LockFixtures.currentDoor
import co.sybera.app.LockFixtures.mainWithDoor
import co.sybera.app.LockFixtures.serverList
import co.sybera.app.TestSupport.awaitDialog
import co.sybera.app.TestSupport.awaitRows
import co.sybera.app.TestSupport.dialogs
import co.sybera.app.TestSupport.select
import co.sybera.app.TestSupport.shows
import co.sybera.app.TestSupport.stayInRange
import co.sybera.app.TestSupport.tapDay
import co.sybera.app.TestSupport.tapDialog
import co.sybera.app.TestSupport.tapRow
import co.sybera.app.activity.MainActivity
import com.google.gson.JsonObject
import com.ttlock.bl.sdk.api.SimulatedLocks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar

/** A lock's fingerprints and cards, listed, added, edited and deleted. */
@RunWith(RobolectricTestRunner::class)
class FingerprintCardJobsTest {

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * One day in milliseconds (24 × 3600 × 1000 = 86,400,000), used to build a period that started
     * two days ago and ended yesterday.
     */
    private val day = 24 * 3600 * 1000L
    /**
     * Default end of a seeded fingerprint's period; the out-of-range test checks that the lock
     * still holds [0, forever] afterwards.
     */
    private val forever = 9999999999999L
    /**
     * Set by openFromDetail, and in the recreate test reassigned from the controller after
     * recreation, because findViewById must target the live activity.
     */
    private lateinit var main: MainActivity
    /**
     * Set by adminOf; every helper reading lock, lockId or session needs adminOf to have run first
     * in the test.
     */
    private lateinit var admin: LockFixtures.AdminLock

    @Before
    fun setUp() {
        // Evaluated as a bare statement, so only the effect of reading TestSupport.server matters;
        // the value is discarded.
        TestSupport.server
        // Cleared before each test so the only simulated lock a test sees is the one its own
        // adminOf creates.
        SimulatedLocks.clear()
        // Location allowed, as the user grants it when asked, so the app scans for the lock.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    // ---- shared steps ------------------------------------------------------------------------

    /** Taps [id] without waiting after it (TestSupport.click lets the screen settle). */
    private fun click(id: Int) = main.findViewById<View>(id).performClick()

    /** A signed-in admin of a lock with fingerprints and cards (a model that has both). */
    private fun adminOf(user: String, mac: String) {
        // Keeps the admin fixture so seed, serverList and the lock maps all refer to this one lock
        // and session.
        admin = LockFixtures.adminWithLock(context, user, mac, "Front door", model = "SN200A")
    }

    /** The app started on the admin's door, its detail page opened, then its [entry]. */
    private fun openFromDetail(entry: Int) {
        // Starts the activity already on the named door.
        main = mainWithDoor("Front door")
        currentDoor().findViewById<View>(R.id.fragment_door_setting_button).performClick()
        // The detail page opens asynchronously, so the entry button is tapped only once it is
        // visible; assertTrue fails the test if waitUntil gives up.
        assertTrue(TestSupport.waitUntil { main.findViewById<View>(entry)?.visibility == View.VISIBLE })
        click(entry)
    }

    /**
     * Map from fingerprint number to a two-element LongArray [start, end] as held by the simulated
     * lock; tests both read it and write into it directly.
     */
    private fun fingerprints() = admin.lock.getFingerprints()

    /** Whether a progress dialog is still on screen. */
    private fun spinning() = dialogs().any { it is ProgressDialog }

    /** The lock seen a moment ago (its key fresh), then out of range. */
    private fun outOfRange() {
        // The order matters: stayInRange runs while inRange is true so the key counts as recently
        // seen, then inRange goes false so the next Bluetooth step fails.
        admin.lock.inRange = true
        stayInRange()
        admin.lock.inRange = false
    }

    /**
     * Same shape as fingerprints(): card number to [start, end].
     */
    private fun cards() = admin.lock.getCards()

    private fun serverFingerprints() = serverList(admin, "fingerprints/list")

    /**
     * The card list comes from another route and needs its array field named explicitly as
     * "cardList"; the fingerprint list relies on serverList's default.
     */
    private fun serverCards() = serverList(admin, "identitycards/list", "cardList")

    /** The period a fingerprint or card is stored with on the server. */
    private fun period(stored: JsonObject) = listOf(stored.get("startDate").asLong, stored.get("endDate").asLong)

    /** A fingerprint or card stored on the server (as an earlier add left it). */
    private fun seed(route: String, numberKey: String, number: Long, label: String, start: Long, end: Long) =
        TestSupport.post(route, mapOf("lockId" to admin.lockId.toString(), numberKey to number.toString(), "label" to label,
            "startDate" to start.toString(), "endDate" to end.toString(), "date" to System.currentTimeMillis().toString()), admin.session)

    /**
     * Writes the server record and the lock entry so both agree, as after a real add; the default
     * period is 0 to forever.
     */
    private fun seedFingerprint(number: Long, label: String, start: Long = 0, end: Long = forever) {
        seed("fingerprints/add", "fingerprintNumber", number, label, start, end)
        fingerprints()[number] = longArrayOf(start, end)
    }

    /**
     * Unlike fingerprints, a card's default end is 0, so an untimed seeded card is held as [0, 0].
     */
    private fun seedCard(number: Long, label: String, start: Long = 0, end: Long = 0) {
        seed("identitycards/add", "cardNumber", number, label, start, end)
        cards()[number] = longArrayOf(start, end)
    }

    /**
     * Makes the share spinner [spinnerId] "Temporary" and picks on the range calendar tomorrow to
     * two days later; the range (00:00 to 23:59).
     */
    private fun pickPeriod(spinnerId: Int, saveId: Int): Pair<Long, Long> {
        // Switching the spinner to Temporary is what makes the range calendar available.
        select(main, spinnerId, R.string.ekey_edit_temporary)
        LockFixtures.rangePageThroughTheBackground()
        // Advances the main looper 100 ms of simulated time so posted UI work runs before the day
        // taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Start is tomorrow at 00:00:00.000; for example, with today the 10th, from is the 11th at
        // midnight.
        val from = Calendar.getInstance()
        from.add(Calendar.DAY_OF_MONTH, 1)
        from.set(Calendar.HOUR_OF_DAY, 0); from.set(Calendar.MINUTE, 0); from.set(Calendar.SECOND, 0); from.set(Calendar.MILLISECOND, 0)
        // The end is cloned from the start, so its seconds and milliseconds stay zero; adding two
        // days gives the 13th.
        val to = from.clone() as Calendar
        to.add(Calendar.DAY_OF_MONTH, 2)
        // The first tap uses the current month as its page reference. Later taps use the month of
        // from, which differs only when tomorrow falls in the next month.
        val thisMonth = Calendar.getInstance()
        thisMonth.set(Calendar.DAY_OF_MONTH, 1)
        tapDay(main, from, thisMonth)
        val fromMonth = from.clone() as Calendar
        fromMonth.set(Calendar.DAY_OF_MONTH, 1)
        // Tapped again: where the screen had today selected, the first tap ended a range there.
        tapDay(main, from, fromMonth)
        tapDay(main, to, fromMonth)
        // The 11th through the 13th counted inclusively is 3 days, so the calendar must show the
        // "3 days" text.
        assertTrue(shows(main, context.resources.getString(R.string.days, 3)))
        click(R.id.range_date_save_btn)
        click(R.id.range_date_done_btn)
        // Both range buttons are pressed; the wait then confirms the add or edit screen is back by
        // checking that its save button is shown.
        assertTrue(TestSupport.waitUntil { main.findViewById<View>(saveId)?.isShown == true })
        // Set only after the taps, since the expected stored end is the last minute of that day,
        // 23:59:00.000, with seconds still zero from the clone.
        to.set(Calendar.HOUR_OF_DAY, 23); to.set(Calendar.MINUTE, 59)
        // The infix to builds the Pair; its right operand is the Calendar variable also named to.
        return from.timeInMillis to to.timeInMillis
    }

    // ---- list fingerprints -----------------------------------------------------------------

    @Test
    fun fingerprintListShowsTheLocksFingerprintsButNotExpiredOnes() {
        // Each test uses its own user and MAC, so its admin, lock and key are distinct.
        adminOf("0812003401", "AA:34:00:00:00:01")
        seedFingerprint(7, "Right thumb")
        // Expired: started two days ago and ended one day ago.
        seedFingerprint(8, "Old finger", System.currentTimeMillis() - 2 * day, System.currentTimeMillis() - day)
        openFromDetail(R.id.door_detail_fp_btn)
        // The list shows labels with each word capitalised, so the stored "Right thumb" is awaited
        // as "Right Thumb".
        awaitRows(main, R.id.fingerprint_list_fragment_recycle_view, "Right Thumb")
        assertFalse(shows(main, "Old Finger"))
    }

    // ---- add a fingerprint -----------------------------------------------------------------

    /** From the empty list to the add screen, the finger enrolled by the lock. */
    private fun enrolFingerprint(user: String, mac: String) {
        adminOf(user, mac)
        openFromDetail(R.id.door_detail_fp_btn)
        // The empty-list text appears only after the list has loaded; the wait allows up to 15 s.
        assertTrue(TestSupport.waitUntil(15000) { shows(main, context.getString(R.string.dataEmpty)) })
        // Refreshes the lock's last-seen state so the add step can reach it.
        stayInRange()
        click(R.id.fingerprint_list_fragment_add_image)
        // Enrolment is complete when the lock holds exactly one fingerprint and no dialog remains
        // open.
        assertTrue("the lock enrols a finger", TestSupport.waitUntil(15000) { fingerprints().size == 1 && dialogs().isEmpty() })
    }

    @Test
    fun addTimedFingerprintEnrolsItOnTheLockWithItsPeriodAndStoresItsLabel() {
        enrolFingerprint("0812003501", "AA:35:00:00:00:01")
        // single() fails the test unless enrolment produced exactly one number, which the
        // assertions below then follow.
        val number = fingerprints().keys.single()
        // Saved while the lock is still connected from the enrolment.
        val (start, end) = pickPeriod(R.id.fingerprint_add_share_spinner, R.id.fingerprint_add_fragment_save_btn)
        main.findViewById<EditText>(R.id.fingerprint_add_fragment_label_text).setText("index finger")
        click(R.id.fingerprint_add_fragment_save_btn)
        awaitRows(main, R.id.fingerprint_list_fragment_recycle_view, "Index Finger")
        // The lock must hold exactly the picked period, from tomorrow 00:00 to the third day at
        // 23:59.
        assertEquals(listOf(start, end), fingerprints()[number]!!.toList())
        val stored = serverFingerprints().single()
        assertEquals("index finger", stored.get("label").asString)
        // The server keeps the number as a string, so it is compared as one.
        assertEquals(number.toString(), stored.get("fingerprintNumber").asString)
        assertEquals(listOf(start, end), period(stored))
    }

    @Test
    fun addFingerprintBackedOutIsDeletedFromTheLock() {
        enrolFingerprint("0812003511", "AA:35:00:00:00:11")
        click(R.id.fingerprint_add_fragment_back_btn)
        // Backing out after enrolment shows the cancel dialog while the app removes the finger
        // from the lock.
        awaitDialog(context.getString(R.string.fingerprint_cancel))
        assertTrue(TestSupport.waitUntil(15000) { fingerprints().isEmpty() })
        // Nothing reached the server, because save was never pressed.
        assertTrue(serverFingerprints().isEmpty())
    }

    @Test
    fun addFingerprintOutOfRangeShowsTheAlertAndReturnsToTheList() {
        adminOf("0812003531", "AA:35:00:00:00:31")
        openFromDetail(R.id.door_detail_fp_btn)
        assertTrue(TestSupport.waitUntil(15000) { shows(main, context.getString(R.string.dataEmpty)) })
        // Out of range: no scan has seen the lock for 20 s.
        admin.lock.inRange = false
        // The app's stored key for this lock; !! fails the test if no key exists.
        val key = KeyRepository.findKeyByTokenAndLockMac(TestSupport.token(context), "AA:35:00:00:00:31")!!
        key.sentAt -= 20000
        // Persisted so the app reads the older time when it decides whether the lock is reachable.
        KeyRepository.updateKey(key)
        click(R.id.fingerprint_list_fragment_add_image)
        awaitDialog(context.getString(R.string.fingerprint_create_bluetooth_failed))
        // The add image shown again means the app is back on the list rather than the add screen.
        assertTrue(TestSupport.waitUntil { main.findViewById<View>(R.id.fingerprint_list_fragment_add_image)?.isShown == true })
        assertTrue(fingerprints().isEmpty())
    }

    @Test
    fun addFingerprintRefusesAnEmptyLabel() {
        enrolFingerprint("0812003521", "AA:35:00:00:00:21")
        click(R.id.fingerprint_add_fragment_save_btn)
        // This alert text is a literal string, not a resource.
        awaitDialog("Label cannot be empty")
        assertTrue(serverFingerprints().isEmpty())
    }

    @Test
    fun addFingerprintWithTheLockOutOfRangeOrNoFingerEnrolledSavesNothing() {
        adminOf("0812003541", "AA:35:00:00:00:41")
        openFromDetail(R.id.door_detail_fp_btn)
        assertTrue(TestSupport.waitUntil(15000) { shows(main, context.getString(R.string.dataEmpty)) })
        // The lock seen a moment ago but out of range now: the list is shown again, no spinner left.
        outOfRange()
        click(R.id.fingerprint_list_fragment_add_image)
        awaitDialog(context.getString(R.string.fingerprint_create_bluetooth_failed))
        assertTrue(TestSupport.waitUntil { main.findViewById<View>(R.id.fingerprint_list_fragment_add_image)?.isShown == true })
        assertFalse(spinning())
        // Dismisses the alert before the offline attempt starts.
        tapDialog(R.id.alert_btn_yes)
        // Offline the lock enrols no finger; a save is refused.
        outOfRange()
        // No active network, so the next add meets the offline alert first.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        click(R.id.fingerprint_list_fragment_add_image)
        awaitDialog(context.getString(R.string.error_connection_offline))
        tapDialog(R.id.alert_btn_yes)
        // After the offline alert is dismissed the add screen is open, so a period and label can
        // still be filled in.
        pickPeriod(R.id.fingerprint_add_share_spinner, R.id.fingerprint_add_fragment_save_btn)
        main.findViewById<EditText>(R.id.fingerprint_add_fragment_label_text).setText("index finger")
        click(R.id.fingerprint_add_fragment_save_btn)
        awaitDialog(context.getString(R.string.fingerprint_create_bluetooth_failed))
        // The save fails on the Bluetooth step, and neither the lock nor the server gains a
        // record.
        assertTrue(fingerprints().isEmpty() && serverFingerprints().isEmpty())
    }

    @Test
    fun addFingerprintWithTheLockOutOfRangeAfterEnrolmentSaysTheLockWasNotReached() {
        enrolFingerprint("0812003561", "AA:35:00:00:00:61")
        // A timed period saved out of range: the server keeps the fingerprint, the lock could not take the period.
        admin.lock.inRange = false
        pickPeriod(R.id.fingerprint_add_share_spinner, R.id.fingerprint_add_fragment_save_btn)
        main.findViewById<EditText>(R.id.fingerprint_add_fragment_label_text).setText("index finger")
        click(R.id.fingerprint_add_fragment_save_btn)
        // Uses the edit failure text even though this is an add: the record was created, but the
        // lock could not take the period.
        awaitDialog(context.getString(R.string.fingerprint_edit_bluetooth_failed))
        // The row is listed because the server kept the fingerprint.
        awaitRows(main, R.id.fingerprint_list_fragment_recycle_view, "Index Finger")
        tapDialog(R.id.alert_btn_yes)
        // Another finger enrolled, then backed out of out of range: the lock keeps it, and the user is told.
        admin.lock.inRange = true
        stayInRange()
        click(R.id.fingerprint_list_fragment_add_image)
        // The second enrolment runs in range and adds a second entry next to the first.
        assertTrue(TestSupport.waitUntil(15000) { fingerprints().size == 2 && dialogs().isEmpty() })
        admin.lock.inRange = false
        click(R.id.fingerprint_add_fragment_back_btn)
        awaitDialog(context.getString(R.string.bluetooth_failed))
        // The lock could not be reached to delete it, so both fingerprints remain.
        assertEquals(2, fingerprints().size)
    }

    // ---- edit a fingerprint ----------------------------------------------------------------

    @Test
    fun editFingerprintChangesItsLabelAndPeriodOnTheLockAndServer() {
        adminOf("0812003601", "AA:36:00:00:00:01")
        seedFingerprint(7, "Left thumb")
        openFromDetail(R.id.door_detail_fp_btn)
        awaitRows(main, R.id.fingerprint_list_fragment_recycle_view, "Left Thumb")
        tapRow(main, R.id.fingerprint_list_fragment_recycle_view, "Left Thumb", R.id.fingerprint_list_row_edit_btn)
        // The edit screen is ready once its label field is prefilled with the stored label in its
        // original case.
        assertTrue(TestSupport.waitUntil { main.findViewById<EditText>(R.id.fingerprint_edit_fragment_label_text)?.text?.toString() == "Left thumb" })

        val (start, end) = pickPeriod(R.id.fingerprint_edit_share_spinner, R.id.fingerprint_edit_fragment_save_btn)
        main.findViewById<EditText>(R.id.fingerprint_edit_fragment_label_text).setText("Guest thumb")
        // Refreshed after the calendar work so the save reaches the lock.
        stayInRange()
        click(R.id.fingerprint_edit_fragment_save_btn)

        awaitRows(main, R.id.fingerprint_list_fragment_recycle_view, "Guest Thumb")
        // The key is 7L because the map is keyed by Long.
        assertEquals(listOf(start, end), fingerprints()[7L]!!.toList())
        val stored = serverFingerprints().single()
        assertEquals("Guest thumb", stored.get("label").asString)
        assertEquals(listOf(start, end), period(stored))
    }

    @Test
    fun editFingerprintRangePageTurnedBeforeADateIsPickedShowsNoDate() {
        adminOf("0812003611", "AA:36:00:00:00:11")
        seedFingerprint(7, "Left thumb")
        // Built directly rather than through mainWithDoor so the controller is kept for recreate
        // below.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = controller.get()
        LockFixtures.awaitDoorPage("Front door")
        currentDoor().findViewById<View>(R.id.fragment_door_setting_button).performClick()
        assertTrue(TestSupport.waitUntil { main.findViewById<View>(R.id.door_detail_fp_btn)?.visibility == View.VISIBLE })
        click(R.id.door_detail_fp_btn)
        awaitRows(main, R.id.fingerprint_list_fragment_recycle_view, "Left Thumb")
        tapRow(main, R.id.fingerprint_list_fragment_recycle_view, "Left Thumb", R.id.fingerprint_list_row_edit_btn)
        select(main, R.id.fingerprint_edit_share_spinner, R.string.ekey_edit_temporary)
        click(R.id.range_date_selector_layout)
        assertTrue(TestSupport.waitUntil { main.findViewById<View>(R.id.range_date_calendar_view)?.isShown == true })
        // Recreates the activity while the range calendar is open, which requires taking main from
        // the controller again.
        controller.recreate()
        main = controller.get()
        assertTrue(TestSupport.waitUntil { main.findViewById<View>(R.id.range_date_calendar_view)?.isShown == true })
        val texts = TestSupport.texts(main.window.decorView)
        // After recreation, with no date picked, the page must show the "---" placeholder and no
        // date in 1970, the year of epoch time zero; the text list is the failure message.
        assertTrue(texts.toString(), texts.contains("---") && texts.none { it.endsWith("1970") })
    }

    // ---- delete a fingerprint --------------------------------------------------------------

    @Test
    fun deleteFingerprintAfterConfirmRemovesItFromLockAndServer() {
        adminOf("0812003701", "AA:37:00:00:00:01")
        seedFingerprint(7, "Left thumb")
        openFromDetail(R.id.door_detail_fp_btn)
        awaitRows(main, R.id.fingerprint_list_fragment_recycle_view, "Left Thumb")
        stayInRange()
        // No, or closing the question, keeps the fingerprint.
        for (button in listOf(R.id.confirm_btn_no, R.id.confirm_close_x_text, R.id.confirm_btn_yes)) {
            tapRow(main, R.id.fingerprint_list_fragment_recycle_view, "Left Thumb", R.id.fingerprint_list_row_delete_btn)
            awaitDialog(context.getString(R.string.fingerprint_delete_confirmation))
            tapDialog(button)
            // The check runs only after No and X: the dialog is closed and the lock still holds
            // number 7.
            if (button != R.id.confirm_btn_yes) assertTrue(dialogs().isEmpty() && fingerprints().containsKey(7L))
        }

        // Yes deletes; the empty-list text then confirms the row is gone.
        assertTrue(TestSupport.waitUntil(15000) { shows(main, context.getString(R.string.dataEmpty)) })
        assertTrue(fingerprints().isEmpty())
        assertTrue(serverFingerprints().isEmpty())
    }

    /**
     * Out of range, a timed period saved on the edit screen of the row [label] of [list], then the
     * row deleted: each shows its alert ([editFailed], bluetooth_failed) and no spinner is left.
     */
    private fun editAndDeleteOutOfRange(list: Int, label: String, edit: Int, delete: Int, spinner: Int, save: Int, back: Int,
                                        editFailed: Int, confirm: Int) {
        // Opens the edit screen for the row before the period is picked.
        tapRow(main, list, label, edit)
        pickPeriod(spinner, save)
        // Placed after pickPeriod so the lock is out of range exactly when save is pressed.
        outOfRange()
        click(save)
        awaitDialog(context.getString(editFailed))
        assertFalse(spinning())
        tapDialog(R.id.alert_btn_yes)
        click(back)
        // Back on the list, the row is still present because nothing changed.
        awaitRows(main, list, label)
        // Called again because time has passed since the first call; this keeps the delete equally
        // unreachable.
        outOfRange()
        tapRow(main, list, label, delete)
        awaitDialog(context.getString(confirm))
        tapDialog(R.id.confirm_btn_yes)
        // The delete is confirmed, then fails with the general Bluetooth alert.
        awaitDialog(context.getString(R.string.bluetooth_failed))
        assertFalse(spinning())
    }

    @Test
    fun fingerprintEditAndDeleteOutOfRangeShowTheAlertAndNoSpinner() {
        adminOf("0812003711", "AA:37:00:00:00:11")
        seedFingerprint(7, "Left thumb")
        openFromDetail(R.id.door_detail_fp_btn)
        awaitRows(main, R.id.fingerprint_list_fragment_recycle_view, "Left Thumb")
        editAndDeleteOutOfRange(R.id.fingerprint_list_fragment_recycle_view, "Left Thumb", R.id.fingerprint_list_row_edit_btn,
            R.id.fingerprint_list_row_delete_btn, R.id.fingerprint_edit_share_spinner,
            R.id.fingerprint_edit_fragment_save_btn, R.id.fingerprint_edit_fragment_back_btn,
            R.string.fingerprint_edit_bluetooth_failed, R.string.fingerprint_delete_confirmation)
        // The failed edit and delete left the lock's seeded period [0, forever] and the single
        // server record untouched.
        assertEquals(listOf(0L, forever), fingerprints()[7L]!!.toList())
        assertEquals(1, serverFingerprints().size)
    }

    // ---- list cards ------------------------------------------------------------------------

    @Test
    fun cardListShowsTheLocksCardsButNotExpiredOnes() {
        adminOf("0812003801", "AA:38:00:00:00:01")
        seedCard(1234567890, "Office card")
        // The same expired-period construction as the fingerprint list test.
        seedCard(1234567891, "Old card", System.currentTimeMillis() - 2 * day, System.currentTimeMillis() - day)
        openFromDetail(R.id.door_detail_ic_btn)
        awaitRows(main, R.id.smartcard_list_fragment_recycle_view, "Office Card")
        assertFalse(shows(main, "Old Card"))
    }

    // ---- add a card ------------------------------------------------------------------------

    /** From the empty list to the add screen, the card read by the lock. */
    private fun readCard(user: String, mac: String) {
        adminOf(user, mac)
        openFromDetail(R.id.door_detail_ic_btn)
        assertTrue(TestSupport.waitUntil(15000) { shows(main, context.getString(R.string.dataEmpty)) })
        stayInRange()
        click(R.id.smartcard_list_fragment_add_image)
        // Reading is complete when the lock holds exactly one card and no dialog is open.
        assertTrue("the lock reads a card", TestSupport.waitUntil(15000) { cards().size == 1 && dialogs().isEmpty() })
    }

    @Test
    fun addTimedCardReadByTheLockIsStoredWithItsLabelAndPeriod() {
        readCard("0812003901", "AA:39:00:00:00:01")
        // The card's number is taken from the lock so the server record can be matched against it.
        val number = cards().keys.single()
        // Saved while the lock is still connected from reading the card.
        val (start, end) = pickPeriod(R.id.smartcard_add_share_spinner, R.id.smartcard_add_fragment_save_btn)
        main.findViewById<EditText>(R.id.smartcard_add_fragment_label_text).setText("visitor card")
        click(R.id.smartcard_add_fragment_save_btn)
        awaitRows(main, R.id.smartcard_list_fragment_recycle_view, "Visitor Card")
        assertEquals(listOf(start, end), cards()[number]!!.toList())
        val stored = serverCards().single()
        assertEquals("visitor card", stored.get("label").asString)
        assertEquals(number.toString(), stored.get("cardNumber").asString)
        assertEquals(listOf(start, end), period(stored))
    }

    @Test
    fun addTimedCardOutOfRangeAfterReadingSaysTheLockWasNotReached() {
        readCard("0812003931", "AA:39:00:00:00:31")
        admin.lock.inRange = false
        pickPeriod(R.id.smartcard_add_share_spinner, R.id.smartcard_add_fragment_save_btn)
        main.findViewById<EditText>(R.id.smartcard_add_fragment_label_text).setText("visitor card")
        click(R.id.smartcard_add_fragment_save_btn)
        // The card path also reports a failed period with its edit alert, and the row is still
        // listed from the server.
        awaitDialog(context.getString(R.string.smartcard_edit_bluetooth_failed))
        awaitRows(main, R.id.smartcard_list_fragment_recycle_view, "Visitor Card")
    }

    @Test
    fun addCardBackedOutIsDeletedFromTheLock() {
        readCard("0812003921", "AA:39:00:00:00:21")
        click(R.id.smartcard_add_fragment_back_btn)
        // Unlike the fingerprint path, no dialog is awaited; the wait is only for the lock to drop
        // the card.
        assertTrue(TestSupport.waitUntil(15000) { cards().isEmpty() })
        assertTrue(serverCards().isEmpty())
    }

    @Test
    fun addCardRefusesAnEmptyLabel() {
        readCard("0812003911", "AA:39:00:00:00:11")
        click(R.id.smartcard_add_fragment_save_btn)
        // The same literal empty-label alert as for fingerprints; the server stays empty.
        awaitDialog("Label cannot be empty")
        assertTrue(serverCards().isEmpty())
    }

    // ---- edit a card -----------------------------------------------------------------------

    @Test
    fun editCardChangesItsLabelAndPeriodOnTheLockAndServer() {
        adminOf("0812004001", "AA:40:00:00:00:01")
        seedCard(1234567890, "Office card")
        openFromDetail(R.id.door_detail_ic_btn)
        awaitRows(main, R.id.smartcard_list_fragment_recycle_view, "Office Card")
        tapRow(main, R.id.smartcard_list_fragment_recycle_view, "Office Card", R.id.smartcard_list_row_edit_btn)
        // The edit screen is ready once the label field holds the stored "Office card".
        assertTrue(TestSupport.waitUntil { main.findViewById<EditText>(R.id.smartcard_edit_fragment_label_text)?.text?.toString() == "Office card" })

        val (start, end) = pickPeriod(R.id.smartcard_edit_share_spinner, R.id.smartcard_edit_fragment_save_btn)
        main.findViewById<EditText>(R.id.smartcard_edit_fragment_label_text).setText("Cleaner card")
        // Refreshed after the calendar work so the save reaches the lock.
        stayInRange()
        click(R.id.smartcard_edit_fragment_save_btn)

        awaitRows(main, R.id.smartcard_list_fragment_recycle_view, "Cleaner Card")
        // The card number is 1234567890L as a Long key.
        assertEquals(listOf(start, end), cards()[1234567890L]!!.toList())
        val stored = serverCards().single()
        assertEquals("Cleaner card", stored.get("label").asString)
        assertEquals(listOf(start, end), period(stored))
    }

    // ---- delete a card ---------------------------------------------------------------------

    @Test
    fun deleteCardAfterConfirmRemovesItFromLockAndServer() {
        adminOf("0812004101", "AA:41:00:00:00:01")
        seedCard(1234567890, "Office card")
        openFromDetail(R.id.door_detail_ic_btn)
        awaitRows(main, R.id.smartcard_list_fragment_recycle_view, "Office Card")
        stayInRange()
        tapRow(main, R.id.smartcard_list_fragment_recycle_view, "Office Card", R.id.smartcard_list_row_delete_btn)
        awaitDialog(context.getString(R.string.smartcard_delete_confirmation))
        // Yes on the card delete question removes it from the lock and the server.
        tapDialog(R.id.confirm_btn_yes)

        assertTrue(TestSupport.waitUntil(15000) { shows(main, context.getString(R.string.dataEmpty)) })
        assertTrue(cards().isEmpty())
        assertTrue(serverCards().isEmpty())
    }

    @Test
    fun cardEditAndDeleteOutOfRangeShowTheAlertAndNoSpinner() {
        adminOf("0812004111", "AA:41:00:00:00:11")
        seedCard(1234567890, "Office card")
        openFromDetail(R.id.door_detail_ic_btn)
        awaitRows(main, R.id.smartcard_list_fragment_recycle_view, "Office Card")
        editAndDeleteOutOfRange(R.id.smartcard_list_fragment_recycle_view, "Office Card", R.id.smartcard_list_row_edit_btn,
            R.id.smartcard_list_row_delete_btn, R.id.smartcard_edit_share_spinner,
            R.id.smartcard_edit_fragment_save_btn, R.id.smartcard_edit_fragment_back_btn,
            R.string.smartcard_edit_bluetooth_failed, R.string.smartcard_delete_confirmation)
        // Still [0, 0], the seeded card default, because neither the edit nor the delete reached
        // the lock.
        assertEquals(listOf(0L, 0L), cards()[1234567890L]!!.toList())
        // The server still holds the card: the edit failed and the delete did not go through.
        assertEquals(1, serverCards().size)
    }
}
