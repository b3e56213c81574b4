package co.sybera.app

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import co.sybera.app.api.APIService
import org.robolectric.Shadows.shadowOf
import app.util.PrefsUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import server.Server
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** What the tests share: the replacement server of stubs/, started once per Robolectric sandbox, and waiting. */
object TestSupport {

    /** Started on a free port; the app's base URL setting points at it. */
    val server: Server by lazy {
        Server.start(0).also {
            System.setProperty("api.base_url", it.baseUrl())
            // The host stands in for Android: Retrofit and OkHttp pick their Android platform (answers on the main looper).
            val vm = System.getProperty("java.vm.name")
            System.setProperty("java.vm.name", "Dalvik")
            try { APIService.apiInterface } finally { System.setProperty("java.vm.name", vm) }
        }
    }

    /** One POST to the server, as the app sends it (form fields); the JSON answer. */
    fun post(route: String, fields: Map<String, String>, session: String? = null): JsonObject {
        val connection = URL(server.baseUrl() + "api/" + route).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        session?.let { connection.setRequestProperty("X-Access-Token", it) }
        connection.outputStream.use { out ->
            out.write(fields.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }.toByteArray())
        }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return JsonParser.parseString(stream.bufferedReader().readText()).asJsonObject
    }

    /** The verification code the server prints to its log for [phone]. */
    fun requestCode(phone: String): Pair<String, String> {
        val log = ByteArrayOutputStream()
        val out = System.out
        System.setOut(PrintStream(log, true))
        val id = try { post("smsverifications/requestToken", mapOf("phoneNumber" to phone, "emailAddress" to "")).get("id").asString } finally { System.setOut(out) }
        return id to Regex("enter (\\d+)").find(log.toString())!!.groupValues[1]
    }

    /** A verified account registered on the server; its sign-in answer. */
    fun registeredUser(username: String, password: String = "secret1", phone: String = username): JsonObject {
        val (id, code) = requestCode(phone)
        post("smsverifications/verifyToken", mapOf("id" to id, "phoneNumber" to phone, "token" to code))
        post("users/register_local", mapOf("username" to username, "name" to "User $username", "phone" to phone,
            "email" to "$username@example.org", "gender" to "male", "password" to password))
        return post("users/signin_local", mapOf("username" to username, "password" to password))
    }

    /** Registers [username] and stores the session as the app's sign-in does; the session. */
    fun signedIn(context: Context, username: String): String {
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
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    /** The texts of the visible text views under [view], in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The names of the fragments added and visible in [activity], innermost last. */
    fun fragments(activity: Activity): List<String> {
        fun walk(list: List<Fragment>): List<String> =
            list.filter { it.isAdded && it.isVisible }.flatMap { listOf(it.javaClass.simpleName) + walk(it.childFragmentManager.fragments) }
        return if (activity is FragmentActivity) walk(activity.supportFragmentManager.fragments) else emptyList()
    }
}
