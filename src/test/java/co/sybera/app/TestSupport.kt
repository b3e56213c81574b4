/*
 * Shared helpers for the Robolectric job tests: a local HTTP server started once per sandbox,
 * direct HTTP calls to it for setting up accounts, a wait that runs the main looper, and helpers
 * that read or tap screens, lists, dialogs and the range calendar. Most helpers idle the main
 * looper after acting, because the app's server answers and UI updates only land when the looper
 * runs. The server must be touched before the app's API client is first built so api.base_url is
 * set in time. appClient then reads the OkHttp client back out of that Retrofit proxy, so
 * awaitAnswers can see the app's calls in flight.
 */
package co.sybera.app

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import co.sybera.app.api.APIService
import co.sybera.app.view.CustomSpinnerView
import org.robolectric.Shadows.shadowOf
import app.util.AppConstants
import app.util.PrefsUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.savvi.rangedatepicker.CalendarPickerView
import okhttp3.OkHttpClient
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import retrofit2.Retrofit
import server.Server
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.util.Calendar

/**
 * What the tests share: the replacement server of stubs/, started once per Robolectric sandbox, and waiting;
 * the steps on screens and dialogs the job tests take (import them by name, e.g. `import co.sybera.app.TestSupport.shows`).
 */
object TestSupport {

    /** Started on a free port; the app's base URL setting points at it. */
    val server: Server by lazy {
        // Port 0 asks the system for any free port, so parallel sandboxes never clash.
        Server.start(0).also {
            System.setProperty("api.base_url", it.baseUrl())
            // The host stands in for Android: Retrofit and OkHttp pick their Android platform (answers on the main looper).
            val vm = System.getProperty("java.vm.name")
            System.setProperty("java.vm.name", "Dalvik")
            // Reading apiInterface forces the app's Retrofit proxy to be built now, while the VM
            // name says Dalvik.
            try { APIService.apiInterface } finally { System.setProperty("java.vm.name", vm) }
        }
    }

    /** One POST to the server, as the app sends it (form fields); the JSON answer. */
    fun post(route: String, fields: Map<String, String>, session: String? = null): JsonObject {
        val connection = URL(server.baseUrl() + "api/" + route).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        // The session header is only sent when a token is given; sign-up and sign-in calls go
        // without it.
        session?.let { connection.setRequestProperty("X-Access-Token", it) }
        // Fields are form-encoded with values URL-encoded and keys sent as written; for example,
        // "name" to "User a" becomes "name=User+a".
        connection.outputStream.use { out ->
            out.write(fields.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray())
        }
        // Codes of 400 and above are read from the error stream, so an error answer is parsed like
        // a success instead of throwing IOException.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        // The answer must be a JSON object; anything else makes Gson throw.
        return JsonParser.parseString(stream.bufferedReader().readText()).asJsonObject
    }

    /** The verification code the server prints to its log for [phone]. */
    fun requestCode(phone: String): Pair<String, String> {
        // The server runs in this process and prints the code to standard output, so output is
        // captured only while the request runs and restored in finally.
        val log = ByteArrayOutputStream()
        val out = System.out
        System.setOut(PrintStream(log, true))
        val id = try { post("smsverifications/requestToken", mapOf("phoneNumber" to phone, "emailAddress" to "")).get("id").asString } finally { System.setOut(out) }
        // Takes the first run of digits after "enter " in the captured log; if none is printed,
        // the null assertion fails.
        return id to Regex("enter (\\d+)").find(log.toString())!!.groupValues[1]
    }

    /** A verified account registered on the server; its sign-in answer. */
    fun registeredUser(username: String, password: String = "secret1", phone: String = username): JsonObject {
        // Request, verify, register, then sign in: the register answer is not checked, so the
        // returned sign-in answer shows whether the account exists.
        val (id, code) = requestCode(phone)
        post("smsverifications/verifyToken", mapOf("id" to id, "phoneNumber" to phone, "token" to code))
        // Every account is named "User <username>" with gender "male", which the profile tests
        // expect to see before editing.
        post("users/register_local", mapOf("username" to username, "name" to "User $username", "phone" to phone,
            "email" to "$username@example.org", "gender" to "male", "password" to password))
        return post("users/signin_local", mapOf("username" to username, "password" to password))
    }

    /** Registers [username] and stores the session as the app's sign-in does; the session. */
    fun signedIn(context: Context, username: String): String {
        // The stored name, email, token, uid and social-login flag are what the app keeps after
        // its own sign-in, so activities started afterwards treat the user as signed in.
        val reply = registeredUser(username)
        PrefsUtils.putStringPref(context, "username", reply.get("name").asString)
        PrefsUtils.putStringPref(context, "useremail", reply.get("email").asString)
        PrefsUtils.putStringPref(context, "token", reply.get("token").asString)
        PrefsUtils.putIntPref(context, "open_id", reply.get("uid").asInt)
        PrefsUtils.putBooleanPref(context, "is_login_with_scoial", false)
        return reply.get("token").asString
    }

    /** Runs the main looper until [done] holds, giving the server and the simulated locks time to answer. */
    fun waitUntil(timeoutMillis: Long = 10000, done: () -> Boolean): Boolean {
        // Polls every 20 ms, idling the main looper before each check so callbacks posted by
        // server answers run.
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        // One last idle and check after the deadline. With a condition that is always false, the
        // call works as a pause of [timeoutMillis] that still runs the looper.
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    /** The app's HTTP client: the one its Retrofit proxy (APIService) was built with. */
    private val appClient: OkHttpClient by lazy {
        // The Retrofit proxy's invocation handler keeps the Retrofit that created it in its this$0
        // field, which is read by reflection.
        val handler = Proxy.getInvocationHandler(APIService.apiInterface)
        val retrofit = handler.javaClass.getDeclaredField("this$0").apply { isAccessible = true }.get(handler) as Retrofit
        // The cast holds because the shown code only uses the client when the app built Retrofit
        // with an OkHttpClient call factory.
        retrofit.callFactory() as OkHttpClient
    }

    /** Runs the main looper until every request the app has sent is answered and its answer handled. */
    fun awaitAnswers() = assertTrue("the app's requests answered", waitUntil(15000) {
        // Done once OkHttp reports no running calls and the main looper has nothing due, so each
        // answer's callback has also run.
        appClient.dispatcher.runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle
    })

    /** The texts of the visible text views under [view], in layout order. */
    fun texts(view: View): List<String> = when {
        // A view that is not VISIBLE hides its whole subtree, so texts under a gone parent are
        // never returned.
        view.visibility != View.VISIBLE -> emptyList()
        // Blank texts are dropped; children are visited depth first in child order.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The names of the fragments added and visible in [activity], innermost last. */
    fun fragments(activity: Activity): List<String> {
        // Each visible fragment is listed before its own visible child fragments, so the innermost
        // page comes last.
        fun walk(list: List<Fragment>): List<String> =
            list.filter { it.isAdded && it.isVisible }.flatMap { listOf(it.javaClass.simpleName) + walk(it.childFragmentManager.fragments) }
        // Activities that are not FragmentActivity have no support fragments and yield an empty
        // list.
        return if (activity is FragmentActivity) walk(activity.supportFragmentManager.fragments) else emptyList()
    }

    /** The session token the app keeps in its prefs. */
    fun token(context: Context) = PrefsUtils.getStringPref(context, "token")

    /** Whether a visible text view of [activity] shows [text]. */
    fun shows(activity: Activity, text: String) = texts(activity.window.decorView).contains(text)

    /** Taps the view [id] of [activity] and lets the screen settle. */
    fun click(activity: Activity, id: Int) {
        // The tap is followed by 500 ms of looper time so its effects show.
        activity.findViewById<View>(id).performClick()
        waitUntil(500) { false }
    }

    /** Waits in range so the session's scan sees the lock again (the screens take such a key as reachable). */
    fun stayInRange() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    /** The dialogs showing, the one in front last. */
    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /**
     * The texts of all showing dialogs, front dialog last.
     */
    fun dialogTexts(): List<String> = dialogs().flatMap { texts(it.window!!.decorView) }

    /**
     * Matches any text that contains [text], waiting up to 15 s; the failure message lists what
     * was shown instead.
     */
    fun awaitDialog(text: String) =
        assertTrue("dialog shows \"$text\" (shown: ${dialogTexts()})", waitUntil(15000) { dialogTexts().any { it.contains(text) } })

    /** Taps the button [id] of the dialog in front (alert OK or confirm Yes). */
    fun tapDialog(id: Int) {
        // Picks the front-most showing dialog that has the view; it throws NoSuchElementException
        // when no dialog does.
        dialogs().last { it.findViewById<View>(id) != null }.findViewById<View>(id).performClick()
        waitUntil(1000) { false }
    }

    /** Presses the back key (down, then up) on the dialog in front. */
    fun pressBack() {
        // It throws NoSuchElementException when no dialog is showing. Both key events are sent
        // because dialogs act on back when the key goes up.
        val dialog = dialogs().last()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) dialog.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
        waitUntil(1000) { false }
    }

    /** The text of the alert on screen (the last one shown). */
    fun alert(activity: FragmentActivity): String? =
        (activity.supportFragmentManager.findFragmentByTag("alert") as? DialogFragment)?.dialog
            ?.findViewById<TextView>(R.id.alert_content_text)?.text?.toString()

    /** The app's picture folder (DCIM/<folderName>) cannot be written: a file stands where it belongs. */
    fun blockPictureFolder() {
        // A plain empty file is written at DCIM/<folderName>, so the app cannot create a directory
        // there.
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), AppConstants.folderName)
        folder.parentFile!!.mkdirs()
        folder.writeText("")
    }

    /** Picks the string [item] in the spinner [spinnerId] of [activity]. */
    fun select(activity: Activity, spinnerId: Int, item: Int) {
        val spinner = activity.findViewById<CustomSpinnerView>(spinnerId)
        // The item is found by its resource string. An absent item gives index -1.
        spinner.spinner.setSelection(spinner.items.indexOf(activity.getString(item)))
        waitUntil(500) { false }
    }

    /** Waits until the list [listId] of [activity] is shown with all of [labels]. */
    fun awaitRows(activity: Activity, listId: Int, vararg labels: String) =
        assertTrue("rows ${labels.toList()}", waitUntil(15000) {
            // The list must be shown, but the labels may appear anywhere on screen, not only in
            // its rows.
            activity.findViewById<RecyclerView>(listId)?.isShown == true && labels.all { shows(activity, it) }
        })

    /** The row of the list [listId] showing [label]. */
    fun row(activity: Activity, listId: Int, label: String): View {
        val list = activity.findViewById<RecyclerView>(listId)
        // Only rows the RecyclerView has laid out are searched; if none shows [label], first
        // throws NoSuchElementException.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(label) }
    }

    /** Taps [button] in the row of the list [listId] showing [label]. */
    fun tapRow(activity: Activity, listId: Int, label: String, button: Int) {
        row(activity, listId, label).findViewById<View>(button).performClick()
        waitUntil(1000) { false }
    }

    /** Taps [day] on the range calendar of [activity], paging on from the month [shown] first. */
    fun tapDay(activity: Activity, day: Calendar, shown: Calendar) {
        // The calendar is taken as seven equal columns, with six week rows and a header 5/3 rows
        // tall. Row height is the smaller of cell width and height / (6 + 5/3); with width 700 and
        // height 1000, cell = 100 and row = min(100, 130.4) = 100.
        val view = activity.findViewById<CalendarPickerView>(R.id.range_date_calendar_view)
        val cell = view.width / 7f
        val row = minOf(cell, view.height / (6 + 5 / 3f))
        fun tap(x: Float, y: Float) {
            val time = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0))
        }
        val month = shown.clone() as Calendar
        // Months are compared as year * 12 + month. Each loop taps the top-right cell, taken as
        // the next-month control, until the month reaches [day]'s.
        while (month.get(Calendar.YEAR) * 12 + month.get(Calendar.MONTH) < day.get(Calendar.YEAR) * 12 + day.get(Calendar.MONTH)) {
            tap(view.width - cell / 2, row / 2)
            month.add(Calendar.MONTH, 1)
        }
        // [shown] must be set to the first of its month for DAY_OF_WEEK to give the month's first
        // weekday. For example, a month starting Wednesday with Sunday first gives (4 - 1 + 7) % 7
        // = 3, so day 10 has index 12.
        val index = (month.get(Calendar.DAY_OF_WEEK) - month.firstDayOfWeek + 7) % 7 + day.get(Calendar.DAY_OF_MONTH) - 1
        // With index 12, cell 100 and row 100, the tap lands at x = 5 * 100 + 50 = 550 and y =
        // 166.7 + 100 + 50 ≈ 316.7: column 5 of the second week row, below the header.
        tap(cell * (index % 7) + cell / 2, row * 5 / 3 + row * (index / 7) + row / 2)
    }
}
