/*
 * Replays a JSON list of steps against the module. Each step is a host call, a map-view lifecycle
 * action, a Compose view shown, a click, or a simulated Android event. Every step is followed by a
 * wait in 100 ms slices that runs the looper, real threads and started services. After each step
 * only what changed is printed: events past a running count, the gps location, and each map's
 * describe() state compared with the last one printed.
 */
package expo.modules.fakegpsengine

import android.app.Application
import android.content.Intent
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import expo.modules.fakegpsengine.nativemap.NativeMapView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The README's example host: runs the steps of a JSON calls file (-Dcalls=..., by default
 * example/calls.json) against the module, as the Expo host and Android would, and prints each
 * result, every event the module sends, and the map's state after each map step.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MockLocations::class])
class ExampleHost {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    private val host = Host()
    /**
     * Map views by the id the steps give them; iteration keeps creation order, so they are printed
     * in that order.
     */
    private val mapViews = LinkedHashMap<String, NativeMapView>()
    /**
     * Compose state, so assigning a new name and props recomposes the content set in run.
     */
    private var composeView by mutableStateOf<Pair<String, Map<String, Any?>>?>(null)
    private var printedEvents = 0
    private val printedMaps = HashMap<String, Map<String, Any?>>()
    private var printedLocation: String? = null

    @Test fun run() {
        // key on name and props makes each showView start a fresh composition rather than reuse
        // the previous view's remembered state.
        rule.setContent { composeView?.let { (name, props) -> key(name, props) { host.ComposeView(name, props) } } }
        val steps = JSONArray(File(System.getProperty("calls") ?: "example/calls.json").readText())
        for (i in 0 until steps.length()) step(steps.getJSONObject(i))
        host.destroy()
        println("done")
    }

    private fun step(s: JSONObject) {
        println("> $s")
        when {
            s.has("call") -> {
                val args = (s.optJSONArray("args") ?: JSONArray()).let { a -> List(a.length()) { js(a.opt(it)) } }
                val result = host.call(s.getString("call"), *args.toTypedArray())
                // Unit, from a function that returns nothing, prints as undefined, as JS would
                // show it.
                println("  = " + if (result == Unit) "undefined" else result)
            }
            s.has("createMapView") -> mapViews[s.getString("createMapView")] = host.createMapView()
            // getValue here and remove()!! below make a step naming an unknown view fail the run.
            s.has("updateMapView") -> host.updateMapView(mapViews.getValue(s.getString("updateMapView")))
            s.has("destroyMapView") -> host.destroyMapView(mapViews.remove(s.getString("destroyMapView"))!!)
            s.has("showView") -> {
                @Suppress("UNCHECKED_CAST")
                composeView = s.getString("showView") to (js(s.optJSONObject("props") ?: JSONObject()) as Map<String, Any?>)
                rule.waitForIdle()
            }
            s.has("click") -> {
                val label = s.getString("click")
                rule.onNode(hasText(label) or hasContentDescription(label)).performClick()
                rule.waitForIdle()
            }
            // What Android and its user do: a granted permission, a due alarm, a system broadcast, time passing.
            s.has("grant") -> shadowOf(host.context as Application).grantPermissions(s.getString("grant"))
            s.has("alarm") -> host.context.sendBroadcast(
                Intent(host.context, ScheduleAlarmReceiver::class.java).putExtra("schedule_id", s.getString("alarm")))
            s.has("broadcast") -> host.context.sendBroadcast(Intent(s.getString("broadcast")))
            // A wait step does nothing itself; its value only sets the loop length below.
            s.has("wait") -> {}
        }
        // Let the step's work finish: main looper tasks, worker threads and started services.
        val waitMs = s.optLong("wait", 300)
        var elapsed = 0L
        while (elapsed < waitMs) {
            host.idle(100)
            Thread.sleep(100)
            host.runServices()
            elapsed += 100
        }
        printEvents()
        val gps = host.context.getSystemService(LocationManager::class.java)!!.getLastKnownLocation("gps")
            ?.let { "${it.latitude}, ${it.longitude}" }
        if (gps != printedLocation) println("  gps test provider: $gps")
        printedLocation = gps
        for ((id, view) in mapViews) {
            val state = view.map?.describe() ?: continue
            // put returns the previous state, so a map is printed only when its state differs from
            // what was printed last.
            if (printedMaps.put(id, state) != state) println("  map $id: $state")
        }
    }

    private fun printEvents() {
        // Events can be added from other threads under the same lock, so the list is copied under
        // it before printing.
        val events = synchronized(host.events) { host.events.toList() }
        for ((name, body) in events.drop(printedEvents)) println("  event $name $body")
        printedEvents = events.size
    }

    /** A JSON value as JS hands it over: objects as maps, arrays as lists, every number a Double. */
    private fun js(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { js(v.get(it)) }
        is JSONArray -> List(v.length()) { js(v.get(it)) }
        is Number -> v.toDouble()
        // JSONObject.NULL becomes Kotlin null, as JS null reaches the module.
        JSONObject.NULL -> null
        else -> v
    }
}
