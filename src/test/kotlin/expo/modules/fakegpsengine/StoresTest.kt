/*
 * Covers the stores and bridges the module relies on: schedule persistence with alarm arming,
 * AlarmScheduler.nextFireTime, the crash handler and CrashRecorder, the nav event bus feeding JS
 * events and getNavState, RecordingStore files, the native bridge without its library, and the
 * map's logo plugin. A recording default uncaught-exception handler is installed before the Host
 * is created, and the original is restored in tearDown. Schedules are observed through
 * listSchedules, ScheduleStore and the earliest alarm in the shadow AlarmManager.
 */
package expo.modules.fakegpsengine

import Y5.h_2
import android.app.AlarmManager
import app.diagnostics.AlarmScheduler
import app.diagnostics.CrashRecorder
import app.diagnostics.NavEventBridge
import app.diagnostics.NavEventBus
import app.diagnostics.ScheduleStore
import app.map.plugin.e_2
import app.map.plugin.logoPlugin
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    // The module chains its crash handler to the one set before it: a recording one, restored after.
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val handedOn = mutableListOf<Throwable>()
    /**
     * Property initializers and init blocks run in declaration order. This handler is therefore in
     * place before the Host below creates the module.
     */
    init { Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e } }
    private val host = Host()
    private val ctx get() = host.context

    @After fun tearDown() {
        host.destroy()
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
    }

    @Suppress("UNCHECKED_CAST")
    private fun ids() = (host.call("listSchedules") as List<String>).map { JSONObject(it).getString("id") }
    /**
     * Returns the trigger time and schedule id of the earliest armed alarm as a pair, or null when
     * none is armed.
     */
    private fun armed() = shadowOf(ctx.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
        ?.let { it.triggerAtMs to shadowOf(it.operation).savedIntent.getStringExtra("schedule_id") }

    @Test fun schedulesAreSavedListedEnabledAndRemovedAndReArmTheAlarm() {
        // saveSchedule returns nextFireMs as a Double. The alarm goes to the earliest enabled
        // schedule, which is b at 2000.
        assertEquals(3000.0, host.call("saveSchedule", """{"id":"a","name":"A","action":"stop","nextFireMs":3000}"""))
        host.call("saveSchedule", """{"id":"b","action":"static","nextFireMs":2000}""")
        assertEquals(listOf("a", "b"), ids())
        assertEquals("b", ScheduleStore.nextDue(ctx, 0)!!.id)
        assertEquals(2000L to "b", armed())

        // Disabling b re-arms the alarm for a at 3000.
        host.call("setScheduleEnabled", "b", false)
        assertEquals(false, JSONObject(ScheduleStore.getJson(ctx, "b")!!).getBoolean("enabled"))
        assertEquals(3000L to "a", armed())

        // Re-saving moves a schedule to the end; a recurrence sets its next fire time.
        val next = host.call("saveSchedule", """{"id":"a","recurrence":{"kind":"daily","hour":3,"minute":0}}""") as Double
        assertEquals(listOf("b", "a"), ids())
        // The daily recurrence at 3:00 must give a time that reads 03:00 in local time.
        val at = Calendar.getInstance().apply { timeInMillis = next.toLong() }
        assertEquals(listOf(3, 0), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))

        host.call("removeSchedule", "a")
        assertEquals(listOf("b"), ids())
        // With a removed and b disabled, nextDue finds nothing and no alarm stays armed.
        assertNull(ScheduleStore.nextDue(ctx, 0))
        assertNull(armed())
    }

    private fun at(day: Int, hour: Int, minute: Int) =
        Calendar.getInstance().run { clear(); set(2025, Calendar.JANUARY, day, hour, minute); timeInMillis }
    private fun next(json: String, from: Long) = AlarmScheduler.nextFireTime(JSONObject(json), from)

    @Test fun nextFireTimeIsStrictlyAfterFromOnMondayBasedDays() {
        val wed = at(15, 10, 0) // Wednesday 15 January 2025
        // A once schedule at 10:01 fires later the same day. One at exactly 10:00 equals from, so
        // it moves to the next day.
        assertEquals(at(15, 10, 1), next("""{"kind":"once","hour":10,"minute":1}""", wed))
        assertEquals(at(16, 10, 0), next("""{"kind":"once","hour":10,"minute":0}""", wed))
        assertEquals(at(16, 9, 30), next("""{"kind":"daily","hour":9,"minute":30}""", wed))
        assertEquals(at(32, 0, 10), next("""{"kind":"daily","hour":0,"minute":10}""", at(31, 23, 50)))
        // Days run from 1 for Monday to 7 for Sunday. From Wednesday 10:00, [1] gives Monday the
        // 20th and [7] gives Sunday the 19th. For [3,5] at 9:00, Wednesday's slot has passed, so
        // Friday the 17th. For [3] at 10:00, the slot equals from, so it moves a week to the 22nd.
        assertEquals(at(20, 8, 0), next("""{"kind":"weekly","hour":8,"minute":0,"days":[1]}""", wed))
        assertEquals(at(19, 8, 0), next("""{"kind":"weekly","hour":8,"minute":0,"days":[7]}""", wed))
        assertEquals(at(17, 9, 0), next("""{"kind":"weekly","hour":9,"minute":0,"days":[3,5]}""", wed))
        assertEquals(at(22, 10, 0), next("""{"kind":"weekly","hour":10,"minute":0,"days":[3]}""", wed))
    }

    @Test fun nextFireTimeIsZeroForNoDaysOrAnUnknownKind() {
        // A weekly recurrence with no days, or an unknown kind, gives 0.
        assertEquals(0L, next("""{"kind":"weekly","hour":8,"minute":0}""", 0))
        assertEquals(0L, next("""{"kind":"hourly","hour":8,"minute":0}""", 0))
    }

    private fun pendingCrashes() = JSONArray((host.call("readUiPrefs") as Map<*, *>)["fakegps_pending_crash"] as String)

    @Test fun uncaughtCrashIsRecordedThenHandedOn() {
        val crash = IllegalStateException("boom")
        // Calls the installed handler directly. It must record the crash under
        // fakegps_pending_crash and then pass the same Throwable to the earlier handler.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        val saved = pendingCrashes().getJSONObject(0)
        assertEquals(listOf("uncaught", Thread.currentThread().name, "java.lang.IllegalStateException", "boom"),
            listOf("origin", "thread", "name", "message").map { saved.getString(it) })
        assertEquals(listOf<Throwable>(crash), handedOn)
    }

    @Test fun crashRecorderMovesARepeatToTheEndAndKeepsTheNewest20() {
        // Records E0 to E21; the cap of 20 keeps E2 to E21. Recording E5 again moves it to the end
        // with its new message, so index 19 is E5 with the message "again".
        for (i in 0 until 22) CrashRecorder.record(ctx, "test", "main", "E$i", "m", "stack$i")
        CrashRecorder.record(ctx, "test", "main", "E5", "again", "stack5")
        val crashes = pendingCrashes()
        assertEquals((2..21).filter { it != 5 }.map { "E$it" } + "E5",
            (0 until crashes.length()).map { crashes.getJSONObject(it).getString("name") })
        assertEquals("again", crashes.getJSONObject(19).getString("message"))
    }

    @Test fun navEventsReachJsAndTheNavState() {
        // The listener is the bridge the module put on the bus.
        val send = NavEventBus.listener!!
        val tick = mapOf("lat" to 1.0, "lng" to 2.0, "speedKmh" to 42.0, "etaSeconds" to 90, "progress" to 0.25)
        send("navTick", tick)
        assertEquals(listOf(tick), host.eventsNamed("navTick"))
        val idle = mapOf("active" to false, "paused" to false, "speedKmh" to 0.0, "etaSeconds" to null,
            "progress" to 0.0, "waiting" to null)
        // The Int 90 sent as etaSeconds is read back as 90.0, and a tick marks the state active.
        assertEquals(idle + mapOf("active" to true, "speedKmh" to 42.0, "etaSeconds" to 90.0, "progress" to 0.25),
            host.call("getNavState"))
        // A tick without speed keeps it and drops the eta; a red light waits with whole seconds.
        send("navTick", mapOf("progress" to 0.5))
        // The remaining 12.7 becomes 12, truncated rather than rounded.
        send("navTrafficLight", mapOf("state" to "waiting", "remaining" to 12.7))
        assertEquals(idle + mapOf("active" to true, "speedKmh" to 42.0, "progress" to 0.5, "waiting" to 12),
            host.call("getNavState"))
        send("navTrafficLight", mapOf("state" to "green"))
        assertNull((host.call("getNavState") as Map<*, *>)["waiting"])
        // navComplete resets every field to the idle values.
        send("navComplete", emptyMap())
        assertEquals(idle, host.call("getNavState"))
        // With no earlier listener on the bus, a second register is ignored and unregister takes the bridge off.
        NavEventBridge.unregister()
        NavEventBus.setListener(null)
        NavEventBridge.register()
        NavEventBridge.register()
        // After two registers, one unregister leaves no listener, so the second register did not
        // stack.
        NavEventBridge.unregister()
        assertNull(NavEventBus.listener)
    }

    @Test fun recordingStoreRoundTripsRecordingSnapshotAndJournal() {
        val samples = listOf(RecordingStore.Sample(1.5, 2.5, 1000, 3.25f, 90f, 5f),
            RecordingStore.Sample(1.6, 2.6, 2000, 0.1f, 180f, 4f))
        // storeRecording reports the sample count, and loadSamples must return a list equal to
        // what was stored. An unknown id gives null.
        assertEquals(2, RecordingStore.storeRecording(ctx, "r1", "Trip", 1000, 1000, 12.5, samples)["count"])
        assertEquals(samples, RecordingStore.loadSamples(ctx, "r1"))
        assertNull(RecordingStore.loadSamples(ctx, "missing"))

        RecordingStore.writeActive(ctx, """{"n":1}""")
        // The second write replaces the first.
        RecordingStore.writeActive(ctx, """{"n":2}""")
        assertEquals("""{"n":2}""", RecordingStore.loadActiveJson(ctx))
        RecordingStore.deleteActive(ctx)
        assertNull(RecordingStore.loadActiveJson(ctx))

        RecordingStore.appendJsonLine(ctx, """{"t":1}""")
        RecordingStore.appendJsonLine(ctx, """{"t":2}""")
        // Journal lines come back in append order. After deleteJournal the result is an empty
        // list, not null.
        assertEquals(listOf("""{"t":1}""", """{"t":2}"""), RecordingStore.readJournalLines(ctx))
        RecordingStore.deleteJournal(ctx)
        assertEquals(emptyList<String>(), RecordingStore.readJournalLines(ctx))
    }

    @Test fun nativeBridgeRefusesWithoutItsLibrary() {
        // Without the native library every flag is false, and verifySignature returns false for
        // both signature strings.
        assertEquals(mapOf("verified" to false, "hookDetected" to false, "libLoaded" to false),
            host.call("nativeBridgeStatus"))
        assertEquals(false, host.call("verifySignature", "{}", "A"))
        assertEquals(false, host.call("verifySignature", "{}", "c2lnbmF0dXJl"))
    }

    @Test fun logoPluginIsTheOneTheMapRegisters() {
        val view = host.createMapView()
        try {
            // The map's logo plugin must be an e_2 instance. The view is destroyed even if the
            // check fails.
            assertTrue(view.map!!.logoPlugin is e_2)
        } finally {
            host.destroyMapView(view)
        }
        // Against an h_2 whose getPlugin returns null, logoPlugin throws NullPointerException
        // instead of returning null.
        val bare = object : h_2 { override fun <T> getPlugin(id: String): T? = null }
        assertThrows(NullPointerException::class.java) { bare.logoPlugin }
    }
}
