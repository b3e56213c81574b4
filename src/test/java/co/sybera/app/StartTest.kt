/*
 * Checks where SplashActivity sends the user at start: to LandingActivity with no session token,
 * to MainActivity with one, and to LandingActivity whenever the hub credential file cannot sign
 * in. It also checks that the ids fixed in ViewIds and a set of numeric drawable ids still match
 * the app's generated resources.
 */
package co.sybera.app

import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import app.lock.ViewIds
import app.util.PrefsUtils
import co.sybera.app.activity.LandingActivity
import co.sybera.app.activity.MainActivity
import co.sybera.app.activity.SplashActivity
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * Returns the class name of the first activity the splash starts, or null if none starts
     * within 10 s.
     */
    private fun routedFromSplash(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: String? = null
        TestSupport.waitUntil(10000) { next = shadowOf(splash).nextStartedActivity?.component?.className; next != null }
        return next
    }

    @Test
    fun splashRoutesToLandingWithoutToken() {
        assertEquals(LandingActivity::class.java.name, routedFromSplash())
    }

    @Test
    fun splashRoutesToMainWithToken() {
        PrefsUtils.putStringPref(ApplicationProvider.getApplicationContext(), "token", "some-session")
        assertEquals(MainActivity::class.java.name, routedFromSplash())
    }

    @Test
    fun splashRoutesToLandingWhenTheCredentialFileSignsNoHubIn() {
        // Three failures are tried in turn: a file with a user and no password, a folder in the
        // file's place, and a complete entry while the Firebase instance id call fails.
        val file = File(Environment.getExternalStorageDirectory(), "Newport/credential.txt")
        file.parentFile!!.mkdirs()
        file.writeText("hubuser") // no password
        assertEquals(LandingActivity::class.java.name, routedFromSplash())
        file.delete()
        file.mkdir() // a folder in the file's place: it cannot be read
        assertEquals(LandingActivity::class.java.name, routedFromSplash())
        file.delete()
        file.writeText("hubuser,secret1")
        // The failure is reset in finally so other tests in the sandbox get instance ids again
        // even if this assertion fails.
        FirebaseInstanceId.setFailure(IOException("no network"))
        try {
            assertEquals(LandingActivity::class.java.name, routedFromSplash())
        } finally {
            FirebaseInstanceId.setFailure(null)
        }
        // None of the failed sign-ins may leave hub_mode set.
        assertFalse(PrefsUtils.getBooleanPref(ApplicationProvider.getApplicationContext(), "hub_mode"))
    }

    @Test
    fun pinnedIdsKeepTheirValues() {
        // Each static field of ViewIds must equal the R.id field of the same name; getField throws
        // NoSuchFieldException if R.id no longer has it.
        for (field in ViewIds::class.java.declaredFields) {
            assertEquals(field.name, field.getInt(null), R.id::class.java.getField(field.name).getInt(null))
        }
        val resources = ApplicationProvider.getApplicationContext<App>().resources
        // Each id must still resolve to a drawable; getResourceTypeName throws
        // Resources.NotFoundException for an id the app no longer defines.
        for (id in intArrayOf(2131230902, 2131230903, 2131230908, 2131230885, 2131230884)) {
            assertEquals("drawable", resources.getResourceTypeName(id))
        }
    }
}
