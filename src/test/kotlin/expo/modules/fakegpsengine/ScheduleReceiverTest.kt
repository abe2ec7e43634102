/*
 * Tests ScheduleAlarmReceiver and ScheduleBootReceiver by saving schedules through the module and
 * delivering intents as the system would. Results are read back from four places: the outcome
 * written to fakegps_last_fire, the schedule's stored JSON file, the earliest alarm in the shadow
 * AlarmManager, and the services started or stopped. The receivers may finish asynchronously
 * through a PendingResult, so receive builds one and waits on it. NavigationService.isNavigating
 * and the recorder's recording flag are static and shared by all tests, so tearDown resets both.
 * MockLocations is installed as a shadow for every test.
 */
package expo.modules.fakegpsengine

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.diagnostics.ScheduleStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MockLocations::class])
class ScheduleReceiverTest {
    private val host = Host()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val ui = app.getSharedPreferences("${app.packageName}_ui_prefs", Context.MODE_PRIVATE)

    @After fun tearDown() {
        // Both flags are static. Left set, they would make later tests see a session as busy.
        NavigationService.isNavigating = false
        recordingFlag.setBoolean(null, false)
        host.destroy()
    }

    private val recordingFlag = LocationRecorderService::class.java.getDeclaredField("recording").apply { isAccessible = true }

    /** Delivers [intent] as the system would, and waits until the receiver's worker finishes it. */
    private fun receive(receiver: BroadcastReceiver, intent: Intent) {
        // ShadowBroadcastPendingResult.create is not public, so it is reached by reflection. It
        // builds a PendingResult like the one the system hands a receiver.
        val create = ShadowBroadcastPendingResult::class.java.getDeclaredMethod(
            "create", Int::class.java, String::class.java, Bundle::class.java, Boolean::class.java).apply { isAccessible = true }
        val pending = create.invoke(null, 0, null, null, false) as BroadcastReceiver.PendingResult
        receiver.setPendingResult(pending)
        receiver.onReceive(app, intent)
        // A receiver that called goAsync has taken the PendingResult, so pendingResult is null.
        // The test then waits up to 10 s on the shadow's future until finish() runs. Otherwise the
        // receiver finished synchronously and there is nothing to wait for.
        if (receiver.pendingResult == null) Shadow.extract<ShadowBroadcastPendingResult>(pending).future.get(10, TimeUnit.SECONDS)
    }

    private fun fire(id: String) = receive(ScheduleAlarmReceiver(), Intent().putExtra("schedule_id", id))

    /**
     * Builds the schedule JSON with id and name both set to id. A null kind leaves out the
     * recurrence. more is spliced in before the closing brace, so it must begin with a comma. For
     * example, save("x","stop") yields
     * {"id":"x","name":"x","action":"stop","recurrence":{"kind":"daily","hour":3,"minute":0}}.
     */
    private fun save(id: String, action: String, more: String = "", kind: String? = "daily") = host.call("saveSchedule",
        """{"id":"$id","name":"$id","action":"$action"${kind?.let { ""","recurrence":{"kind":"$it","hour":3,"minute":0}""" } ?: ""}$more}""")

    private fun stored(id: String) = JSONObject(app.filesDir.resolve("schedules/$id.json").readText())

    /**
     * Reduces the last fire record to result/reason. A run without a reason reads "ran/", and a
     * stale skip reads "skipped/stale".
     */
    private fun outcome() = JSONObject(ui.getString("fakegps_last_fire", null)!!).let { it.getString("result") + "/" + it.optString("reason") }

    /**
     * Returns the schedule id carried by the intent of the earliest pending alarm, or null when no
     * alarm is armed.
     */
    private fun armedFor() = alarms.peekNextScheduledAlarm()?.let { shadowOf(it.operation).savedIntent.getStringExtra("schedule_id") }

    @Test fun staticRunsOnTheEngineAndStopStopsIt() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        save("home", "static", ""","static":{"lat":10.5,"lng":106.5,"accuracyMeters":8}""")
        // next is the fire time computed at save. After the stored time is pushed back and the
        // schedule fires, the recurrence must compute the same next time again.
        val next = stored("home").getLong("nextFireMs")
        ScheduleStore.updateFireTimes(app, "home", 1000, 0) // due since long ago
        fire("home")

        assertEquals("ran/", outcome())
        assertEquals("ran", host.eventsNamed("onScheduleFire").single()["result"])
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        // Recurring: advanced to its next time, the fire recorded, still enabled and armed.
        val rec = stored("home")
        assertEquals(next, rec.getLong("nextFireMs"))
        assertTrue(rec.getLong("lastFiredMs") > 0 && rec.getBoolean("enabled"))
        assertEquals("home", armedFor())
        assertEquals(rec.getLong("nextFireMs"), alarms.peekNextScheduledAlarm()!!.triggerAtTime)

        // Runs the NavigationService start that the fire requested. The mocked location then
        // carries the schedule's static latitude and accuracy.
        runStarted(NavigationService::class.java)
        assertEquals(10.5, mocked()!!.latitude, 0.0)
        assertEquals(8f, mocked()!!.accuracy)

        save("off", "stop")
        fire("off")
        // A stop action stops NavigationService and sets the UI mode to IDLE.
        assertEquals(NavigationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals("IDLE", ui.getString("fakegps_mode", null))
    }

    /**
     * A once schedule fires, is then disabled with nextFireMs 0, and leaves no alarm armed.
     */
    @Test fun oneShotIsDisabledAndItsAlarmCancelled() {
        save("once", "static", ""","static":{"lat":1,"lng":2}""", kind = "once")
        assertEquals("once", armedFor())
        fire("once")
        assertEquals("ran/", outcome())
        assertFalse(stored("once").getBoolean("enabled"))
        assertEquals(0L, stored("once").getLong("nextFireMs"))
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test fun busySessionsAreSkippedPreemptedOrDeferredByPolicy() {
        // No recurrence, and a fire time 10 minutes in the past: firing this late gives the
        // outcome skipped/stale instead of a run.
        save("late", "navigate", ""","nextFireMs":${System.currentTimeMillis() - 600_000}""", kind = null)
        fire("late")
        assertEquals("skipped/stale", outcome())

        // While navigating, a schedule with the default policy is skipped as busy_nav. With
        // preempt, it stops NavigationService and starts the static action instead.
        NavigationService.isNavigating = true
        save("nav", "navigate")
        fire("nav")
        assertEquals("skipped/busy_nav", outcome())
        save("take", "static", ""","conflictPolicy":"preempt","static":{"lat":1,"lng":2}""")
        fire("take")
        assertEquals("ran/", outcome())
        assertEquals(NavigationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals("static", shadowOf(app).nextStartedService.action)

        NavigationService.isNavigating = false
        // In JOYSTICK mode a static schedule is skipped. With preempt it is deferred: it is parked
        // in fakegps_pending_schedule and no service starts.
        host.call("setUserMode", "JOYSTICK")
        save("pin", "static", ""","static":{"lat":1,"lng":2}""")
        fire("pin")
        assertEquals("skipped/busy_joystick", outcome())
        save("wait", "static", ""","conflictPolicy":"preempt","static":{"lat":1,"lng":2}""")
        fire("wait")
        assertEquals("deferred/", outcome())
        assertNull(shadowOf(app).nextStartedService)
        val pending = (host.call("readUiPrefs") as Map<*, *>)["fakegps_pending_schedule"] as String
        assertEquals("wait", JSONObject(pending).getString("id"))
        // A preempting navigate runs at once and is not parked as well, so it cannot run a second time.
        host.call("setUserMode", "JOYSTICK")
        save("go", "navigate", ""","conflictPolicy":"preempt"""")
        fire("go")
        assertEquals("ran/", outcome())
        assertEquals(pending, (host.call("readUiPrefs") as Map<*, *>)["fakegps_pending_schedule"])
        // The six fires in order are stale, busy_nav, static preempt, busy_joystick, deferred, and
        // the preempting navigate.
        assertEquals(listOf("skipped", "skipped", "ran", "skipped", "deferred", "ran"), host.eventsNamed("onScheduleFire").map { it["result"] })
    }

    @Test fun recordingRetriesAOneShotFiveTimesThenFinalizesIt() {
        // While a recording runs, each fire of the one-shot is skipped, raises recordingRetries by
        // one, and moves nextFireMs about 120 s ahead, checked to within 5 s.
        recordingFlag.setBoolean(null, true)
        save("trip", "navigate", kind = "once")
        for (retry in 1..5) {
            fire("trip")
            assertEquals("skipped/recording", outcome())
            assertEquals(retry, stored("trip").getInt("recordingRetries"))
            assertEquals(System.currentTimeMillis() + 120_000.0, stored("trip").getLong("nextFireMs").toDouble(), 5_000.0)
        }
        // The sixth fire clears the retry counter and disables the schedule without starting any
        // service.
        fire("trip")
        assertFalse(stored("trip").has("recordingRetries"))
        assertFalse(stored("trip").getBoolean("enabled"))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun bootReArmsOnlyForItsActionsAndRestartsTheWatchdogWhenOn() {
        host.call("setHighReliability", true)
        assertEquals(true, host.call("isHighReliability"))
        // With high reliability on, the watchdog service runs in the foreground with notification
        // id 64034.
        val watchdog = runStarted(SchedulerWatchdogService::class.java).get()
        assertEquals(64034, shadowOf(watchdog).lastForegroundNotificationId)

        save("home", "static")
        // The alarm armed by save is cancelled, so only a re-arm by the boot receiver can restore
        // it. SCREEN_ON is not handled, so no alarm comes back.
        app.getSystemService(AlarmManager::class.java)!!.cancel(alarms.peekNextScheduledAlarm()!!.operation!!)
        receive(ScheduleBootReceiver(), Intent("android.intent.action.SCREEN_ON"))
        assertNull(alarms.peekNextScheduledAlarm())
        // BOOT_COMPLETED re-arms "home" and, because high reliability is on, also starts the
        // watchdog.
        receive(ScheduleBootReceiver(), Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals("home", armedFor())
        assertEquals(SchedulerWatchdogService.ACTION_START, shadowOf(app).nextStartedService.action)

        host.call("setHighReliability", false)
        assertEquals(false, host.call("isHighReliability"))
        // Once the setting is off, the watchdog stops itself when run, and TIMEZONE_CHANGED starts
        // no service.
        assertTrue(shadowOf(runStarted(SchedulerWatchdogService::class.java).get()).isStoppedBySelf)
        receive(ScheduleBootReceiver(), Intent(Intent.ACTION_TIMEZONE_CHANGED))
        assertNull(shadowOf(app).nextStartedService)
    }
}
