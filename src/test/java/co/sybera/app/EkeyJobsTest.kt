/*
 * Drives MainActivity under Robolectric through an admin's e-key screens: listing keys, the guest
 * list online and offline and after recreation, sending a key from a contact or an empty form,
 * viewing a key, editing its period and deleting it. Each test builds an admin and lock with
 * adminOf, may add keys on the server with sendKey, then walks the UI through openEkeys and the
 * form helpers. It checks both the rows shown and the server's guest list. The nested Contacts
 * provider answers the app's contact queries from the companion's shared contacts, noCursor and
 * photoGate, which setUp resets before every test.
 */
package co.sybera.app

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.test.core.app.ApplicationProvider
import co.sybera.app.LockFixtures.currentDoor
import co.sybera.app.LockFixtures.mainWithDoor
import co.sybera.app.LockFixtures.sendKey
import co.sybera.app.LockFixtures.serverList
import co.sybera.app.TestSupport.awaitDialog
import co.sybera.app.TestSupport.awaitRows
import co.sybera.app.TestSupport.click
import co.sybera.app.TestSupport.row
import co.sybera.app.TestSupport.select
import co.sybera.app.TestSupport.shows
import co.sybera.app.TestSupport.tapDay
import co.sybera.app.TestSupport.tapDialog
import co.sybera.app.TestSupport.tapRow
import co.sybera.app.activity.MainActivity
import co.sybera.app.view.PhotoSelectorView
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
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch

/** A lock's e-keys, listed, sent to a contact, viewed, their period edited and deleted. */
@RunWith(RobolectricTestRunner::class)
class EkeyJobsTest {

    /**
     * A getter, so each use fetches the application context again; tests cast it to Application to
     * grant permissions through its shadow.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Milliseconds in one day: 24 × 3600 × 1000 = 86,400,000. Used to place key periods in the
     * past or future and to find the end of today.
     */
    private val day = 24 * 3600 * 1000L
    /**
     * Assigned by openEkeys or mainWithDoor; any helper that reads it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var main: MainActivity
    /**
     * Assigned by adminOf; sendKey, guests and guest all need it, so adminOf must run first in
     * each test.
     */
    private lateinit var admin: LockFixtures.AdminLock

    /**
     * Runs before each test, before adminOf, so every test starts from an empty lock list and
     * contacts provider.
     */
    @Before
    fun setUp() {
        // Evaluated only for its side effect; the value is discarded.
        TestSupport.server
        // Removes simulated locks left by an earlier test so only the lock made by adminOf exists.
        SimulatedLocks.clear()
        // The companion's contacts list is static and outlives a test, so it is emptied here
        // before a test adds its own.
        contacts.clear()
        // Without this reset, a test that set noCursor would make every later test see a null
        // cursor.
        noCursor = false
        // A latch left from an earlier test could block every later photo read, so it is dropped
        // here.
        photoGate = null
        // Registers Contacts under the contacts authority, so the app's queries on
        // Phone.CONTENT_URI and Email.CONTENT_URI reach it.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        // The location asked for on an earlier start (for the lock scan) was allowed.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    // ---- shared steps ------------------------------------------------------------------------

    private fun type(id: Int, text: String) = main.findViewById<EditText>(id).setText(text)

    /**
     * Each test passes its own user and MAC. The lock is always named "Front door" in Jakarta,
     * which the detail test later reads back as "Front Door, Jakarta".
     */
    private fun adminOf(user: String, mac: String) {
        admin = LockFixtures.adminWithLock(context, user, mac, "Front door", city = "Jakarta")
    }

    /** The app started on the admin's door, its detail page opened and the e-key list shown. */
    private fun openEkeys(vararg rows: String) {
        // Starts the app on the page of the door named "Front door".
        main = mainWithDoor("Front door")
        // The door's settings button leads to the detail page that holds the e-key button.
        currentDoor().findViewById<View>(R.id.fragment_door_setting_button).performClick()
        // The button is looked up again on each poll; it may be null until the detail page is
        // shown.
        assertTrue(TestSupport.waitUntil { main.findViewById<View>(R.id.door_detail_ekey_btn)?.isShown == true })
        click(main, R.id.door_detail_ekey_btn)
        // Fails unless the list shows every given label, so callers pass all the rows they expect.
        awaitRows(main, R.id.ekey_list_fragment_recycle_view, *rows)
    }

    /**
     * Collects every text in the row whose label matches, so a test can check for a master or
     * period string anywhere in it.
     */
    private fun rowTexts(listId: Int, label: String) = TestSupport.texts(row(main, listId, label))

    /**
     * The server's guest list for the admin's lock. The admin's own key counts as one entry, so a
     * size of 1 means no guest key exists.
     */
    private fun guests() = serverList(admin, "locks/listGuest")

    /**
     * single throws if no guest or more than one guest has this name.
     */
    private fun guest(name: String) = guests().single { it.get("name").asString == name }

    /**
     * Formats the end as day, short month, year and 24-hour time in US style, so seconds are
     * dropped: 23:59:59 shows as 23:59.
     */
    private fun till(end: Long) = context.getString(R.string.ekey_list_till, SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US).format(Date(end)))

    /** From the e-key list to the invite screen, contacts allowed when it asks (and storage, unless [storage] is false). */
    private fun openInviteAllowingContacts(storage: Boolean = true) {
        // The add button triggers the permission request this helper answers.
        click(main, R.id.ekey_list_fragment_add_image)
        // Waits for the permission prompt text before reading what was requested.
        assertTrue(TestSupport.waitUntil { shows(main, context.getString(R.string.activatePermission)) })
        // The last permission request the activity made, with its request code and permission
        // names.
        val asked = shadowOf(main).lastRequestedPermission
        // Contacts must be among the requested permissions, or the invite screen could not list
        // them.
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.READ_CONTACTS))
        // Keeps every requested permission except storage when storage is false. For example,
        // [READ_CONTACTS, WRITE_EXTERNAL_STORAGE] becomes [READ_CONTACTS].
        val allowed = asked.requestedPermissions.filter { storage || it != Manifest.permission.WRITE_EXTERNAL_STORAGE }
        // Grants only the kept permissions, so checks the app makes later agree with the result
        // reported below.
        shadowOf(context as Application).grantPermissions(*allowed.toTypedArray())
        // Reports one result per requested permission in order: GRANTED if kept, DENIED otherwise.
        // With storage = false the example above gives [GRANTED, DENIED].
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { if (asked.requestedPermissions[it] in allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
        // The condition never holds, so this only waits out its whole 500 timeout while the app
        // reacts to the result.
        TestSupport.waitUntil(500) { false }
    }

    /** From the e-key list, past the contacts, to the form filled from the contact [name] (its [email] shown). */
    private fun pickContact(name: String, email: String) {
        // Contacts and storage are allowed, so the invite screen can read the provider.
        openInviteAllowingContacts()
        // Waits for the contact's row, which is filled from Contacts.query.
        awaitRows(main, R.id.add_contact_fragment_recycle_view, name)
        // Clicks the row's inner layout, not the row itself, to choose the contact.
        row(main, R.id.add_contact_fragment_recycle_view, name).findViewById<View>(R.id.contact_row_layout).performClick()
        // The form is done once its email field holds the contact's address, which Contacts
        // returns only for a matching contact-id selection.
        assertTrue(TestSupport.waitUntil { main.findViewById<EditText>(R.id.ekey_add_fragment_email_text)?.text?.toString() == email })
    }

    /** From the e-key list, past the contacts, to an empty form ("add" on the invite screen). */
    private fun openEmptyForm() {
        // Both permissions are granted before the click, so the flow goes straight to the add
        // button without a permission request to answer.
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(main, R.id.ekey_list_fragment_add_image)
        assertTrue(TestSupport.waitUntil { main.findViewById<View>(R.id.add_contact_add_btn)?.isShown == true })
        click(main, R.id.add_contact_add_btn)
        // The save button being shown marks the empty send form as open.
        assertTrue(TestSupport.waitUntil { main.findViewById<View>(R.id.ekey_add_fragment_save_btn)?.isShown == true })
    }

    /**
     * Fields are set directly, with no typing events; an empty string clears the field.
     */
    private fun fillForm(name: String, email: String, phone: String) {
        type(R.id.ekey_add_fragment_user_name_text, name)
        type(R.id.ekey_add_fragment_email_text, email)
        type(R.id.ekey_add_fragment_phone_text, phone)
    }

    // ---- list e-keys -----------------------------------------------------------------------

    @Test
    fun ekeyListShowsLiveKeysWithTheAdminAsMaster() {
        adminOf("0812002301", "AA:23:00:00:00:01")
        sendKey(admin, "0812002399", "Anna Guest")
        // This key ran from two days ago until yesterday, so it has expired and must not be
        // listed.
        sendKey(admin, "0812002398", "Old Guest", System.currentTimeMillis() - 2 * day, System.currentTimeMillis() - day)
        // The admin appears as "User " plus the user number, beside the live guest.
        openEkeys("Anna Guest", "User 0812002301")
        assertFalse(shows(main, "Old Guest"))
        // The admin's own row carries the master label, while the guest's key has no end and shows
        // as permanent.
        assertTrue(rowTexts(R.id.ekey_list_fragment_recycle_view, "User 0812002301").contains(context.getString(R.string.ekey_list_master)))
        assertTrue(rowTexts(R.id.ekey_list_fragment_recycle_view, "Anna Guest").contains(context.getString(R.string.door_permanent)))
    }

    @Test
    fun guestListButtonShowsTheKeysAndOfflineTheStoredList() {
        adminOf("0812002311", "AA:23:00:00:00:11")
        sendKey(admin, "0812002399", "Anna Guest")
        main = mainWithDoor("Front door")
        // Waits up to 15000 for the door page's guest-list button.
        assertTrue(TestSupport.waitUntil(15000) { currentDoor().findViewById<View>(R.id.fragment_door_guest_list_btn).isShown })
        currentDoor().findViewById<View>(R.id.fragment_door_guest_list_btn).performClick()
        // This list has its own recycler, separate from the e-key list.
        awaitRows(main, R.id.data_key_list_fragment_recycle_view, "Anna Guest", "User 0812002311")
        assertTrue(rowTexts(R.id.data_key_list_fragment_recycle_view, "User 0812002311").contains(context.getString(R.string.ekey_list_master)))

        // A key sent meanwhile is not seen offline: the list shown is the one stored last time.
        sendKey(admin, "0812002398", "Budi Guest")
        // With no active network the app has to fall back to its stored list.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        click(main, R.id.key_list_fragment_back_btn)
        assertTrue(TestSupport.waitUntil { currentDoor().isShown })
        currentDoor().findViewById<View>(R.id.fragment_door_guest_list_btn).performClick()
        // The same two rows as before: the stored list, without Budi.
        awaitRows(main, R.id.data_key_list_fragment_recycle_view, "Anna Guest", "User 0812002311")
        assertFalse(shows(main, "Budi Guest"))
    }

    @Test
    fun guestListIsShownAgainWhenTheAppIsRecreated() {
        adminOf("0812002321", "AA:23:00:00:00:21")
        sendKey(admin, "0812002399", "Anna Guest")
        // A controller, not mainWithDoor, so the same activity can be recreated below.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        LockFixtures.awaitDoorPage("Front door")
        assertTrue(TestSupport.waitUntil(15000) { currentDoor().findViewById<View>(R.id.fragment_door_guest_list_btn).isShown })
        currentDoor().findViewById<View>(R.id.fragment_door_guest_list_btn).performClick()
        awaitRows(controller.get(), R.id.data_key_list_fragment_recycle_view, "Anna Guest")
        // Destroys and rebuilds the activity; the list must come back with both rows.
        controller.recreate()
        awaitRows(controller.get(), R.id.data_key_list_fragment_recycle_view, "Anna Guest", "User 0812002321")
    }

    // ---- send an e-key ---------------------------------------------------------------------

    @Test
    fun sendEkeyToAPhoneContactWithItsPictureForToday() {
        adminOf("0812002401", "AA:24:00:00:00:01")
        // Contact id 7, with a photo by default, so the form also gets an avatar.
        contacts += Contact(7, "Budi Santoso", "0812002499", "budi@example.org")
        openEkeys("User 0812002401")
        pickContact("Budi Santoso", "budi@example.org")
        // The phone field is filled from the contact's Phone.NUMBER.
        assertEquals("0812002499", main.findViewById<EditText>(R.id.ekey_add_fragment_phone_text).text.toString())

        // Choosing the temporary period presets today's range on the form.
        select(main, R.id.ekey_add_share_spinner, R.string.ekey_edit_temporary)
        val today = Calendar.getInstance()
        // Midnight today in the default time zone, the expected start of the key.
        today.set(Calendar.HOUR_OF_DAY, 0); today.set(Calendar.MINUTE, 0); today.set(Calendar.SECOND, 0); today.set(Calendar.MILLISECOND, 0)
        // One second before the next midnight: midnight + 86,400,000 − 1000 gives 23:59:59 today.
        val end = today.timeInMillis + day - 1000
        click(main, R.id.ekey_add_fragment_save_btn)

        awaitRows(main, R.id.ekey_list_fragment_recycle_view, "Budi Santoso")
        // The row's period text shows the end as "... 23:59", as till drops the seconds.
        assertTrue(rowTexts(R.id.ekey_list_fragment_recycle_view, "Budi Santoso").contains(till(end)))
        val sent = guest("Budi Santoso")
        assertEquals("0812002499", sent.get("username").asString)
        // The server must hold exactly midnight as start and 23:59:59 as end.
        assertEquals(listOf(today.timeInMillis, end), listOf(sent.get("startDate").asLong, sent.get("endDate").asLong))
        // The contact's photo was uploaded and stored under the server's avatars path.
        assertTrue(sent.get("avatar").asString.startsWith(TestSupport.server.baseUrl() + "avatars/"))
    }

    @Test
    fun aContactPictureThatCannotBeSavedLeavesTheFormWithoutPhoto() {
        adminOf("0812002431", "AA:24:00:00:00:31")
        contacts += Contact(8, "Citra Dewi", "0812002498", "citra@example.org")
        // After this the contact's picture cannot be saved, so the form's avatar stays empty.
        TestSupport.blockPictureFolder()
        openEkeys("User 0812002431")
        pickContact("Citra Dewi", "citra@example.org")
        val avatar = main.findViewById<PhotoSelectorView>(R.id.ekey_add_fragment_avatar)
        // An empty path means no picture was kept for the form.
        assertEquals("", avatar.filePath)
        // The status image is still the drawable created from this resource.
        assertEquals(R.drawable.upc_and_ean, shadowOf(avatar.statusImage.drawable).createdFromResId)
    }

    @Test
    fun inviteListsTheContactsWhenStorageIsDenied() {
        adminOf("0812002441", "AA:24:00:00:00:41")
        contacts += Contact(8, "Budi Santoso", "0812002499", "budi@example.org")
        openEkeys("User 0812002441")
        // Only contacts are granted; storage is reported as denied.
        openInviteAllowingContacts(storage = false)
        // The contacts list loads even without storage.
        awaitRows(main, R.id.add_contact_fragment_recycle_view, "Budi Santoso")
    }

    @Test
    fun inviteWithoutAContactsCursorStillOpensTheEmptyForm() {
        adminOf("0812002451", "AA:24:00:00:00:51")
        // Contacts.query now returns null for every query.
        noCursor = true
        openEkeys("User 0812002451")
        // The add button still leads to the empty form with no cursor.
        openEmptyForm()
    }

    @Test
    fun contactWithoutPhotoInTheRowOfAPhotoStillLoadingShowsTheGuestIcon() {
        adminOf("0812002461", "AA:24:00:00:00:61")
        contacts += Contact(9, "Anna Photo", "0812002488", "anna@example.org")
        // Budi has no photo, so his phone row carries a null thumbnail URI.
        contacts += Contact(10, "Budi Plain", "0812002487", "budi@example.org", photo = false)
        // While closed, this latch holds back every photo read in photoOf, so Anna's picture stays
        // loading.
        photoGate = CountDownLatch(1)
        openEkeys("User 0812002461")
        openInviteAllowingContacts()
        awaitRows(main, R.id.add_contact_fragment_recycle_view, "Anna Photo", "Budi Plain")
        // Filtering by "budi" leaves only Budi's row, which may reuse the view Anna's row used.
        type(R.id.add_contact_search_text, "budi")
        assertTrue(TestSupport.waitUntil { !shows(main, "Anna Photo") })
        // Lets Anna's delayed photo read finish after her row is gone.
        photoGate!!.countDown()
        // The condition never holds; this only waits out its 2000 timeout so the late photo has
        // time to arrive.
        TestSupport.waitUntil(2000) { false }
        val icon = row(main, R.id.add_contact_fragment_recycle_view, "Budi Plain").findViewById<ImageView>(R.id.contact_row_guest_icon)
        // Budi's icon must not have become a bitmap, i.e. Anna's late photo did not land in his
        // row.
        assertFalse(icon.drawable is BitmapDrawable)
    }

    @Test
    fun sendEkeyFormBehindTheRangePageOutlivesTheAppInTheBackground() {
        adminOf("0812002471", "AA:24:00:00:00:71")
        openEkeys("User 0812002471")
        openEmptyForm()
        // The temporary period opens the range page that the fixture then takes through the
        // background.
        select(main, R.id.ekey_add_share_spinner, R.string.ekey_edit_temporary)
        LockFixtures.rangePageThroughTheBackground()
    }

    @Test
    fun sendEkeyRefusesAnEmptyUsername() {
        adminOf("0812002411", "AA:24:00:00:00:11")
        openEkeys("User 0812002411")
        openEmptyForm()
        // Valid email and phone, so only the empty name can be refused.
        fillForm("", "budi@example.org", "0812002499")
        click(main, R.id.ekey_add_fragment_save_btn)
        awaitDialog("Username cannot be empty")
        // Only the admin's own entry remains: nothing was sent.
        assertEquals(1, guests().size)
    }

    @Test
    fun sendEkeyRefusesABadEmail() {
        adminOf("0812002421", "AA:24:00:00:00:21")
        openEkeys("User 0812002421")
        openEmptyForm()
        // "budi@" has no domain part, so the email check must refuse it.
        fillForm("Budi Santoso", "budi@", "0812002499")
        click(main, R.id.ekey_add_fragment_save_btn)
        awaitDialog("Email format is not valid")
        assertEquals(1, guests().size)
    }

    @Test
    fun sendEkeyToSomeoneWhoHasOneIsRefused() {
        adminOf("0812002431", "AA:24:00:00:00:31")
        // The server already holds a key for this phone number.
        sendKey(admin, "0812002499", "Budi Santoso")
        openEkeys("User 0812002431", "Budi Santoso")
        openEmptyForm()
        fillForm("Budi Again", "budi@example.org", "0812002499")
        click(main, R.id.ekey_add_fragment_save_btn)
        awaitDialog("This user already have shared key or the email is already in use")
        // drop(1) skips the admin's entry, which comes first; only the first key for Budi remains,
        // and no "Budi Again" was added.
        assertEquals(listOf("Budi Santoso"), guests().drop(1).map { it.get("name").asString })
    }

    // ---- view an e-key ---------------------------------------------------------------------

    @Test
    fun ekeyDetailShowsWhoHasAccessToWhichLockAndWhen() {
        adminOf("0812002501", "AA:25:00:00:00:01")
        // Started one day ago, so the key is live now.
        val start = System.currentTimeMillis() - day
        // Ends three days after its start, i.e. two days from now.
        val end = start + 3 * day
        sendKey(admin, "0812002599", "Anna Guest", start, end)
        openEkeys("Anna Guest")

        tapRow(main, R.id.ekey_list_fragment_recycle_view, "Anna Guest", R.id.ekey_row_layout)
        // The lock was made as "Front door", but the detail text reads "Front Door".
        assertTrue(TestSupport.waitUntil { shows(main, "Anna Guest has access to Front Door, Jakarta") })
        // A US long date with 12-hour time, e.g. "March 05 2024 02:30 PM".
        val format = SimpleDateFormat("MMMM dd yyyy hh:mm a", Locale.US)
        assertTrue(shows(main, context.getString(R.string.ekey_list_temporer2)))
        assertTrue(shows(main, "from " + format.format(Date(start)) + " to " + format.format(Date(end))))
        // A guest key can be removed from its detail page.
        assertTrue(main.findViewById<View>(R.id.ekey_detail_fragment_remove_btn).isShown)

        click(main, R.id.ekey_detail_fragment_back_btn)
        awaitRows(main, R.id.ekey_list_fragment_recycle_view, "User 0812002501")
        tapRow(main, R.id.ekey_list_fragment_recycle_view, "User 0812002501", R.id.ekey_row_layout)
        assertTrue(TestSupport.waitUntil { shows(main, "User 0812002501 has access to Front Door, Jakarta") })
        assertTrue(shows(main, context.getString(R.string.ekey_list_master)))
        // The master key shows no period and cannot be removed.
        assertFalse(main.findViewById<View>(R.id.ekey_detail_fragment_date).isShown)
        assertFalse(main.findViewById<View>(R.id.ekey_detail_fragment_remove_btn).isShown)
    }

    // ---- edit an e-key's period ------------------------------------------------------------

    @Test
    fun editEkeyPeriodThroughTheRangeCalendar() {
        adminOf("0812002601", "AA:26:00:00:00:01")
        sendKey(admin, "0812002699", "Anna Guest")
        openEkeys("Anna Guest")
        tapRow(main, R.id.ekey_list_fragment_recycle_view, "Anna Guest", R.id.ekey_row_layout)
        // The key was sent with no period, so its detail shows permanent.
        assertTrue(TestSupport.waitUntil { shows(main, context.getString(R.string.door_permanent)) })
        click(main, R.id.ekey_detail_fragment_edit_btn)
        assertTrue(TestSupport.waitUntil { main.findViewById<View>(R.id.ekey_edit_fragment_save_btn)?.isShown == true })

        select(main, R.id.ekey_edit_share_spinner, R.string.ekey_edit_temporary)
        // Moves the range page through the background, leaving it open afterwards.
        LockFixtures.rangePageThroughTheBackground()
        // Today's range is preset: a tap two days on makes it three days long.
        val from = Calendar.getInstance()
        // Midnight today, the start the range page presets.
        from.set(Calendar.HOUR_OF_DAY, 0); from.set(Calendar.MINUTE, 0); from.set(Calendar.SECOND, 0); from.set(Calendar.MILLISECOND, 0)
        val to = from.clone() as Calendar
        // Midnight two days on, the day tapped to end the range.
        to.add(Calendar.DAY_OF_MONTH, 2)
        val thisMonth = from.clone() as Calendar
        // The first of this month, so tapDay can find the month in which to tap.
        thisMonth.set(Calendar.DAY_OF_MONTH, 1)
        // Runs the main looper 100 ms of fake time so the calendar is laid out before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        tapDay(main, to, thisMonth)
        // The range summary reads the plural days string for 3.
        assertTrue(shows(main, context.resources.getString(R.string.days, 3)))
        // Save confirms the range; done returns to the edit form.
        click(main, R.id.range_date_save_btn)
        click(main, R.id.range_date_done_btn)
        assertTrue(TestSupport.waitUntil { main.findViewById<View>(R.id.ekey_edit_fragment_save_btn)?.isShown == true })
        click(main, R.id.ekey_edit_fragment_save_btn)

        // End of the last day: midnight + 23 h + 59 min gives 23:59:00, with no seconds, unlike
        // the send form's 23:59:59.
        val end = to.timeInMillis + 23 * 3600 * 1000L + 59 * 60 * 1000L
        val format = SimpleDateFormat("MMMM dd yyyy hh:mm a", Locale.US)
        // Waits up to 15000 for the detail page to show the new period after saving.
        assertTrue(TestSupport.waitUntil(15000) { shows(main, "from " + format.format(from.time) + " to " + format.format(Date(end))) })
        val edited = guest("Anna Guest")
        // The server holds the same start and end as shown.
        assertEquals(listOf(from.timeInMillis, end), listOf(edited.get("startDate").asLong, edited.get("endDate").asLong))
    }

    // ---- delete an e-key -------------------------------------------------------------------

    @Test
    fun deleteEkeyAfterConfirmRemovesIt() {
        adminOf("0812002701", "AA:27:00:00:00:01")
        sendKey(admin, "0812002799", "Anna Guest")
        // The list must show Anna's key before the row can be tapped.
        openEkeys("Anna Guest")
        tapRow(main, R.id.ekey_list_fragment_recycle_view, "Anna Guest", R.id.ekey_row_layout)
        assertTrue(TestSupport.waitUntil { main.findViewById<View>(R.id.ekey_detail_fragment_remove_btn)?.isShown == true })
        click(main, R.id.ekey_detail_fragment_remove_btn)
        awaitDialog(context.getString(R.string.ekey_detail_confirmation))
        // Only a yes in the confirmation dialog deletes the key.
        tapDialog(R.id.confirm_btn_yes)

        awaitRows(main, R.id.ekey_list_fragment_recycle_view, "User 0812002701")
        assertFalse(shows(main, "Anna Guest"))
        // Only the admin's own entry remains on the server.
        assertEquals(1, guests().size)
    }

    // ---- the phone's contacts ------------------------------------------------------------------

    class Contact(val id: Long, val name: String, val phone: String, val email: String, val photo: Boolean = true)

    /** The device's contacts provider: the phone numbers and e-mails of [contacts] and their photos; none with [noCursor]. */
    class Contacts : ContentProvider() {
        /**
         * Returning true lets Robolectric treat the provider as started.
         */
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                           sortOrder: String?): Cursor? {
            // With noCursor set, every query, for phones or emails, gets null.
            if (noCursor) return null
            // Columns follow the caller's projection, so a row holds exactly the values asked for,
            // in that order.
            val cursor = MatrixCursor(projection)
            // Sorted by name, so rows come out alphabetically whatever order the test added
            // contacts in.
            for (c in contacts.sortedBy { it.name }) {
                when {
                    // Every contact yields one mobile phone row. Its thumbnail URI is a registered
                    // photo only when photo is true; otherwise it is null.
                    uri == Phone.CONTENT_URI -> mapOf(Phone.CONTACT_ID to c.id, Phone.DISPLAY_NAME to c.name, Phone.NUMBER to c.phone,
                        Phone.TYPE to Phone.TYPE_MOBILE, Phone.PHOTO_THUMBNAIL_URI to if (c.photo) photoOf(c).toString() else null)
                    // Email rows match only when the selection equals this exact string: for id 7,
                    // the column name then " = 7". Selection args, other spacing or quoting return
                    // no email rows.
                    uri == Email.CONTENT_URI && selection == Email.CONTACT_ID + " = " + c.id -> mapOf(Email.CONTACT_ID to c.id, Email.DATA to c.email)
                    else -> null
                }?.let { values -> cursor.addRow(projection!!.map { values[it] }) }
            }
            // The cursor is returned unclosed; the caller owns it.
            return cursor
        }

        /**
         * Writes and type lookups do nothing: null URIs and types, 0 rows changed.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    }

    /**
     * Static, so the provider instance Robolectric creates shares this state with the test
     * methods.
     */
    companion object {
        /**
         * Read by Contacts.query on every query; tests add to it before opening the invite screen.
         */
        val contacts = ArrayList<Contact>()
        /**
         * Read on each query, so setting it before the invite opens makes the app see no cursor.
         */
        var noCursor = false
        /** While set and closed, a photo is read only once it opens. */
        var photoGate: CountDownLatch? = null

        /**
         * Called for each contact row that has a photo, so every phone query registers the photo
         * URI again.
         */
        fun photoOf(contact: Contact): Uri {
            // The URI is the contacts content URI plus "<id>/photo", e.g. ".../7/photo" for id 7.
            val uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contact.id.toString() + "/photo")
            // A blank 16×16 ARGB bitmap compressed to PNG at quality 100 supplies the photo bytes.
            val bytes = ByteArrayOutputStream().also {
                Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
            }.toByteArray()
            // Opening this URI through the shadow content resolver gives a fresh stream over the
            // PNG bytes. It first waits on photoGate when one is set; with none, ?. skips the
            // wait.
            shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver)
                .registerInputStreamSupplier(uri) { photoGate?.await(); ByteArrayInputStream(bytes) }
            // The returned URI becomes the thumbnail column's text in the phone row.
            return uri
        }
    }
}
