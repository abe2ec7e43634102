package expo.modules.fakegpsengine.nativemap

import android.animation.ValueAnimator
import android.content.Context
import android.widget.FrameLayout
import app.drawable.DrawableToBitmap
import expo.modules.fakegpsengine.R
import mapstub.StandInMap
import org.json.JSONArray
import kotlin.math.atan2

/**
 * The module's map view: hosts the map, moves the fake-location puck and the camera, and shows the
 * route. After [destroy] the map is released and further calls do nothing.
 */
class NativeMapView(context: Context) : FrameLayout(context) {
    var map: StandInMap? = StandInMap().apply {
        puckImage = DrawableToBitmap.loadBitmap(context, R.drawable.ic_navigation_24)
        stopImage = DrawableToBitmap.loadBitmap(context, R.drawable.material_ic_near_me_24dp)
    }
        private set
    private var puckAnimator: ValueAnimator? = null

    /** Moves the fake-location puck to (lat, lng) over [durationMs]; the camera follows it while following. */
    fun animatePuckTo(lat: Double, lng: Double, durationMs: Int) {
        val m = map ?: return
        puckAnimator?.cancel()
        val fromLat = m.puckLat
        val fromLng = m.puckLng
        if (lat != fromLat || lng != fromLng) m.puckBearing = Math.toDegrees(atan2(lng - fromLng, lat - fromLat))
        if (durationMs <= 0) return placePuck(m, lat, lng)
        puckAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMs.toLong()
            addUpdateListener {
                val f = it.animatedFraction.toDouble()
                placePuck(m, fromLat + (lat - fromLat) * f, fromLng + (lng - fromLng) * f)
            }
            start()
        }
    }

    private fun placePuck(m: StandInMap, lat: Double, lng: Double) {
        m.puckLat = lat
        m.puckLng = lng
        if (m.following) {
            m.cameraLat = lat
            m.cameraLng = lng
            if (m.navigating) m.bearing = m.puckBearing
        }
    }

    /** Moves the camera centre to (lat, lng); the camera stops following the puck. */
    fun setCenter(lat: Double, lng: Double, duration: Int) {
        val m = map ?: return
        m.following = false
        m.cameraLat = lat
        m.cameraLng = lng
    }

    /** Recentres the camera on the puck and follows it again. */
    fun recenter() {
        val m = map ?: return
        m.following = true
        placePuck(m, m.puckLat, m.puckLng)
    }

    fun stopFollowing() {
        map?.following = false
    }

    fun setPuckVisible(visible: Boolean) {
        map?.puckVisible = visible
    }

    fun setRealPuckVisible(visible: Boolean) {
        map?.realPuckVisible = visible
    }

    fun setRealPuckPulsing(pulsing: Boolean) {
        map?.realPuckPulsing = pulsing
    }

    fun setToken(token: String) {
        map?.token = token
    }

    /** Places the stops of a JSON array `[{"lat":…,"lng":…}]`; malformed JSON keeps the stops as they were. */
    fun setStops(json: String) {
        val m = map ?: return
        val stops = try {
            val arr = JSONArray(json)
            (0 until arr.length()).map { arr.getJSONObject(it).let { o -> o.getDouble("lat") to o.getDouble("lng") } }
        } catch (_: Exception) { return }
        m.stops = stops
    }

    fun setRouteColors(casing: String, main: String, dashed: String) {
        map?.routeColors = Triple(casing, main, dashed)
    }

    fun setRouteProgress(progress: Double, segment: Int) {
        val m = map ?: return
        m.routeProgress = progress
        m.routeSegment = segment
    }

    fun setRemaining(meters: Int) {
        map?.remainingMeters = meters
    }

    /** Navigating follows the puck. */
    fun setNavigating(on: Boolean) {
        val m = map ?: return
        m.navigating = on
        if (on) recenter()
    }

    fun destroy() {
        puckAnimator?.cancel()
        puckAnimator = null
        map = null
    }
}
