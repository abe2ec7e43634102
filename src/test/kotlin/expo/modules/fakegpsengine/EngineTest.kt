/*
 * Runs the navigation engine end to end under Robolectric. A test sends dispatchAction through
 * Host, starts the service intent this produced with runStarted, and advances the main looper with
 * Host.idle. It then reads the navTick, navComplete and navError events and the location left on
 * the test provider. MockLocations shadows LocationManager, keeping each set location as the last
 * known one and throwing SecurityException while refused is set. refused and
 * NavigationService.isNavigating are static and outlive a test, so tearDown resets them.
 */
package expo.modules.fakegpsengine

import android.app.Application
import android.app.Service
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

/** The system's mock-location provider, which Robolectric leaves out; [refused] makes it refuse. */
@Implements(LocationManager::class)
class MockLocations : ShadowLocationManager() {
    /**
     * Every provider call except removal goes through check, so setting refused makes the code
     * under test fail at its first mock-location call.
     */
    @Implementation protected fun addTestProvider(
        p: String, a: Boolean, b: Boolean, c: Boolean, d: Boolean, e: Boolean, f: Boolean, g: Boolean, h: Int, i: Int,
    ) = check()
    @Implementation protected fun setTestProviderEnabled(p: String, on: Boolean) = check()
    /**
     * Storing the location as the last known one is what lets mocked() read back whatever the
     * engine set.
     */
    @Implementation protected fun setTestProviderLocation(p: String, l: Location) { check(); setLastKnownLocation(p, l) }
    /**
     * Removal clears the last known location, which is why mocked() returns null once the engine
     * stops.
     */
    @Implementation protected fun removeTestProvider(p: String) = setLastKnownLocation(p, null)
    private fun check() { if (refused) throw SecurityException("not the mock location app") }
    /**
     * Static so the shadow instance Robolectric creates sees what a test sets; tearDown puts it
     * back to false.
     */
    companion object { var refused = false }
}

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Runs the oldest service intent the code under test started, on a new instance of [cls]. */
fun <T : Service> runStarted(cls: Class<T>) =
    Robolectric.buildService(cls, shadowOf(app).nextStartedService).create().startCommand(0, 1)

/**
 * The engine's current position as the test provider last received it, or null when none was set
 * or it was removed.
 */
fun mocked(provider: String = "gps"): Location? =
    app.getSystemService(LocationManager::class.java)!!.getLastKnownLocation(provider)

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MockLocations::class])
class EngineTest {
    private val host = Host()

    @After fun tearDown() { MockLocations.refused = false; NavigationService.isNavigating = false; host.destroy() }

    private fun point(lat: Double) = mapOf("lat" to lat, "lng" to 106.0)

    @Test fun navigateTicksAlongTheRouteThenCompletesAndHoldsTheEnd() {
        // 0.0002° of latitude is 22.1 m: at 36 km/h (10 m/s) ticks at 0, 10, 20 and 22.1 m.
        host.call("dispatchAction", "navigate", mapOf("navigate" to mapOf("points" to listOf(point(10.0), point(10.0002)), "speedKmh" to 36.0)))
        runStarted(NavigationService::class.java)
        assertTrue(NavigationService.isNavigating)
        host.idle(3000)
        val ticks = host.eventsNamed("navTick")
        // Progress is rounded to the nearest 0.05: 10 / 22.1 = 0.452 gives 0.45 and 20 / 22.1 =
        // 0.905 gives 0.9.
        assertEquals(listOf(0.0, 0.45, 0.9, 1.0), ticks.map { Math.round((it["progress"] as Double) * 20) / 20.0 })
        assertEquals(2.21, ticks[0]["etaSeconds"] as Double, 0.01)
        assertTrue(ticks.all { it["speedKmh"] == 36.0 })
        // The second tick is 0.45 of the way: 10 + 0.0002 × 10 / 22.1 ≈ 10.0000905.
        assertEquals(10.00009, ticks[1]["lat"] as Double, 1e-6)
        assertEquals(1, host.eventsNamed("navComplete").size)
        assertFalse(NavigationService.isNavigating)
        // Two more seconds add no ticks, and the end point stays set on the network provider as
        // well.
        host.idle(2000)
        assertEquals(4, host.eventsNamed("navTick").size)
        assertEquals(10.0002, mocked("network")!!.latitude, 1e-9)
    }

    @Test fun replayFollowsTheRecordedTiming() {
        RecordingStore.storeRecording(app, "r1", "walk", 0, 4000, 22.0, listOf(
            RecordingStore.Sample(10.0, 106.0, 1000, 2f, 0f, 5f),
            RecordingStore.Sample(10.0001, 106.0, 3000, 4f, 0f, 5f),
            RecordingStore.Sample(10.0002, 106.0, 5000, 4f, 0f, 5f)))
        host.call("dispatchAction", "replay", mapOf("replay" to mapOf("recordingId" to "r1")))
        runStarted(NavigationService::class.java)
        host.idle(1000)
        // One second in, halfway to the second sample, at the first sample's speed.
        assertEquals(10.00005, mocked()!!.latitude, 1e-9)
        // At one second the replay clock stands at 2000 ms: 3 s remain to the last sample at 5000
        // ms, and 1 s of the 4 s span gives progress 0.25.
        val tick = host.eventsNamed("navTick")[1]
        assertEquals(mapOf("lat" to 10.00005, "speedKmh" to 2 * 3.6, "etaSeconds" to 3.0, "progress" to 0.25),
            tick.mapValues { Math.round((it.value as Double) * 1e6) / 1e6 } - "lng")
        host.idle(3000)
        // Three more seconds bring the total to five ticks, one each second from 0 to 4 s, and a
        // single completion.
        assertEquals(5, host.eventsNamed("navTick").size)
        assertEquals(1, host.eventsNamed("navComplete").size)
    }

    @Test fun badInputAndARefusedMockLocationEmitNavErrorAndStop() {
        val cases = listOf(
            "navigate" to mapOf("points" to listOf(point(10.0)), "speedKmh" to 30.0),
            "replay" to mapOf("recordingId" to "missing"),
            "static" to mapOf("lat" to 10.0, "lng" to 106.0))
        for ((i, case) in cases.withIndex()) {
            MockLocations.refused = i == 2
            host.call("dispatchAction", case.first, mapOf(case.first to case.second))
            val engine = runStarted(NavigationService::class.java).get()
            // Each failure makes the service stop itself and clear isNavigating.
            assertTrue(shadowOf(engine).isStoppedBySelf)
            assertFalse(NavigationService.isNavigating)
        }
        assertEquals(3, host.eventsNamed("navError").size)
        assertTrue((host.eventsNamed("navError")[2]["message"] as String).contains("not the mock location app"))
        assertNull(mocked())
    }

    @Test fun hudShowsWhileRunningAndDrivesTheEngine() {
        ShadowSettings.setCanDrawOverlays(true)
        val hudPrefs = app.getSharedPreferences("fakegps_hud", Context.MODE_PRIVATE)
        // These are saved HUD settings the overlay should read when it appears, and commit writes
        // them before the service starts.
        hudPrefs.edit().putFloat("scale", 1.2f).putBoolean("collapsed", true).commit()
        host.call("dispatchAction", "static", mapOf("static" to mapOf("lat" to 10.0, "lng" to 106.0, "accuracyMeters" to 5.0)))
        val engine = runStarted(NavigationService::class.java)
        assertEquals(5f, mocked()!!.accuracy)
        val wm = app.getSystemService(WindowManager::class.java)
        // Exactly one window view exists, the SpeedHudView, and its listener is the running
        // service.
        val hud = Shadow.extract<ShadowWindowManagerImpl>(wm).views.single() as SpeedHudView
        assertSame(engine.get(), hud.listener)
        assertEquals(1.2f, hud.hudScale)
        assertTrue(hud.collapsed)

        // 72 km/h north: 20 m a second; the user's joystick mode is marked for the scheduler.
        hud.listener!!.onSpeedChanged(72)
        hud.listener!!.onJoystick(0f, -1f)
        host.idle(1000)
        // 20 m north at 111 320 m per degree is about 0.00017966° of latitude; longitude stays
        // put.
        assertEquals(10.0 + 20 / 111_320.0, mocked()!!.latitude, 1e-9)
        assertEquals(106.0, mocked()!!.longitude, 1e-9)
        val ui = app.getSharedPreferences("${app.packageName}_ui_prefs", Context.MODE_PRIVATE)
        // The joystick choice is stored in the ui prefs with source USER and a timestamp from the
        // last five seconds.
        assertEquals(listOf("JOYSTICK", "USER"), listOf(ui.getString("fakegps_mode", null), ui.getString("fakegps_mode_src", null)))
        assertTrue(System.currentTimeMillis() - ui.getLong("fakegps_mode_ts", 0) < 5000)
        assertEquals(72, SpeedHudView::class.java.getDeclaredField("liveSpeed").apply { isAccessible = true }.get(hud))

        hud.listener!!.onScaleChanged(0.8f)
        hud.listener!!.onOpacityChanged(0.5f)
        hud.listener!!.onCollapsedChanged(false)
        // Scale, opacity and collapsed changes from the HUD are written back to the same
        // fakegps_hud preferences.
        assertEquals(listOf(0.8f, 0.5f, false), listOf(hudPrefs.getFloat("scale", 0f), hudPrefs.getFloat("opacity", 0f), hudPrefs.getBoolean("collapsed", true)))
        hud.listener!!.onMove(5, 7)
        val params = hud.layoutParams as WindowManager.LayoutParams
        // Moving the HUD updates its window position and keeps it an application overlay.
        assertEquals(listOf(5, 7, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY), listOf(params.x, params.y, params.type))

        hud.listener!!.onStop()
        assertTrue(shadowOf(engine.get()).isStoppedBySelf)
        engine.destroy()
        // Destroying the service removes the HUD window and the mock location.
        assertTrue(Shadow.extract<ShadowWindowManagerImpl>(wm).views.isEmpty())
        assertNull(mocked())
    }
}
