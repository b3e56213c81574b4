/*
 * Runs the app's start path once under Robolectric with native graphics, so the screen can be
 * drawn to a bitmap. SplashActivity is built and its next started activity is awaited for up to 15
 * s; that activity is then built from the same intent. After 3 s of looper time its class, visible
 * fragments and texts are printed and its window is saved as a PNG.
 */
package co.sybera.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import co.sybera.app.activity.SplashActivity
import com.ttlock.bl.sdk.api.SimulatedLocks
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start command (README), not a test: starts the replacement server, runs the manifest's launcher
 * activity in Robolectric, lets it route, then prints the screen shown and saves target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        println("server: " + TestSupport.server.baseUrl())
        // The call is made only for its side effect of loading simulated locks; the id asked for
        // is not used.
        SimulatedLocks.get("") // reads -Dttlock.sim.locks, if given
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        // waitUntil returns false on timeout, leaving next null so the next line stops with an
        // error.
        TestSupport.waitUntil(15000) { next = shadowOf(splash).nextStartedActivity; next != null }
        val intent = next ?: error("SplashActivity started nothing")
        // The target class is found by name from the started intent; asSubclass throws
        // ClassCastException if it is not an Activity.
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(android.app.Activity::class.java), intent)
            .setup().get()
        TestSupport.waitUntil(3000) { false }
        val root = activity.window.decorView
        println("activity: " + activity.javaClass.name)
        println("fragments: " + TestSupport.fragments(activity))
        println("texts: " + TestSupport.texts(root))
        // coerceAtLeast(1) keeps createBitmap from failing when the decor view has not been laid
        // out and reports zero width or height.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: " + png.absolutePath)
    }
}
