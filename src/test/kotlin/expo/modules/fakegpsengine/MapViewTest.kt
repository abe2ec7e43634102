/*
 * Checks the map view functions the module exposes. Each test creates one NativeMapView through
 * Host, calls functions by name with JS-like arguments, and reads the resulting state from
 * view.map. The tests cover camera and follow mode, puck animation over looper time, visibility
 * flags, stops parsed from JSON, route colours, route progress and a token. They also check which
 * view receives calls after another is destroyed, and the null results once none is live.
 */
package expo.modules.fakegpsengine

import app.drawable.DrawableToBitmap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapViewTest {
    private val host = Host()
    private val view = host.createMapView()
    /**
     * Throws once the view is destroyed, when map becomes null.
     */
    private val map get() = view.map!!

    @After fun tearDown() {
        host.destroyMapView(view)
        host.destroy()
    }

    @Test fun cameraMovesAndRecentresOnThePuckAfterFollowingStopped() {
        assertEquals(Unit, host.call("setCenter", 48.5, 2.25, 300.0))
        assertEquals(listOf(48.5, 2.25, false), listOf(map.cameraLat, map.cameraLng, map.following))
        // recenter moves the camera to the puck, still at 0,0, and stopFollowing then lets
        // animatePuckTo move the puck while the camera stays at 0.
        host.call("recenter")
        host.call("stopFollowing")
        host.call("animatePuckTo", 1.0, 1.0, 0.0)
        assertEquals(listOf(1.0, 0.0, false), listOf(map.puckLat, map.cameraLat, map.following))
        host.call("recenter")
        assertEquals(listOf(1.0, 1.0, true), listOf(map.cameraLat, map.cameraLng, map.following))
    }

    @Test fun puckAnimatesOverItsDurationToTheTarget() {
        host.call("animatePuckTo", 10.0, 20.0, 1000.0)
        assertEquals(0.0, map.puckLat, 0.0)
        host.idle(1100)
        assertEquals(listOf(10.0, 20.0, 10.0, 20.0), listOf(map.puckLat, map.puckLng, map.cameraLat, map.cameraLng))
    }

    @Test fun pucksAreShownAndHidden() {
        host.call("setPuckVisible", false)
        host.call("setRealPuckVisible", true)
        host.call("setRealPuckPulsing", true)
        assertEquals(listOf(false, true, true), listOf(map.puckVisible, map.realPuckVisible, map.realPuckPulsing))
        // Art without a size of its own, such as a colour, gives no bitmap.
        assertNull(DrawableToBitmap.loadBitmap(view.context, android.R.color.black))
    }

    @Test fun stopsComeFromJsonAndMalformedJsonKeepsThem() {
        host.call("setStops", """[{"lat":1.5,"lng":2.5},{"lat":3,"lng":4}]""")
        host.call("setStops", "not json")
        host.call("setStops", """[{"lat":1}]""")
        // The non-JSON string and the entry without lng both leave the first list in place; the
        // integer 3 reads as 3.0.
        assertEquals(listOf(1.5 to 2.5, 3.0 to 4.0), map.stops)
    }

    @Test fun routeColoursTakeEachGivenKeyAndDefaultTheOthers() {
        host.call("setRouteColors", mapOf("casing" to "#000001"))
        assertEquals(Triple("#000001", "#3B82F6", "#5F6368"), map.routeColors)
        host.call("setRouteColors", mapOf("main" to "#000002", "dashed" to "#000003"))
        // casing is back to its default here, not the #000001 set before, so a call resets the
        // keys it leaves out to their defaults.
        assertEquals(Triple("#1A4FB8", "#000002", "#000003"), map.routeColors)
    }

    @Test fun routeProgressRemainingAndNavigatingWhichFollowsThePuck() {
        host.call("setRouteProgress", 0.4, 2.0)
        host.call("setRemaining", 1234.7)
        host.call("stopFollowing")
        host.call("animatePuckTo", 1.0, 1.0, 0.0)
        host.call("setNavigating", true)
        // routeSegment comes out as the Int 2, remaining 1234.7 is cut to 1234, and setNavigating
        // turns following back on, moving the camera to the puck.
        assertEquals(listOf(0.4, 2, 1234, true, true, 1.0), listOf(map.routeProgress, map.routeSegment,
            map.remainingMeters, map.navigating, map.following, map.cameraLat))
        assertEquals(45.0, map.bearing, 1e-9)
    }

    @Test fun tokenReachesTheMap() {
        host.call("setToken", "pk.test")
        assertEquals("pk.test", map.token)
    }

    @Test fun destroyingAnEarlierViewLeavesTheLaterOneCurrent() {
        val later = host.createMapView()
        host.destroyMapView(view)
        // Calls go to the later view once the earlier one is destroyed.
        host.call("setToken", "pk.later")
        assertEquals("pk.later", later.map!!.token)
        host.destroyMapView(later)
    }

    @Test fun everyMapFunctionIsNullOnceTheViewIsDestroyed() {
        host.destroyMapView(view)
        assertNull(view.map)
        val calls = mapOf(
            "animatePuckTo" to listOf(1.0, 1.0, 0.0), "setCenter" to listOf(1.0, 1.0, 0.0), "recenter" to listOf(),
            "stopFollowing" to listOf(), "setPuckVisible" to listOf(true), "setRealPuckVisible" to listOf(true),
            "setRealPuckPulsing" to listOf(true), "setStops" to listOf("[]"), "setRouteColors" to listOf(mapOf<String, Any?>()),
            "setRouteProgress" to listOf(0.5, 1.0), "setRemaining" to listOf(1.0), "setNavigating" to listOf(true),
            "setToken" to listOf("pk"),
        )
        // Each call returns null here, where setCenter on a live view returned Unit.
        for ((name, args) in calls) assertNull(name, host.call(name, *args.toTypedArray()))
    }
}
