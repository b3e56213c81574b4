/*
 * Robolectric tests that drive the real activities by clicking views and setting text. They then
 * check the saved prefs and, through TestSupport.post, what the server holds. setUp copies
 * System.out into serverLog so codes() can read the verification codes the server prints, and
 * tearDown restores the stream and clears any push-token failure. Most steps poll with
 * TestSupport.waitUntil for fragments, alerts or started activities. Every test uses a fresh
 * number from newPhone, so accounts left by earlier tests never collide.
 */
package co.sybera.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import app.dialog.ConfirmDialogFragment
import app.dialog.PhoneDialogFragment
import app.util.PrefsUtils
import co.sybera.app.TestSupport.alert
import co.sybera.app.activity.LandingActivity
import co.sybera.app.activity.MainActivity
import co.sybera.app.activity.SplashActivity
import co.sybera.app.activity.TutorialActivity
import co.sybera.app.view.GuideCustomView
import co.sybera.app.view.ProgressAlert
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject
import com.ttlock.bl.sdk.api.SimulatedLocks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.time.Duration

/** The account jobs: sign-in (password, Google, Facebook, hub), registration, tutorial, password, log-out, from LandingActivity (or SplashActivity / MainActivity) on. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    /**
     * A getter, so each use asks ApplicationProvider again instead of keeping one instance.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Every write and read locks on this object, so codes() never reads in the middle of an
     * append.
     */
    private val serverLog = ByteArrayOutputStream()
    private lateinit var out: PrintStream

    @Before
    fun setUp() {
        // Read only for the effect of accessing it; the value is not kept.
        TestSupport.server
        // Clears the simulated locks and any signed-in Google or Facebook account, so no test
        // inherits another test's state.
        SimulatedLocks.clear()
        GoogleSignIn.setAccount(null)
        LoginManager.setAccount(null, null, null, null, null, null)
        // The server prints the verification codes it cannot deliver; keep a copy to read them.
        out = System.out
        // Each byte goes to the real stdout, with a copy to serverLog; autoflush is on.
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) {
                out.write(b)
                synchronized(serverLog) { serverLog.write(b) }
            }
        }, true))
    }

    @After
    fun tearDown() {
        System.setOut(out)
        // Without this, a test that stops partway would leave the push-token failure set for the
        // next test.
        FirebaseInstanceId.setFailure(null)
    }

    // ---- sign in with username and password ----

    @Test
    fun signInWithPassword() {
        val phone = newPhone()
        val user = TestSupport.registeredUser(phone)
        val landing = passwordPage(phone)
        // The greeting must include the account name "User <phone>".
        assertTrue(TestSupport.texts(landing.window.decorView).contains(string(R.string.confirm_email_welcome) + " User $phone"))
        landing.findViewById<EditText>(R.id.email_login_fragment_pass_text).setText("secret1")
        landing.findViewById<View>(R.id.email_login_fragment_next_icon).performClick()

        assertNotNull(landing.started(MainActivity::class.java))
        // Sign-in saves the account name and uid from the server reply.
        assertEquals("User $phone", PrefsUtils.getStringPref(context, "username"))
        assertEquals(user.get("uid").asInt, PrefsUtils.getIntPref(context, "open_id"))
        // own_hub may be written after MainActivity starts, hence the wait.
        assertTrue(TestSupport.waitUntil { App.sessionController.getPrefs().contains("own_hub") })
        // The saved token is accepted: hubs/list answers errCode 200.
        assertEquals("200", status(TestSupport.post("hubs/list", mapOf(), PrefsUtils.getStringPref(context, "token"))))
    }

    @Test
    fun signInWithEmptyUsernameIsRefused() {
        val landing = landing()
        landing.findViewById<View>(R.id.landing_fragment_next_icon).performClick()
        assertTrue(TestSupport.waitUntil { alert(landing) == string(R.string.error_user_empty) })
    }

    @Test
    fun signInWithWrongPasswordIsRefused() {
        val phone = newPhone()
        TestSupport.registeredUser(phone)
        val landing = passwordPage(phone)
        landing.findViewById<EditText>(R.id.email_login_fragment_pass_text).setText("wrong-one")
        landing.findViewById<View>(R.id.email_login_fragment_next_icon).performClick()

        // The server's message is shown as it is, so the literal text is compared.
        assertTrue(TestSupport.waitUntil { alert(landing) == "Password is incorrect. Please re-enter the correct password." })
        // A refused sign-in clears the password field and stores no token.
        assertEquals("", landing.findViewById<EditText>(R.id.email_login_fragment_pass_text).text.toString())
        assertEquals("", PrefsUtils.getStringPref(context, "token"))
    }

    @Test
    fun signInWithUsernameOfSocialAccountIsRefused() {
        val phone = newPhone()
        // This account exists only through a Google registration, so it has no password to sign in
        // with.
        socialUser("register_google", mapOf("g_id" to "g$phone", "g_token" to "t"), phone)
        val landing = landing()
        enterUsername(landing, phone)
        assertTrue(TestSupport.waitUntil { alert(landing) == string(R.string.login_social_recomend) })
        // The flow stays on the landing page instead of opening the password form.
        assertFalse("EmailLoginFragment" in TestSupport.fragments(landing))
    }

    // ---- forgot password ----

    @Test
    fun forgotPassword() {
        val phone = newPhone()
        TestSupport.registeredUser(phone)
        val landing = passwordPage(phone)
        landing.findViewById<View>(R.id.email_login_fragment_forgot_pass_btn).performClick()

        // The alert names the phone the reset went to.
        assertTrue(TestSupport.waitUntil { alert(landing) == string(R.string.confirm_email_forgot_response) + " : " + phone })
        // The server has replaced the password (the new one is mailed).
        assertEquals("401", status(TestSupport.post("users/signin_local", mapOf("username" to phone, "password" to "secret1"))))
    }

    // ---- Google and Facebook ----

    @Test
    fun signInWithGoogle() {
        // Unknown: registration, prefilled, asks for the phone only; then the account is made with its Google id.
        val phone = newPhone()
        // The Google id is "g" plus the phone, so each run gets a new one.
        GoogleSignIn.setAccount(GoogleSignInAccount("g$phone", "id-token", "$phone@example.org", "Gina New"))
        val first = landing()
        googleSignIn(first)
        registerPrefilled(first, "Gina New", "$phone@example.org", phone)
        // check_username shows the new account carries the Google id.
        assertEquals("g$phone", TestSupport.post("users/check_username", mapOf("username" to phone)).get("g_id").asString)

        // Known: signs in.
        val second = landing()
        googleSignIn(second)
        assertSocialSignIn(second, "Gina New")
    }

    @Test
    fun signInWithFacebook() {
        // Unknown: registration, prefilled, asks for the phone only; then the account is made.
        val phone = newPhone()
        LoginManager.setAccount("fb$phone", "fb-token", "$phone@example.org", "Fay", "Book", "female")
        val first = landing()
        first.findViewById<View>(R.id.landing_fragment_facebook_btn).performClick()
        registerPrefilled(first, "Fay Book", "$phone@example.org", phone)

        // Known: signs in.
        val second = landing()
        second.findViewById<View>(R.id.landing_fragment_facebook_btn).performClick()
        assertSocialSignIn(second, "Fay Book")
    }

    // ---- register with OTP ----

    @Test
    fun registerWithOtp() {
        val phone = newPhone()
        val other = newPhone()
        val landing = registerPage(phone)
        fillForm(landing, "secret1", "secret1")
        landing.findViewById<View>(R.id.register_fragment_register_btn).performClick()
        // Child 1 of the view flipper is the code page.
        assertTrue(TestSupport.waitUntil { step(landing) == 1 })
        assertEquals(context.getString(R.string.register_verify_content, phone), text(landing, R.id.register_fragment_verify_content_text))
        // The resend label starts at the full five minutes.
        assertEquals(context.getString(R.string.register_verify_resend, "05:00"), text(landing, R.id.register_fragment_verify_resend_text))
        // Exactly one code was sent for the first register tap.
        assertEquals(1, codes(phone).size)

        // The code runs out after 300 s (the label counts down); then it can be sent again.
        val looper = shadowOf(Looper.getMainLooper())
        // After 295 s the countdown must still be running, so the label is not yet in its
        // empty-time form.
        looper.idleFor(Duration.ofSeconds(295))
        assertNotEquals(context.getString(R.string.register_verify_resend, ""), text(landing, R.id.register_fragment_verify_resend_text))
        // Then one second at a time until the label reaches the empty-time form, which marks
        // expiry at about 300 s.
        assertTrue(TestSupport.waitUntil {
            looper.idleFor(Duration.ofSeconds(1))
            text(landing, R.id.register_fragment_verify_resend_text) == context.getString(R.string.register_verify_resend, "")
        })
        // Tapping the label after expiry sends a second code to the same phone.
        landing.findViewById<View>(R.id.register_fragment_verify_resend_text).performClick()
        assertTrue(TestSupport.waitUntil { codes(phone).size == 2 })

        // Change of number: a code goes to the new one.
        landing.findViewById<View>(R.id.register_fragment_verify_change_text).performClick()
        // The dialog fragment appears asynchronously; waiting for its dialog makes sure its views
        // exist before findViewById.
        assertTrue(TestSupport.waitUntil { dialog<PhoneDialogFragment>(landing)?.dialog != null })
        val phoneDialog = dialog<PhoneDialogFragment>(landing)!!.dialog!!
        phoneDialog.findViewById<EditText>(R.id.phone_user_text).setText(other)
        phoneDialog.findViewById<View>(R.id.phone_btn_yes).performClick()
        // Both the new code and the page text must switch to the new number.
        assertTrue(TestSupport.waitUntil { codes(other).size == 1 && text(landing, R.id.register_fragment_verify_content_text).contains(other) })

        // Entering the code alone completes registration; no button is pressed.
        landing.findViewById<EditText>(R.id.register_fragment_verify_passcode_text).setText(codes(other).single())
        assertNotNull(landing.started(TutorialActivity::class.java))
        // The account ends up under the changed number, with the password from the form.
        val signIn = TestSupport.post("users/signin_local", mapOf("username" to other, "password" to "secret1"))
        assertEquals("200", status(signIn))
        assertEquals("Rita Register", signIn.get("name").asString)
        assertEquals("Rita Register", PrefsUtils.getStringPref(context, "username"))
    }

    @Test
    fun registerWithDifferentPasswordsIsRefused() {
        val landing = registerPage(newPhone())
        fillForm(landing, "secret1", "secret2")
        landing.findViewById<View>(R.id.register_fragment_register_btn).performClick()
        assertTrue(TestSupport.waitUntil { alert(landing) == string(R.string.error_register_confirm) })
        // The flipper stays on the form page.
        assertEquals(0, step(landing))
    }

    @Test
    fun registerWithShortPasswordIsRefused() {
        val landing = registerPage(newPhone())
        // A five-character password is refused, while the seven-character secret1 passes
        // elsewhere.
        fillForm(landing, "abc12", "abc12")
        landing.findViewById<View>(R.id.register_fragment_register_btn).performClick()
        assertTrue(TestSupport.waitUntil { alert(landing) == string(R.string.error_pass_length) })
        assertEquals(0, step(landing))
    }

    @Test
    fun registerWithWrongCodeIsRefused() {
        val phone = newPhone()
        val landing = registerPage(phone)
        fillForm(landing, "secret1", "secret1")
        landing.findViewById<View>(R.id.register_fragment_register_btn).performClick()
        assertTrue(TestSupport.waitUntil { step(landing) == 1 && codes(phone).size == 1 })
        // Builds a four-digit code that differs from the real one. Example: a real code of 9999
        // gives (9999 + 1) % 10000 = 0, formatted as 0000.
        val wrong = String.format("%04d", (codes(phone).single().toInt() + 1) % 10000)
        landing.findViewById<EditText>(R.id.register_fragment_verify_passcode_text).setText(wrong)

        assertTrue(TestSupport.waitUntil { alert(landing) == "Invalid verification code" })
        // A wrong code clears the passcode box.
        assertEquals("", text(landing, R.id.register_fragment_verify_passcode_text))
        // No account is created on the server.
        assertFalse(TestSupport.post("users/check_username", mapOf("username" to phone)).get("is_registered").asBoolean)
    }

    // ---- hub sign-in ----

    @Test
    fun hubSignInWithSwitch() {
        val phone = newPhone()
        // The owner's session token, used later to list the owner's hubs from outside the app.
        val session = TestSupport.registeredUser(phone).get("token").asString
        val landing = hubPasswordForm(phone)
        landing.findViewById<EditText>(R.id.email_login_fragment_pass_text).setText("secret1")
        landing.findViewById<View>(R.id.email_login_fragment_next_icon).performClick()

        // !! fails the test if MainActivity was not started within the wait.
        val intent = landing.started(MainActivity::class.java)!!
        assertHub(session)
        // The intent the landing screen sent is replayed to build MainActivity, which must open in
        // hub mode and show the hub id.
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertTrue(TestSupport.waitUntil { "HubModeFragment" in TestSupport.fragments(main) })
        assertTrue(TestSupport.texts(main.window.decorView).contains("Hub ID = " + PrefsUtils.getStringPref(context, "hub_id")))
    }

    @Test
    fun hubSignInFromCredentialFile() {
        val phone = newPhone()
        val session = TestSupport.registeredUser(phone).get("token").asString
        // A "phone,password" file in external storage signs the app in as a hub at start-up, with
        // no typing.
        val file = File(Environment.getExternalStorageDirectory(), "Newport/credential.txt")
        file.parentFile!!.mkdirs()
        file.writeText("$phone,secret1")

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Waits 15 s here rather than the default 10 s.
        assertNotNull(splash.started(MainActivity::class.java, 15000))
        // The credential file is deleted once it has been used.
        assertFalse(file.exists())
        assertHub(session)
    }

    @Test
    fun hubSignInFailuresAreShown() {
        // Password: a wrong one, then no push token to be had.
        val phone = newPhone()
        TestSupport.registeredUser(phone)
        val landing = hubPasswordForm(phone)
        landing.findViewById<EditText>(R.id.email_login_fragment_pass_text).setText("wrong-one")
        landing.findViewById<View>(R.id.email_login_fragment_next_icon).performClick()
        assertRefused(landing)
        landing.findViewById<EditText>(R.id.email_login_fragment_pass_text).setText("secret1")
        // The password is now right, but fetching the push token fails, which must end in the
        // generic connection error.
        FirebaseInstanceId.setFailure(IllegalStateException("no play services"))
        landing.findViewById<View>(R.id.email_login_fragment_next_icon).performClick()
        assertRefused(landing, string(R.string.error_conn_generic))
        // Cleared before the next part, so only the failing steps see it.
        FirebaseInstanceId.setFailure(null)

        // Google and Facebook accounts the server does not know, then no push token.
        GoogleSignIn.setAccount(GoogleSignInAccount("g$phone", "id-token", "$phone@example.org", "Gina New"))
        val google = landing()
        googleSignIn(google)
        // A Google account the server does not know cannot become a hub: an alert appears and
        // MainActivity does not start.
        assertRefused(google)
        FirebaseInstanceId.setFailure(IllegalStateException("no play services"))
        // A second tap on the same landing screen, this time with the token failing.
        google.findViewById<View>(R.id.landing_fragment_gplus_btn).performClick()
        assertRefused(google, string(R.string.error_conn_generic))
        FirebaseInstanceId.setFailure(null)

        LoginManager.setAccount("fb$phone", "fb-token", "$phone@example.org", "Fay", "Book", "female")
        val facebook = landing()
        facebook.findViewById<View>(R.id.landing_fragment_facebook_btn).performClick()
        assertRefused(facebook)
        FirebaseInstanceId.setFailure(IllegalStateException("no play services"))
        facebook.findViewById<View>(R.id.landing_fragment_facebook_btn).performClick()
        // tearDown clears this last failure.
        assertRefused(facebook, string(R.string.error_conn_generic))
    }

    // ---- tutorial ----

    @Test
    fun tutorial() {
        val tutorial = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        val steps = listOf(R.string.tutorial_step_1, R.string.tutorial_step_2, R.string.tutorial_step_3, R.string.tutorial_step_4,
            R.string.tutorial_step_5, R.string.tutorial_step_6, R.string.tutorial_step_7)
        for (step in steps) {
            var guide: GuideCustomView? = null
            // Waits until the next guide is attached and laid out. A width above 0 means onLayout
            // has run, so targetRect and the message are in place.
            assertTrue(TestSupport.waitUntil { guide = guide(tutorial); guide != null && guide!!.width > 0 })
            // Each guide shows only its own step text.
            assertEquals(listOf(string(step)), TestSupport.texts(guide!!))
            // A lone ACTION_UP is enough because GuideCustomView acts on no other action. The
            // centre of the overlay must be a tap allowed by that step's dismiss type.
            guide!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, guide!!.width / 2f, guide!!.height / 2f, 0))
        }
        // After the last step the tutorial opens MainActivity.
        assertNotNull(tutorial.started(MainActivity::class.java))
    }

    // ---- change password ----

    @Test
    fun changePassword() {
        val phone = newPhone()
        val main = changePasswordPage(phone)
        fillPasswords(main, "secret1", "secret2")
        // A successful save closes the change-password page.
        assertTrue(TestSupport.waitUntil { "ChangePasswordFragment" !in TestSupport.fragments(main) })
        // The new password works on the server.
        assertEquals("200", status(TestSupport.post("users/signin_local", mapOf("username" to phone, "password" to "secret2"))))
    }

    @Test
    fun changePasswordWithWrongCurrentIsRefused() {
        val phone = newPhone()
        val main = changePasswordPage(phone)
        fillPasswords(main, "wrong-one", "secret2")
        assertTrue(TestSupport.waitUntil { alert(main) == "The current password is incorrect" })
        assertTrue("ChangePasswordFragment" in TestSupport.fragments(main))
        // The old password still works.
        assertEquals("200", status(TestSupport.post("users/signin_local", mapOf("username" to phone, "password" to "secret1"))))
    }

    // ---- log out ----

    @Test
    fun logOut() {
        TestSupport.signedIn(context, newPhone())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        confirmLogout(main)
        assertNotNull(main.started(LandingActivity::class.java))
        // Log-out clears the stored name and email.
        assertEquals("", PrefsUtils.getStringPref(context, "username"))
        assertEquals("", PrefsUtils.getStringPref(context, "useremail"))
        // A fresh start now goes to the landing screen, not to MainActivity.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertNotNull(splash.started(LandingActivity::class.java))
    }

    @Test
    fun logOutInHubModeDeletesTheHub() {
        val phone = newPhone()
        val session = TestSupport.registeredUser(phone).get("token").asString
        val device = "device-$phone"
        // Registers a hub for the user directly on the server, then sets the prefs a hub sign-in
        // would leave: hub_mode, hub_id, and the device id as both hub_token and token.
        val hub = TestSupport.post("hubs/add", mapOf("deviceId" to device, "username" to phone, "password" to "secret1"))
        PrefsUtils.putBooleanPref(context, "hub_mode", true)
        PrefsUtils.putStringPref(context, "hub_id", hub.get("hubId").asString)
        PrefsUtils.putStringPref(context, "hub_token", device)
        PrefsUtils.putStringPref(context, "token", device)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        confirmLogout(main)
        assertNotNull(main.started(LandingActivity::class.java))
        // Log-out removes the hub from the owner's list, checked with the owner's session token.
        assertTrue(TestSupport.waitUntil { TestSupport.post("hubs/list", mapOf(), session).getAsJsonArray("hubs").size() == 0 })
        assertTrue(TestSupport.waitUntil { PrefsUtils.getStringPref(context, "hub_id") == "" })
    }

    // ---- forced logout ----

    @Test
    fun forcedLogout() {
        // A token the server rejects must wipe the session when MainActivity starts.
        PrefsUtils.putStringPref(context, "token", "a-session-the-server-does-not-know")
        PrefsUtils.putStringPref(context, "username", "Someone")
        PrefsUtils.putIntPref(context, "open_id", 7)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertNotNull(main.started(SplashActivity::class.java))
        assertEquals("", PrefsUtils.getStringPref(context, "token"))
        assertEquals("", PrefsUtils.getStringPref(context, "username"))
        assertEquals(0, PrefsUtils.getIntPref(context, "open_id"))
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertNotNull(splash.started(LandingActivity::class.java))
        val landing = landing()
        // The landing screen then reports the invalid session.
        assertTrue(TestSupport.waitUntil { alert(landing) == string(R.string.session_invalid) })
    }

    // ---- helpers ----

    private fun newPhone(): String = "08" + System.nanoTime().toString().takeLast(10)

    private fun string(id: Int): String = context.getString(id)

    private fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /**
     * Reads status.errCode of a server reply as a string, such as "200" or "401".
     */
    private fun status(reply: JsonObject): String = reply.getAsJsonObject("status").get("errCode").asString

    private fun landing(): LandingActivity {
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        // Waits for LandingFragment so the clicks that follow find its views.
        assertTrue(TestSupport.waitUntil { "LandingFragment" in TestSupport.fragments(landing) })
        return landing
    }

    /** The landing screen with the hub switch on, past the username [phone] to the password form. */
    private fun hubPasswordForm(phone: String): LandingActivity {
        val landing = landing()
        // The switch must be on before the username is sent, so the sign-in that follows runs as a
        // hub.
        landing.findViewById<Switch>(R.id.landing_fragment_hub_switch).isChecked = true
        enterUsername(landing, phone)
        assertTrue(TestSupport.waitUntil { "EmailLoginFragment" in TestSupport.fragments(landing) })
        return landing
    }

    private fun enterUsername(landing: LandingActivity, username: String) {
        landing.findViewById<EditText>(R.id.landing_fragment_username_text).setText(username)
        landing.findViewById<View>(R.id.landing_fragment_next_icon).performClick()
    }

    /**
     * The landing screen taken past a known username to the password form.
     */
    private fun passwordPage(username: String): LandingActivity {
        val landing = landing()
        enterUsername(landing, username)
        assertTrue(TestSupport.waitUntil { "EmailLoginFragment" in TestSupport.fragments(landing) })
        return landing
    }

    /**
     * An unknown username leads to the registration form instead.
     */
    private fun registerPage(username: String): LandingActivity {
        val landing = landing()
        enterUsername(landing, username)
        assertTrue(TestSupport.waitUntil { "RegisterFragment" in TestSupport.fragments(landing) })
        return landing
    }

    private fun fillForm(landing: LandingActivity, password: String, confirm: String) {
        landing.findViewById<EditText>(R.id.register_fragment_fullname_text).setText("Rita Register")
        landing.findViewById<EditText>(R.id.register_fragment_email_text).setText("rita@example.org")
        landing.findViewById<EditText>(R.id.register_fragment_password_text).setText(password)
        landing.findViewById<EditText>(R.id.register_fragment_confrim_pass_text).setText(confirm)
    }

    /**
     * 0 is the form page and 1 is the code page.
     */
    private fun step(landing: LandingActivity): Int = landing.findViewById<ViewFlipper>(R.id.register_fragment_view_flipper).displayedChild

    /** The verification codes the server has sent to [phone], oldest first. */
    private fun codes(phone: String): List<String> {
        // Snapshots the whole log under the lock. Older lines stay, so the list grows with every
        // code sent.
        val log = synchronized(serverLog) { serverLog.toString() }
        // Picks the digits after "(enter" on each line for this phone; escaping the phone keeps it
        // literal in the regex.
        return Regex("verification code for phone ${Regex.escape(phone)}: \\S+ \\(enter (\\d+)").findAll(log).map { it.groupValues[1] }.toList()
    }

    /** A verified account on the server made by a social registration. */
    private fun socialUser(route: String, ids: Map<String, String>, phone: String) {
        // Verifies the phone first, then creates the account through the given route with the
        // given provider ids.
        val (id, code) = TestSupport.requestCode(phone)
        TestSupport.post("smsverifications/verifyToken", mapOf("id" to id, "phoneNumber" to phone, "token" to code))
        TestSupport.post("users/$route", ids + mapOf("username" to phone, "phone" to phone, "name" to "User $phone",
            "email" to "$phone@example.org", "gender" to "male"))
    }

    private fun googleSignIn(landing: LandingActivity) {
        landing.findViewById<View>(R.id.landing_fragment_gplus_btn).performClick()
        // Takes the activity the app started for a result and answers RESULT_OK with an empty
        // intent, which carries no account of its own.
        val request = shadowOf(landing).nextStartedActivityForResult
        shadowOf(landing).receiveResult(request.intent, Activity.RESULT_OK, Intent())
    }

    /** The registration a social sign-in opens, prefilled and asking for the phone only, finished with [phone] and its code. */
    private fun registerPrefilled(landing: LandingActivity, name: String, email: String, phone: String) {
        assertTrue(TestSupport.waitUntil { "RegisterFragment" in TestSupport.fragments(landing) })
        assertEquals(name, text(landing, R.id.register_fragment_fullname_text))
        assertEquals(email, text(landing, R.id.register_fragment_email_text))
        // A social registration asks for the phone but hides the password fields.
        assertEquals(View.VISIBLE, landing.findViewById<View>(R.id.register_fragment_phone_layout).visibility)
        assertEquals(View.GONE, landing.findViewById<View>(R.id.register_fragment_password_layout).visibility)
        landing.findViewById<EditText>(R.id.register_fragment_phone_text).setText(phone)
        landing.findViewById<View>(R.id.register_fragment_register_btn).performClick()
        assertTrue(TestSupport.waitUntil { step(landing) == 1 && codes(phone).size == 1 })
        landing.findViewById<EditText>(R.id.register_fragment_verify_passcode_text).setText(codes(phone).single())
        assertNotNull(landing.started(TutorialActivity::class.java))
    }

    private fun assertSocialSignIn(landing: LandingActivity, name: String) {
        assertNotNull(landing.started(MainActivity::class.java))
        assertTrue(PrefsUtils.getBooleanPref(context, "is_login_with_scoial"))
        assertEquals(name, PrefsUtils.getStringPref(context, "username"))
        assertEquals("200", status(TestSupport.post("hubs/list", mapOf(), PrefsUtils.getStringPref(context, "token"))))
    }

    /** The phone is a hub of the user on the server, under its push token, and the app is in hub mode. */
    private fun assertHub(session: String) {
        assertTrue(PrefsUtils.getBooleanPref(context, "hub_mode"))
        val hubs = TestSupport.post("hubs/list", mapOf(), session).getAsJsonArray("hubs")
        assertEquals(1, hubs.size())
        val hub = hubs[0].asJsonObject
        // In hub mode, the device id the server stored for the hub is saved as both hub_token and
        // the session token.
        assertEquals(hub.get("hubId").asString, PrefsUtils.getStringPref(context, "hub_id"))
        assertEquals(hub.get("deviceId").asString, PrefsUtils.getStringPref(context, "hub_token"))
        assertEquals(hub.get("deviceId").asString, PrefsUtils.getStringPref(context, "token"))
    }

    /** An alert ([message], or any) is shown, no progress dialog is left, and the landing screens stay. */
    private fun assertRefused(landing: LandingActivity, message: String? = null) {
        assertTrue("alert ${alert(landing)}", TestSupport.waitUntil {
            // Both conditions are needed: an alert and no ProgressAlert left. This makes the check
            // wait for the request to finish, not just for an alert to appear.
            alert(landing).let { if (message == null) !it.isNullOrEmpty() else it == message } && TestSupport.dialogs().none { it is ProgressAlert }
        })
        // Then a short 500 ms window to catch a late MainActivity start.
        assertNull(landing.started(MainActivity::class.java, 500))
    }

    private fun changePasswordPage(phone: String): MainActivity {
        TestSupport.signedIn(context, phone)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Settings must be on screen before its password button exists.
        assertTrue(TestSupport.waitUntil { "GeneralSettingFragment" in TestSupport.fragments(main) })
        main.findViewById<View>(R.id.general_setting_pasword_btn).performClick()
        assertTrue(TestSupport.waitUntil { "ChangePasswordFragment" in TestSupport.fragments(main) })
        return main
    }

    private fun fillPasswords(main: MainActivity, old: String, new: String) {
        main.findViewById<EditText>(R.id.change_pass_fragment_old_pass).setText(old)
        main.findViewById<EditText>(R.id.change_pass_fragment_new_pass).setText(new)
        main.findViewById<EditText>(R.id.change_pass_fragment_confirm_pass).setText(new)
        main.findViewById<View>(R.id.change_pass_fragment_save_btn).performClick()
    }

    private fun confirmLogout(main: MainActivity) {
        assertTrue(TestSupport.waitUntil { "GeneralSettingFragment" in TestSupport.fragments(main) })
        main.findViewById<View>(R.id.general_setting_logout_btn).performClick()
        // The confirm dialog must be answered yes before log-out runs.
        assertTrue(TestSupport.waitUntil { dialog<ConfirmDialogFragment>(main)?.dialog != null })
        dialog<ConfirmDialogFragment>(main)!!.dialog!!.findViewById<View>(R.id.confirm_btn_yes).performClick()
    }

    /** The next activity of class [type] started by the app, waiting for it. */
    private fun Activity.started(type: Class<out Activity>, timeoutMillis: Long = 10000): Intent? {
        // Walks the started-activity queue from where earlier calls stopped. Non-matching intents
        // are popped and lost, so a later started() for another type will not see them.
        val shadow = shadowOf(this)
        var found: Intent? = null
        TestSupport.waitUntil(timeoutMillis) {
            while (found == null) {
                val next = shadow.nextStartedActivity ?: break
                // Compares class names only, so any intent to that component matches, whatever its
                // extras.
                if (next.component?.className == type.name) found = next
            }
            found != null
        }
        // null when no such start happened within timeoutMillis.
        return found
    }

    /** The dialog fragment of [T] added anywhere in [activity]. */
    private inline fun <reified T : DialogFragment> dialog(activity: FragmentActivity): T? =
        find(activity.supportFragmentManager.fragments, T::class.java)

    private fun <T : Fragment> find(list: List<Fragment>, type: Class<T>): T? =
        list.firstNotNullOfOrNull { if (type.isInstance(it)) type.cast(it) else find(it.childFragmentManager.fragments, type) }

    private fun guide(activity: Activity): GuideCustomView? {
        val decor = activity.window.decorView as ViewGroup
        // The last GuideCustomView child of the decor view is the newest guide, because show()
        // appends each one at the end.
        return (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<GuideCustomView>().lastOrNull()
    }
}
