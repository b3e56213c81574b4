package co.sybera.app

import android.Manifest
import android.app.Application
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.fingerprint.DoorFragment
import app.fingerprint.MainDoorFragment
import co.sybera.app.activity.MainActivity
import co.sybera.app.view.CustomSpinnerView
import com.google.gson.JsonObject
import com.savvi.rangedatepicker.CalendarPickerView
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
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Issue 10: a lock's e-keys, listed, sent to a contact, viewed, their period edited and deleted. */
@RunWith(RobolectricTestRunner::class)
class EkeyJobsTest {

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val day = 24 * 3600 * 1000L
    private lateinit var main: MainActivity
    private lateinit var admin: LockFixtures.AdminLock

    @Before
    fun setUp() {
        TestSupport.server
        SimulatedLocks.clear()
        contacts.clear()
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
    }

    // ---- shared steps ------------------------------------------------------------------------

    private fun shows(text: String) = TestSupport.texts(main.window.decorView).contains(text)

    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    private fun dialogTexts(): List<String> = dialogs().flatMap { TestSupport.texts(it.window!!.decorView) }

    private fun awaitDialog(text: String) =
        assertTrue("dialog shows \"$text\" (shown: ${dialogTexts()})", TestSupport.waitUntil(15000) { dialogTexts().any { it.contains(text) } })

    private fun tapDialog(id: Int) {
        dialogs().last { it.findViewById<View>(id) != null }.findViewById<View>(id).performClick()
        TestSupport.waitUntil(1000) { false }
    }

    private fun click(id: Int) {
        main.findViewById<View>(id).performClick()
        TestSupport.waitUntil(500) { false }
    }

    private fun type(id: Int, text: String) = main.findViewById<EditText>(id).setText(text)

    private fun adminOf(user: String, mac: String) {
        admin = LockFixtures.adminWithLock(context, user, mac, "Front door", city = "Jakarta")
    }

    /** An e-key of the admin's lock sent to [phone] beforehand (as an earlier send left it). */
    private fun sendKey(phone: String, name: String, start: Long = 0, end: Long = 0) =
        TestSupport.post("keys/sendKey", mapOf("lockId" to admin.lockId.toString(), "email" to "", "phone" to phone,
            "name" to name, "startDate" to start.toString(), "endDate" to end.toString(), "remarks" to "", "avatar" to ""),
            admin.session).get("keyId").asInt

    private fun startOnDoor() {
        // The location asked for on an earlier start (for the lock scan) was allowed.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(TestSupport.waitUntil(15000) { shows("Front door") })
    }

    private fun currentDoor(): View =
        MainDoorFragment.instance!!.childFragmentManager.fragments.first { it is DoorFragment && it.isResumed }.requireView()

    /** The app started on the admin's door, its detail page opened and the e-key list shown. */
    private fun openEkeys(vararg rows: String) {
        startOnDoor()
        currentDoor().findViewById<View>(R.id.fragment_door_setting_button).performClick()
        assertTrue(TestSupport.waitUntil { main.findViewById<View>(R.id.door_detail_ekey_btn)?.isShown == true })
        click(R.id.door_detail_ekey_btn)
        awaitRows(R.id.ekey_list_fragment_recycle_view, *rows)
    }

    private fun awaitRows(listId: Int, vararg labels: String) =
        assertTrue("rows ${labels.toList()}", TestSupport.waitUntil(15000) {
            main.findViewById<RecyclerView>(listId)?.isShown == true && labels.all { shows(it) }
        })

    private fun row(listId: Int, label: String): View {
        val list = main.findViewById<RecyclerView>(listId)
        return (0 until list.childCount).map { list.getChildAt(it) }.first { TestSupport.texts(it).contains(label) }
    }

    private fun rowTexts(listId: Int, label: String) = TestSupport.texts(row(listId, label))

    private fun tapRow(listId: Int, label: String) {
        row(listId, label).findViewById<View>(R.id.ekey_row_layout).performClick()
        TestSupport.waitUntil(1000) { false }
    }

    private fun guests(): List<JsonObject> =
        TestSupport.post("locks/listGuest", mapOf("lockId" to admin.lockId.toString(), "pageNo" to "1", "pageSize" to "40"),
            admin.session).getAsJsonArray("list").map { it.asJsonObject }

    private fun guest(name: String) = guests().single { it.get("name").asString == name }

    private fun till(end: Long) = context.getString(R.string.ekey_list_till, SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US).format(Date(end)))

    private fun select(spinnerId: Int, item: Int) {
        val spinner = main.findViewById<CustomSpinnerView>(spinnerId)
        spinner.spinner.setSelection(spinner.items.indexOf(context.getString(item)))
        TestSupport.waitUntil(500) { false }
    }

    /** From the e-key list to the invite screen, contacts allowed when it asks. */
    private fun openInviteAllowingContacts() {
        click(R.id.ekey_list_fragment_add_image)
        assertTrue(TestSupport.waitUntil { shows(context.getString(R.string.activatePermission)) })
        val asked = shadowOf(main).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.READ_CONTACTS))
        shadowOf(context as Application).grantPermissions(*asked.requestedPermissions)
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        TestSupport.waitUntil(500) { false }
    }

    /** From the e-key list, past the contacts, to an empty form ("add" on the invite screen). */
    private fun openEmptyForm() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(R.id.ekey_list_fragment_add_image)
        assertTrue(TestSupport.waitUntil { main.findViewById<View>(R.id.add_contact_add_btn)?.isShown == true })
        click(R.id.add_contact_add_btn)
        assertTrue(TestSupport.waitUntil { main.findViewById<View>(R.id.ekey_add_fragment_save_btn)?.isShown == true })
    }

    private fun fillForm(name: String, email: String, phone: String) {
        type(R.id.ekey_add_fragment_user_name_text, name)
        type(R.id.ekey_add_fragment_email_text, email)
        type(R.id.ekey_add_fragment_phone_text, phone)
    }

    // ---- 23. list e-keys -----------------------------------------------------------------------

    @Test
    fun ekeyListShowsLiveKeysWithTheAdminAsMaster() {
        adminOf("0812002301", "AA:23:00:00:00:01")
        sendKey("0812002399", "Anna Guest")
        sendKey("0812002398", "Old Guest", System.currentTimeMillis() - 2 * day, System.currentTimeMillis() - day)
        openEkeys("Anna Guest", "User 0812002301")
        assertFalse(shows("Old Guest"))
        assertTrue(rowTexts(R.id.ekey_list_fragment_recycle_view, "User 0812002301").contains(context.getString(R.string.ekey_list_master)))
        assertTrue(rowTexts(R.id.ekey_list_fragment_recycle_view, "Anna Guest").contains(context.getString(R.string.door_permanent)))
    }

    @Test
    fun guestListButtonShowsTheKeysAndOfflineTheStoredList() {
        adminOf("0812002311", "AA:23:00:00:00:11")
        sendKey("0812002399", "Anna Guest")
        startOnDoor()
        assertTrue(TestSupport.waitUntil(15000) { currentDoor().findViewById<View>(R.id.fragment_door_guest_list_btn).isShown })
        currentDoor().findViewById<View>(R.id.fragment_door_guest_list_btn).performClick()
        awaitRows(R.id.data_key_list_fragment_recycle_view, "Anna Guest", "User 0812002311")
        assertTrue(rowTexts(R.id.data_key_list_fragment_recycle_view, "User 0812002311").contains(context.getString(R.string.ekey_list_master)))

        // A key sent meanwhile is not seen offline: the list shown is the one stored last time.
        sendKey("0812002398", "Budi Guest")
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        click(R.id.key_list_fragment_back_btn)
        assertTrue(TestSupport.waitUntil { currentDoor().isShown })
        currentDoor().findViewById<View>(R.id.fragment_door_guest_list_btn).performClick()
        awaitRows(R.id.data_key_list_fragment_recycle_view, "Anna Guest", "User 0812002311")
        assertFalse(shows("Budi Guest"))
    }

    // ---- 24. send an e-key ---------------------------------------------------------------------

    @Test
    fun sendEkeyToAPhoneContactWithItsPictureForToday() {
        adminOf("0812002401", "AA:24:00:00:00:01")
        contacts += Contact(7, "Budi Santoso", "0812002499", "budi@example.org")
        openEkeys("User 0812002401")
        openInviteAllowingContacts()
        awaitRows(R.id.add_contact_fragment_recycle_view, "Budi Santoso")
        row(R.id.add_contact_fragment_recycle_view, "Budi Santoso").findViewById<View>(R.id.contact_row_layout).performClick()
        assertTrue(TestSupport.waitUntil {
            main.findViewById<EditText>(R.id.ekey_add_fragment_email_text)?.text?.toString() == "budi@example.org"
        })
        assertEquals("0812002499", main.findViewById<EditText>(R.id.ekey_add_fragment_phone_text).text.toString())

        select(R.id.ekey_add_share_spinner, R.string.ekey_edit_temporary)
        val today = Calendar.getInstance()
        today.set(Calendar.HOUR_OF_DAY, 0); today.set(Calendar.MINUTE, 0); today.set(Calendar.SECOND, 0); today.set(Calendar.MILLISECOND, 0)
        val end = today.timeInMillis + day - 1000
        click(R.id.ekey_add_fragment_save_btn)

        awaitRows(R.id.ekey_list_fragment_recycle_view, "Budi Santoso")
        assertTrue(rowTexts(R.id.ekey_list_fragment_recycle_view, "Budi Santoso").contains(till(end)))
        val sent = guest("Budi Santoso")
        assertEquals("0812002499", sent.get("username").asString)
        assertEquals(listOf(today.timeInMillis, end), listOf(sent.get("startDate").asLong, sent.get("endDate").asLong))
        assertTrue(sent.get("avatar").asString.startsWith(TestSupport.server.baseUrl() + "avatars/"))
    }

    @Test
    fun sendEkeyRefusesAnEmptyUsername() {
        adminOf("0812002411", "AA:24:00:00:00:11")
        openEkeys("User 0812002411")
        openEmptyForm()
        fillForm("", "budi@example.org", "0812002499")
        click(R.id.ekey_add_fragment_save_btn)
        awaitDialog("Username cannot be empty")
        assertEquals(1, guests().size)
    }

    @Test
    fun sendEkeyRefusesABadEmail() {
        adminOf("0812002421", "AA:24:00:00:00:21")
        openEkeys("User 0812002421")
        openEmptyForm()
        fillForm("Budi Santoso", "budi@", "0812002499")
        click(R.id.ekey_add_fragment_save_btn)
        awaitDialog("Email format is not valid")
        assertEquals(1, guests().size)
    }

    @Test
    fun sendEkeyToSomeoneWhoHasOneIsRefused() {
        adminOf("0812002431", "AA:24:00:00:00:31")
        sendKey("0812002499", "Budi Santoso")
        openEkeys("User 0812002431", "Budi Santoso")
        openEmptyForm()
        fillForm("Budi Again", "budi@example.org", "0812002499")
        click(R.id.ekey_add_fragment_save_btn)
        awaitDialog("This user already have shared key or the email is already in use")
        assertEquals(listOf("Budi Santoso"), guests().drop(1).map { it.get("name").asString })
    }

    // ---- 25. view an e-key ---------------------------------------------------------------------

    @Test
    fun ekeyDetailShowsWhoHasAccessToWhichLockAndWhen() {
        adminOf("0812002501", "AA:25:00:00:00:01")
        val start = System.currentTimeMillis() - day
        val end = start + 3 * day
        sendKey("0812002599", "Anna Guest", start, end)
        openEkeys("Anna Guest")

        tapRow(R.id.ekey_list_fragment_recycle_view, "Anna Guest")
        assertTrue(TestSupport.waitUntil { shows("Anna Guest has access to Front Door, Jakarta") })
        val format = SimpleDateFormat("MMMM dd yyyy hh:mm a", Locale.US)
        assertTrue(shows(context.getString(R.string.ekey_list_temporer2)))
        assertTrue(shows("from " + format.format(Date(start)) + " to " + format.format(Date(end))))
        assertTrue(main.findViewById<View>(R.id.ekey_detail_fragment_remove_btn).isShown)

        click(R.id.ekey_detail_fragment_back_btn)
        awaitRows(R.id.ekey_list_fragment_recycle_view, "User 0812002501")
        tapRow(R.id.ekey_list_fragment_recycle_view, "User 0812002501")
        assertTrue(TestSupport.waitUntil { shows("User 0812002501 has access to Front Door, Jakarta") })
        assertTrue(shows(context.getString(R.string.ekey_list_master)))
        assertFalse(main.findViewById<View>(R.id.ekey_detail_fragment_date).isShown)
        assertFalse(main.findViewById<View>(R.id.ekey_detail_fragment_remove_btn).isShown)
    }

    // ---- 26. edit an e-key's period ------------------------------------------------------------

    /** Taps [day] on the range calendar, paging on from the month [shown] first. */
    private fun tapDay(day: Calendar, shown: Calendar) {
        val view = main.findViewById<CalendarPickerView>(R.id.range_date_calendar_view)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val cell = view.width / 7f
        val row = minOf(cell, view.height / (6 + 5 / 3f))
        fun tap(x: Float, y: Float) {
            val time = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0))
        }
        val month = shown.clone() as Calendar
        while (month.get(Calendar.YEAR) * 12 + month.get(Calendar.MONTH) < day.get(Calendar.YEAR) * 12 + day.get(Calendar.MONTH)) {
            tap(view.width - cell / 2, row / 2)
            month.add(Calendar.MONTH, 1)
        }
        val index = (month.get(Calendar.DAY_OF_WEEK) - month.firstDayOfWeek + 7) % 7 + day.get(Calendar.DAY_OF_MONTH) - 1
        tap(cell * (index % 7) + cell / 2, row * 5 / 3 + row * (index / 7) + row / 2)
    }

    @Test
    fun editEkeyPeriodThroughTheRangeCalendar() {
        adminOf("0812002601", "AA:26:00:00:00:01")
        sendKey("0812002699", "Anna Guest")
        openEkeys("Anna Guest")
        tapRow(R.id.ekey_list_fragment_recycle_view, "Anna Guest")
        assertTrue(TestSupport.waitUntil { shows(context.getString(R.string.door_permanent)) })
        click(R.id.ekey_detail_fragment_edit_btn)
        assertTrue(TestSupport.waitUntil { main.findViewById<View>(R.id.ekey_edit_fragment_save_btn)?.isShown == true })

        select(R.id.ekey_edit_share_spinner, R.string.ekey_edit_temporary)
        click(R.id.range_date_selector_layout)
        assertTrue(TestSupport.waitUntil { main.findViewById<View>(R.id.range_date_calendar_view)?.isShown == true })
        // Today's range is preset: a tap two days on makes it three days long.
        val from = Calendar.getInstance()
        from.set(Calendar.HOUR_OF_DAY, 0); from.set(Calendar.MINUTE, 0); from.set(Calendar.SECOND, 0); from.set(Calendar.MILLISECOND, 0)
        val to = from.clone() as Calendar
        to.add(Calendar.DAY_OF_MONTH, 2)
        val thisMonth = from.clone() as Calendar
        thisMonth.set(Calendar.DAY_OF_MONTH, 1)
        tapDay(to, thisMonth)
        assertTrue(shows(context.resources.getString(R.string.days, 3)))
        click(R.id.range_date_save_btn)
        click(R.id.range_date_done_btn)
        assertTrue(TestSupport.waitUntil { main.findViewById<View>(R.id.ekey_edit_fragment_save_btn)?.isShown == true })
        click(R.id.ekey_edit_fragment_save_btn)

        val end = to.timeInMillis + 23 * 3600 * 1000L + 59 * 60 * 1000L
        val format = SimpleDateFormat("MMMM dd yyyy hh:mm a", Locale.US)
        assertTrue(TestSupport.waitUntil(15000) { shows("from " + format.format(from.time) + " to " + format.format(Date(end))) })
        val edited = guest("Anna Guest")
        assertEquals(listOf(from.timeInMillis, end), listOf(edited.get("startDate").asLong, edited.get("endDate").asLong))
    }

    // ---- 27. delete an e-key -------------------------------------------------------------------

    @Test
    fun deleteEkeyAfterConfirmRemovesIt() {
        adminOf("0812002701", "AA:27:00:00:00:01")
        sendKey("0812002799", "Anna Guest")
        openEkeys("Anna Guest")
        tapRow(R.id.ekey_list_fragment_recycle_view, "Anna Guest")
        assertTrue(TestSupport.waitUntil { main.findViewById<View>(R.id.ekey_detail_fragment_remove_btn)?.isShown == true })
        click(R.id.ekey_detail_fragment_remove_btn)
        awaitDialog(context.getString(R.string.ekey_detail_confirmation))
        tapDialog(R.id.confirm_btn_yes)

        awaitRows(R.id.ekey_list_fragment_recycle_view, "User 0812002701")
        assertFalse(shows("Anna Guest"))
        assertEquals(1, guests().size)
    }

    // ---- the phone's contacts ------------------------------------------------------------------

    class Contact(val id: Long, val name: String, val phone: String, val email: String)

    /** The device's contacts provider: the phone numbers and e-mails of [contacts]; each has a photo. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                           sortOrder: String?): Cursor {
            val cursor = MatrixCursor(projection)
            for (c in contacts.sortedBy { it.name }) {
                when {
                    uri == Phone.CONTENT_URI -> mapOf(Phone.CONTACT_ID to c.id, Phone.DISPLAY_NAME to c.name, Phone.NUMBER to c.phone,
                        Phone.TYPE to Phone.TYPE_MOBILE, Phone.PHOTO_THUMBNAIL_URI to photoOf(c).toString())
                    uri == Email.CONTENT_URI && selection == Email.CONTACT_ID + " = " + c.id -> mapOf(Email.CONTACT_ID to c.id, Email.DATA to c.email)
                    else -> null
                }?.let { values -> cursor.addRow(projection!!.map { values[it] }) }
            }
            return cursor
        }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    }

    companion object {
        val contacts = ArrayList<Contact>()

        fun photoOf(contact: Contact): Uri {
            val uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contact.id.toString() + "/photo")
            val bytes = ByteArrayOutputStream().also {
                Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
            }.toByteArray()
            shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver)
                .registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
            return uri
        }
    }
}
