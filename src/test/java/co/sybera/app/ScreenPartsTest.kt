package co.sybera.app

import android.content.Context
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.FragmentActivity
import app.dialog.ConfirmDialogFragment
import app.lock.model.FileAttachment
import app.util.ViewUtils
import co.sybera.app.database.core.entity.NotificationEntity
import co.sybera.app.view.CustomDateInputWithLabel
import co.sybera.app.view.HInputView
import co.sybera.app.view.PhotoSelectorView
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.test.core.app.ApplicationProvider
import co.sybera.app.TestSupport.click
import co.sybera.app.activity.MainActivity
import com.ttlock.bl.sdk.api.SimulatedLocks
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The screens' shared parts: MainActivity's door page, drawer and page stack. */
@RunWith(RobolectricTestRunner::class)
class ScreenPartsTest {

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        TestSupport.server
        SimulatedLocks.clear()
    }

    // ---- shared steps ------------------------------------------------------------------------

    /** MainActivity for a freshly signed-in user, once its door page has loaded (no doors yet). */
    private fun signedInMain(username: String): MainActivity {
        TestSupport.signedIn(context, username)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue("door page shown (texts: ${TestSupport.texts(main.window.decorView)})", TestSupport.waitUntil(15000) {
            TestSupport.texts(main.window.decorView).contains("You have no doors yet. Add your first lock.")
        })
        return main
    }

    private fun drawerOpen(main: MainActivity): Boolean =
        main.findViewById<DrawerLayout>(R.id.dashboard_drawer_layout).isDrawerOpen(main.findViewById<View>(R.id.scrimInsetsFrameLayout))

    /** Runs the drawer's slide: frames of the simulated clock, each drawn (the slide moves as it is drawn). */
    private fun settle(main: MainActivity) {
        val canvas = Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888))
        repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); main.window.decorView.draw(canvas) }
    }

    // ---- MainActivity --------------------------------------------------------------------------

    @Test
    fun signedInUserSeesDoorPageAndDrawerOpensAndCloses() {
        val main = signedInMain("0812700001")
        assertTrue(TestSupport.fragments(main).containsAll(listOf("MasterDoorFragment", "MainDoorFragment", "GeneralSettingFragment")))
        assertFalse(drawerOpen(main))

        click(main, R.id.door_main_more_btn)
        settle(main)
        assertTrue("more button opens the drawer", drawerOpen(main))

        main.onBackPressed()
        settle(main)
        assertFalse("back closes the drawer", drawerOpen(main))
        assertFalse("back with the drawer open stays on the page", main.isFinishing)
    }

    @Test
    fun showPagePushesOntoDoorStackAndBackPopsIt() {
        val main = signedInMain("0812700002")
        click(main, R.id.door_main_more_btn)
        settle(main)

        // The drawer's About row closes the drawer and opens its page through showPage.
        click(main, R.id.general_setting_about_btn)
        settle(main)
        assertFalse(drawerOpen(main))
        assertTrue(TestSupport.waitUntil(5000) { "AboutUsFragment" in TestSupport.fragments(main) })
        assertFalse("pushed page covers the door list", "MainDoorFragment" in TestSupport.fragments(main))
        assertTrue(TestSupport.texts(main.window.decorView).contains("About"))

        main.onBackPressed()
        assertTrue("back pops the page", TestSupport.waitUntil(5000) {
            "MainDoorFragment" in TestSupport.fragments(main) && "AboutUsFragment" !in TestSupport.fragments(main)
        })
        assertFalse(main.isFinishing)

        main.onBackPressed()
        assertTrue("back on the door list leaves the app", main.isFinishing)
    }

    // ---- shared dialogs, views and data ----------------------------------------------------

    private fun host(): FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    @Test
    fun confirmDialogTakesOneBackPressAsOneCancel() {
        val activity = host()
        var cancels = 0
        val dialog = ConfirmDialogFragment()
        dialog.setContent("Delete it?")
        dialog.setListener(object : ConfirmDialogFragment.ConfirmListener {
            override fun onConfirm() {}
            override fun onCancel() { cancels++ }
        })
        dialog.show(activity.supportFragmentManager, "confirm")
        TestSupport.awaitDialog("Delete it?")
        TestSupport.pressBack()
        assertEquals(1, cancels)
        assertTrue(TestSupport.dialogs().isEmpty())
    }

    @Test
    fun photoSelectorMadeInCodeShowsItsImageAndOpensTheChoice() {
        val activity = host()
        val view = PhotoSelectorView(activity)
        activity.setContentView(view)
        view.setEmptyImage(R.drawable.id_placeholder)
        assertEquals(R.drawable.id_placeholder, shadowOf(view.statusImage.drawable).createdFromResId)
        click(activity, R.id.photo_selector_btn)
        assertTrue(TestSupport.dialogs().single().findViewById<View>(R.id.photo_dialog_gallery_btn).isShown)
    }

    @Test
    fun dateInputTakesTodayOnALaterPickAndIsSilentWhenDisabled() {
        val activity = host()
        val input = CustomDateInputWithLabel(activity)
        activity.setContentView(input)
        input.setIsMaxDateEnable(true)
        val changes = ArrayList<String>()
        input.inputListener = HInputView.OnInputChangedListener { _, _, value -> changes += value }
        fun pick(day: Calendar) {
            input.performClick()
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            TestSupport.waitUntil(10) { false }
        }
        val format = SimpleDateFormat("dd MMM yyyy")
        val today = Calendar.getInstance()
        val yesterday = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, -1) }
        pick(yesterday)
        pick(today)
        assertEquals(format.format(today.time), input.dateText.text.toString())
        assertEquals(listOf(format.format(yesterday.time), format.format(today.time)), changes)

        input.isEnabled = false
        assertFalse(input.isEnabled)
        input.setDate(yesterday.time)
        assertEquals(format.format(yesterday.time), input.dateText.text.toString())
        assertEquals(2, changes.size)
    }

    @Test
    fun notificationAndContactComeBackFromABundle() {
        val bundle = Bundle()
        bundle.putParcelable("notification", NotificationEntity(5L, "token", 1000L, 7, 9, true, 2, "Key sent"))
        bundle.putSerializable("contact", FileAttachment().apply { title = "Budi"; uri = Uri.parse("content://contacts/7/photo") })
        val parcel = Parcel.obtain()
        bundle.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val back = Bundle.CREATOR.createFromParcel(parcel)
        back.classLoader = NotificationEntity::class.java.classLoader
        val notification = back.getParcelable<NotificationEntity>("notification")!!
        assertEquals("token", notification.title)
        assertEquals("Notif{id=5, lockId=7, keyId=9, isSent=true, content='Key sent', type='2', date='1000'}", notification.toString())
        val contact = back.getSerializable("contact") as FileAttachment
        assertEquals(listOf("Budi", "content://contacts/7/photo"), listOf(contact.title, contact.uri.toString()))
    }

    @Test
    fun emptyListMeasuresNoHeight() {
        val list = ListView(context)
        list.dividerHeight = 2
        list.adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, ArrayList())
        assertEquals(0, ViewUtils.measureListViewHeight(list, 500))
    }
}
