package co.sybera.app

import android.content.Context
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
}
