/*
 * Drives LocationRecorderService through the module's rec* functions under Robolectric. Each call
 * makes the module start the service with an intent, and the test delivers that intent to one
 * ServiceController, so the service keeps its state across commands. GPS fixes are injected
 * through the shadow LocationManager, and the service's handlerThread looper is idled so each fix
 * is handled before status is read through recStatus. Tests that need a recording set the
 * service's static recording flag by reflection first; start and recover are refused without it.
 * Saved and in-progress data are checked through RecordingStore.
 */
package expo.modules.fakegpsengine

import android.location.Location
import android.location.LocationManager
import android.os.HandlerThread
import android.os.SystemClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class RecorderTest {
    private val host = Host()
    /**
     * Holds the single controlled service instance. tearDown destroys it before the host.
     */
    private var recorder: ServiceController<LocationRecorderService>? = null

    @After fun tearDown() {
        recorder?.destroy()
        host.destroy()
    }

    /** The verification refuses here: a test begins behind it by setting the service's own flag. */
    private fun beginBehindTheCheck() = LocationRecorderService::class.java.getDeclaredField("recording")
        .apply { isAccessible = true }.setBoolean(null, true)

    /** Calls a recorder function and runs the intent it starts on the one recorder instance. */
    private fun rec(fn: String, vararg args: Any?): LocationRecorderService {
        host.call(fn, *args)
        // The controller is built and created only on the first call. Later calls reuse it, so
        // commands reach the same service object.
        val c = recorder ?: Robolectric.buildService(LocationRecorderService::class.java).create().also { recorder = it }
        // nextStartedService takes the intent the module just started off the queue, so each rec
        // call expects exactly one start from the module. startCommand passes flags 0 and start id
        // 1.
        return c.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1).get()
    }

    private fun status(key: String) = (host.call("recStatus") as Map<*, *>)[key]

    /** Delivers a GPS fix to the recorder's location thread and waits for it. */
    private fun fix(lat: Double, accuracy: Float) {
        val loc = Location("gps").apply {
            latitude = lat; longitude = 106.0; this.accuracy = accuracy
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(loc)
        // handlerThread is read by reflection from the live service. Idling its looper runs the
        // location callback posted there, and host.idle(1000) is then called before the test reads
        // any status.
        val thread = LocationRecorderService::class.java.getDeclaredField("handlerThread")
            .apply { isAccessible = true }.get(recorder!!.get()) as HandlerThread
        shadowOf(thread.looper).idle()
        host.idle(1000)
    }

    @Test fun startAndRecoverAreRefusedWithoutVerification() {
        // Without the flag, each start command ends in stopSelf. recorder is cleared in between,
        // so recover runs on a newly created service.
        assertTrue(shadowOf(rec("recStart")).isStoppedBySelf)
        recorder = null
        assertTrue(shadowOf(rec("recRecover")).isStoppedBySelf)
        assertEquals(false, status("isRecording"))
        assertTrue(host.eventsNamed("recTick").isEmpty())
    }

    @Test fun behindTheCheckFiltersSamplesLeavesOutPausesAndSaves() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val begin = System.currentTimeMillis()
        beginBehindTheCheck()
        rec("recStart")
        fix(10.0, 5f)
        fix(10.00002, 5f)   // 2.2 m: too short a move
        fix(10.001, 80f)    // accuracy over 50 m
        fix(10.0001, 5f)    // 11 m: kept
        // Only the fixes at 10.0 and 10.0001 are kept. 0.0001° of latitude near 10° N is about
        // 11.06 m, which is the distance checked to within 0.05 m.
        assertEquals(2, status("count"))
        assertEquals(11.06, status("distanceM") as Double, 0.05)

        rec("recPause")
        assertEquals(true, status("isPaused"))
        // The 300 ms sleep makes the paused span measurable. durationMs must then be at most the
        // wall time since begin minus 300, so time spent paused is not counted.
        Thread.sleep(300)
        fix(10.01, 5f)      // taken while paused: left out
        rec("recResume")
        assertEquals(2, status("count"))
        assertTrue((status("durationMs") as Double) <= System.currentTimeMillis() - begin - 300)

        rec("recStopSave", "Morning walk")
        val saved = host.eventsNamed("recSaved").single()
        assertEquals(listOf("Morning walk", 2), listOf(saved["name"], saved["count"]))
        // The samples are reloaded by the id from the recSaved event and must be the two kept
        // fixes, in order. Afterwards no active snapshot remains.
        assertEquals(listOf(10.0, 10.0001), RecordingStore.loadSamples(app, saved["id"] as String)!!.map { it.lat })
        assertNull(RecordingStore.loadActiveJson(app))
        assertEquals(false, status("isRecording"))
    }

    @Test fun recoverRestoresTheSnapshotAndItsJournalThenDiscardDropsIt() {
        // The snapshot started 60 s ago and stores distance 0. After recovery the count must be 2,
        // not 3, and the distance must be the 11.06 m between the two samples, recomputed from
        // them.
        RecordingStore.writeActive(app, """{"startMs":${System.currentTimeMillis() - 60_000},"distanceM":0,
            "samples":[{"lat":10.0,"lng":106.0,"t":1000}]}""")
        // The first journal line is already in the snapshot (same time), the second is new.
        RecordingStore.appendJsonLine(app, """{"lat":10.0,"lng":106.0,"t":1000}""")
        RecordingStore.appendJsonLine(app, """{"lat":10.0001,"lng":106.0,"t":2000}""")
        beginBehindTheCheck()
        rec("recRecover")
        assertEquals(listOf(true, 2), listOf(status("isRecording"), status("count")))
        assertEquals(11.06, status("distanceM") as Double, 0.05)

        // Discard emits recDiscarded with tooShort false and no recSaved, and it removes both the
        // snapshot and the journal.
        rec("recDiscard")
        assertEquals(false, host.eventsNamed("recDiscarded").single()["tooShort"])
        assertTrue(host.eventsNamed("recSaved").isEmpty())
        assertNull(RecordingStore.loadActiveJson(app))
        assertTrue(RecordingStore.readJournalLines(app).isEmpty())
        assertFalse(status("isRecording") as Boolean)
    }

    @Test fun lsposedProbeWritesInactive() {
        host.call("startLsposedProbe")
        // The probe service is run after the module starts it. readLsposedProbe then returns the
        // string "0".
        runStarted(LsposedProbeService::class.java)
        assertEquals("0", host.call("readLsposedProbe"))
    }
}
