/*
 * Builds server-side and lock-side preconditions for the job tests, and finds the views that the
 * door steps act on. initialise drives the TTLockAPI through a reflective callback and returns the
 * onLockInitialize arguments by position. addLock maps those arguments into the locks/init fields,
 * then renames the lock with locks/edit. mainWithDoor stores mainController, which
 * rangePageThroughTheBackground needs, so it must run first. currentDoor relies on
 * MainDoorFragment.instance, so it works only while that fragment exists.
 */
package co.sybera.app

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import app.fingerprint.DoorFragment
import app.fingerprint.MainDoorFragment
import app.lock.ui.DoorPagerAdapter
import co.sybera.app.activity.MainActivity
import com.google.gson.JsonObject
import com.ttlock.bl.sdk.api.SimulatedLocks
import com.ttlock.bl.sdk.api.TTLockAPI
import com.ttlock.bl.sdk.api.TTLockCallback
import com.ttlock.bl.sdk.entity.Error as LockError
import com.ttlock.bl.sdk.scanner.ExtendedBluetoothDevice
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import java.lang.reflect.Proxy
import java.util.TimeZone

/**
 * Test preconditions shared by the job tests: a signed-in admin who owns an initialised lock.
 *
 * Use (inside a Robolectric test, after reading TestSupport.server and SimulatedLocks.clear() in @Before):
 *
 *     val admin = LockFixtures.adminWithLock(context, "0812000101", "AA:BB:CC:00:01:01", "Front door")
 *     val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
 *     TestSupport.waitUntil(15000) { TestSupport.texts(main.window.decorView).contains("Front door") }
 *
 * It registers [username] on the server and stores the session in the prefs as the app's sign-in
 * does (TestSupport.signedIn), adds a simulated lock [mac] in setting mode, initialises it over the
 * lock SDK stand-in as InitLockActivity does (the lock leaves setting mode and keeps the key
 * material it made), registers it with api/locks/init with the same fields ApiRequest.initLock
 * sends, and names it with api/locks/edit. Nothing is put in the app's database: the first screen
 * that loads api/keys/listKey (MainDoorFragment, on MainActivity's start) stores the admin key.
 * Use unique usernames and addresses per test. The returned [AdminLock] gives the session (for
 * TestSupport.post checks), the server's lockId and keyId and the simulated lock (its state:
 * passcodes, fingerprints, cards, auto-lock time, clock, log...). addLock gives the same admin
 * another lock; guestWithKey signs in a guest holding an e-key of the admin's lock. The rest are the
 * door steps and server lists the job tests share (mainWithDoor, currentDoor, sendKey, serverList...).
 */
object LockFixtures {

    /**
     * The session, the server's lockId and keyId, the simulated lock and the alias the lock was
     * given.
     */
    class AdminLock(val session: String, val lockId: Int, val keyId: Int, val lock: SimulatedLocks.Lock, val alias: String)

    fun adminWithLock(context: Context, username: String, mac: String, alias: String = "Front door",
                      city: String = "", address: String = "", model: String = "SN138A"): AdminLock {
        /**
         * Read before signedIn posts to the server, as for the test classes' setUp.
         */
        TestSupport.server
        return addLock(TestSupport.signedIn(context, username), mac, alias, city, address, model)
    }

    /** One more lock for the admin signed in with [session] (as [adminWithLock], without signing in). */
    fun addLock(session: String, mac: String, alias: String, city: String = "", address: String = "",
                model: String = "SN138A"): AdminLock {
        // The lock name is "LOCK_" plus the last four hex digits of the address without colons: an
        // address ending "12:34" gives "LOCK_1234". true adds the lock in setting mode.
        val lock = SimulatedLocks.add(mac, "LOCK_" + mac.replace(":", "").takeLast(4), true, model)
        val made = initialise(mac)
        val device = made[0] as ExtendedBluetoothDevice
        // Indices of the initialisation answer: 0 device, 1 version, 2 admin passcode, 3 lock key,
        // 4–7 the no-key, delete, passcode-info and timestamp values, 8 AES key, 9 special value,
        // 10–12 model, hardware and firmware revisions.
        val reply = TestSupport.post("locks/init", mapOf(
            "lockName" to device.name, "lockAlias" to device.name, "lockMac" to device.address,
            "lockKey" to made[3].toString(), "lockFlagPos" to "0", "aesKeyStr" to made[8].toString(),
            "lockVersion" to made[1].toString(), "date" to System.currentTimeMillis().toString(),
            "adminPwd" to made[2].toString(), "noKeyPwd" to made[4].toString(), "deletePwd" to made[5].toString(),
            "pwdInfo" to made[6].toString(), "timestamp" to made[7].toString(), "specialValue" to made[9].toString(),
            "electricQuantity" to device.batteryCapacity.toString(),
            "timezoneRawOffset" to TimeZone.getDefault().getOffset(System.currentTimeMillis()).toString(),
            "modelNum" to made[10].toString(), "hardwareRevision" to made[11].toString(),
            "firmwareRevision" to made[12].toString()), session)
        val lockId = reply.get("lockId").asInt
        // locks/init names the lock after the device, and this call replaces that with the alias.
        TestSupport.post("locks/edit", mapOf("lockId" to lockId.toString(), "lockAlias" to alias,
            "lockCity" to city, "lockAddress" to address), session)
        return AdminLock(session, lockId, reply.get("keyId").asInt, lock, alias)
    }

    /**
     * A guest of [admin]'s lock: registers [username] (its phone is the username), has the admin send
     * it an e-key valid from [startDate] to [endDate] (epoch ms, 0 = no bound) with api/keys/sendKey,
     * and leaves the guest signed in (prefs), so MainActivity shows the guest's door. The e-key id.
     */
    fun guestWithKey(context: Context, admin: AdminLock, username: String, startDate: Long = 0, endDate: Long = 0): Int {
        // The guest's session stays in the prefs, while the key itself is sent with the admin's
        // session.
        TestSupport.signedIn(context, username)
        return sendKey(admin, username, startDate = startDate, endDate = endDate)
    }

    /** An e-key of [admin]'s lock sent to [phone] with api/keys/sendKey (as an earlier send left it); its id. */
    fun sendKey(admin: AdminLock, phone: String, name: String = "Guest $phone", startDate: Long = 0, endDate: Long = 0): Int =
        TestSupport.post("keys/sendKey", mapOf("lockId" to admin.lockId.toString(), "email" to "", "phone" to phone,
            "name" to name, "startDate" to startDate.toString(), "endDate" to endDate.toString(), "remarks" to "", "avatar" to ""),
            admin.session).get("keyId").asInt

    /** The first page of a list of [admin]'s lock on the server (api/[route], the array [listKey]). */
    fun serverList(admin: AdminLock, route: String, listKey: String = "list", pageSize: Int = 40): List<JsonObject> =
        TestSupport.post(route, mapOf("lockId" to admin.lockId.toString(), "pageNo" to "1", "pageSize" to pageSize.toString()),
            admin.session).getAsJsonArray(listKey).map { it.asJsonObject }

    fun serverPasscodes(admin: AdminLock, pageSize: Int = 40) = serverList(admin, "passcodes/list", pageSize = pageSize)

    /** How many successful records of [type] the simulated lock keeps. */
    fun unlocks(lock: SimulatedLocks.Lock, type: Int) = lock.records.count { it.contains("\"recordType\":$type,\"success\":1") }

    /** The MainActivity that mainWithDoor started last. */
    lateinit var mainController: ActivityController<MainActivity>

    /** MainActivity started, once it shows the page of the door [name] and that page has loaded. */
    fun mainWithDoor(name: String): MainActivity {
        // setup() takes the activity through create, start and resume, and the controller is kept
        // for later lifecycle steps.
        mainController = Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitDoorPage(name)
        return mainController.get()
    }

    /** Opens the range page from the date input shown, then sends the app to the background and back (Home, then its icon). */
    fun rangePageThroughTheBackground() {
        TestSupport.click(mainController.get(), R.id.range_date_selector_layout)
        assertTrue(TestSupport.waitUntil { mainController.get().findViewById<View>(R.id.range_date_calendar_view)?.isShown == true })
        // Home: pause, stop and save state. The icon: restart, resume and postResume. The second
        // wait checks that the range page is still shown after the return.
        mainController.pause().stop().saveInstanceState(Bundle()).restart().resume().postResume()
        assertTrue(TestSupport.waitUntil { mainController.get().findViewById<View>(R.id.range_date_calendar_view)?.isShown == true })
    }

    /** Waits until the page the door list shows names the door [name] and the loading it started is over. */
    fun awaitDoorPage(name: String) {
        assertTrue("page of $name shown", TestSupport.waitUntil(15000) {
            // runCatching counts a pager or page that does not exist yet as "not shown" instead of
            // failing: for example a null MainDoorFragment.instance, or no child matching the
            // door.
            runCatching { currentDoor().findViewById<TextView>(R.id.fragment_door_name).text == name }.getOrDefault(false)
        })
        // An admin's page asks for its guest list as it resumes; the answer writes the page's key back.
        TestSupport.awaitAnswers()
    }

    /** The door page the pager shows: its child view at the current item (the door the adapter lists there). */
    fun currentDoor(): View {
        val pager = MainDoorFragment.instance!!.requireView().findViewById<ViewPager>(R.id.main_door_fragment_viewpager)
        val address = (pager.adapter as DoorPagerAdapter).getDoor(pager.currentItem).description
        // Matched by door address because the pager's children include neighbouring pages kept
        // offscreen, and their order need not follow item positions.
        return pager.children.first { FragmentManager.findFragment<DoorFragment>(it).getDoorAddress() == address }
    }

    /** Connects to the simulated lock and initialises it; the arguments of onLockInitialize. */
    private fun initialise(mac: String): Array<Any?> {
        var answer: Array<Any?>? = null
        lateinit var api: TTLockAPI
        // Every callback method returns null. onDeviceConnected starts the initialisation, and
        // only onLockInitialize is kept.
        val callback = Proxy.newProxyInstance(TTLockCallback::class.java.classLoader, arrayOf(TTLockCallback::class.java)) { _, method, args ->
            when (method.name) {
                "onDeviceConnected" -> api.lockInitialize(args[0] as ExtendedBluetoothDevice)
                "onLockInitialize" -> answer = args
            }
            null
        } as TTLockCallback
        // api is assigned before connect, so the callback can use it when the device connects.
        api = TTLockAPI(callback)
        api.connect(mac)
        check(TestSupport.waitUntil(5000) { answer != null }) { "the simulated lock $mac did not answer" }
        // The lock's error comes as the argument at index 13, and anything other than SUCCESS
        // stops the fixture.
        check(answer!![13] == LockError.SUCCESS) { "lock $mac not initialised: " + answer!![13] }
        return answer!!
    }
}
