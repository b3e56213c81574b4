/*
 * Drives LockController against the simulated locks under Robolectric. Each test first initialises
 * a simulated lock that is in setting mode through initializeLock, and builds an admin Key from
 * the LockInfo it returns. It then runs an unlock or a log read and checks which Answers field was
 * filled and what the lock recorded. The main looper is advanced by hand with idleFor, so that an
 * idle link drops and an operation timeout fires without real waiting. Whether a link is up is
 * read from App.sessionController's lockApi, which these calls use to reach the lock.
 */
package co.sybera.app

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.api.request.LockController
import app.ble.DeviceWrapper
import app.ble.LockInfo
import app.network.LockCallback
import co.sybera.app.LockFixtures.unlocks
import co.sybera.app.database.core.entity.Key
import com.ttlock.bl.sdk.api.SimulatedLocks
import com.ttlock.bl.sdk.api.TTLockAPI
import com.ttlock.bl.sdk.entity.Error
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.TimeZone

/** The Bluetooth layer: LockController and the session controller on the simulated locks. */
@RunWith(RobolectricTestRunner::class)
class BluetoothLayerTest {

    /**
     * A getter rather than a stored value, so each access reads the application context of the
     * Robolectric run in progress.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /** What a LockController call reported to its listener. */
    private class Answers : LockCallback<DeviceWrapper> {
        // Each field stays null until its callback fires. A test tells success, a failure string,
        // an SDK Error or a busy refusal apart by which field became non-null; a later call of the
        // same callback overwrites the earlier value.
        var success: DeviceWrapper? = null
        var failure: String? = null
        var error: Error? = null
        var busy: String? = null
        override fun onSuccess(response: DeviceWrapper) { success = response }
        override fun onFailure(error: String) { failure = error }
        override fun onError(error: Error) { this.error = error }
        override fun onLockBusy(lockAddress: String) { busy = lockAddress }
    }

    @Before
    fun setUp() {
        // Clearing the simulated locks before every test keeps locks and records added by an
        // earlier test out of this one's scans and counts.
        SimulatedLocks.clear()
    }

    /**
     * A lock in setting mode initialised through LockController.initializeLock, as InitLockActivity
     * does; the admin key built from its LockInfo with InitLockActivity's field mapping.
     */
    private fun initialisedLock(mac: String): Pair<Key, SimulatedLocks.Lock> {
        // The true puts the lock in setting mode, which initialisation needs; the name ends with
        // the address's last two characters, so an address ending in "01" gives "LOCK_01".
        val lock = SimulatedLocks.add(mac, "LOCK_" + mac.takeLast(2), true)
        val answers = Answers()
        LockController().initializeLock(context, lock.device(), answers)
        // The last reported error is put in the message, so a run that never succeeds within ten
        // seconds shows the reason.
        assertTrue("lock initialised (${answers.error})", TestSupport.waitUntil(10000) { answers.success != null })
        // Initialisation's success carries a LockInfo as its payload; every Key field below is
        // filled from it.
        val info = answers.success!!.payload as LockInfo
        val key = Key()
        key.admin = true
        key.lockVersion = info.lockVersion
        key.lockName = info.device!!.name
        key.lockMac = info.device!!.address
        key.adminPs = info.adminPs
        key.unlockKey = info.unlockKey
        key.adminKeyboardPwd = info.adminKeyboardPwd
        key.deletePwd = info.deletePwd
        key.pwdInfo = info.pwdInfo
        key.lockFlagPos = 0
        key.timestamp = info.timestamp ?: 0
        key.aesKeystr = info.aesKeyStr
        // createTime gets the default zone's current offset from UTC in milliseconds; for UTC+7
        // that is 7 × 3600 × 1000 = 25200000.
        key.createTime = TimeZone.getDefault().getOffset(System.currentTimeMillis()).toLong()
        return key to lock
    }

    /** Lets the link made by the initialisation drop, as an idle lock does. */
    private fun disconnect(key: Key) {
        // Moving the looper on by the SDK's idle-disconnect span lets the lock's idle timer close
        // the link initialisation opened; the assert confirms the next operation starts without a
        // link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TTLockAPI.IDLE_DISCONNECT_MS))
        assertFalse(App.sessionController.lockApi!!.isConnected(key.lockMac))
    }

    @Test
    fun unlockOnADisconnectedLockConnectsFirstThenUnlocks() {
        val (key, lock) = initialisedLock("AA:BB:CC:06:00:01")
        disconnect(key)

        val answers = Answers()
        LockController().unlock(context, key, answers)

        // Passing needs unlock to connect on its own first: success is reported, the link is up
        // afterwards, and the lock holds exactly one unlock record.
        assertTrue("unlocked (${answers.error}, ${answers.failure})", TestSupport.waitUntil(10000) { answers.success != null })
        assertTrue(App.sessionController.lockApi!!.isConnected(key.lockMac))
        assertEquals(1, unlocks(lock, SimulatedLocks.RECORD_UNLOCK))
    }

    @Test
    fun operationDuringLogReadIsRefusedAsBusy() {
        val (key, lock) = initialisedLock("AA:BB:CC:06:00:02")
        val log = Answers()
        // The log read is left running, so the unlock below reaches the lock while it is still
        // busy with it.
        LockController().getOperateLog(context, key, log)

        val answers = Answers()
        LockController().unlock(context, key, answers)

        // The busy refusal is checked before any waiting, so it must be reported at once, carrying
        // the lock's address; the log read still finishes and the lock logs no unlock.
        assertEquals(key.lockMac, answers.busy)
        assertTrue("log read", TestSupport.waitUntil(10000) { log.success != null })
        assertNull(answers.success)
        assertEquals(0, unlocks(lock, SimulatedLocks.RECORD_UNLOCK))
    }

    @Test
    fun operationWithoutAnswerTimesOutAsFailure() {
        val (key, lock) = initialisedLock("AA:BB:CC:06:00:03")
        disconnect(key)
        // With answering off the simulated lock stays silent, so only the controller's timeout can
        // end the call.
        lock.answering = false

        val answers = Answers()
        LockController().unlock(context, key, answers)
        // After 19 s of looper time there is still no failure, and 2 s more bring it, so the
        // timeout lies between 19 and 21 s; the failure carries the lock address and neither
        // success nor an error is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19))
        assertNull("no answer yet", answers.failure)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertEquals(key.lockMac, answers.failure)
        assertNull(answers.success)
        assertNull(answers.error)
    }
}
