// Stand-in for the map renderer (Mapbox, not served here): keeps what it is told (camera, pucks,
// route stops, line colours and progress, access token, plugins) and reports it. It draws nothing.
package mapstub

import android.graphics.Bitmap
import Y5.h_2
import app.map.plugin.createLogoPlugin

class StandInMap : h_2 {
    var token: String? = null
    var cameraLat = 0.0
    var cameraLng = 0.0
    var zoom = 15.0
    var bearing = 0.0
    var following = true
    var puckLat = 0.0
    var puckLng = 0.0
    var puckBearing = 0.0
    var puckVisible = true
    var puckImage: Bitmap? = null
    var realPuckVisible = false
    var realPuckPulsing = false
    var stops: List<Pair<Double, Double>> = emptyList()
    var stopImage: Bitmap? = null
    var routeColors = Triple("", "", "")
    var routeProgress = 0.0
    var routeSegment = 0
    var remainingMeters = 0
    var navigating = false
    private val plugins = HashMap<String, Any>()

    init {
        // Only the logo plugin is registered, so getPlugin gives null for any other id, unlike a
        // Mapbox map view, which also loads its default compass and gestures plugins.
        plugins["MAPBOX_LOGO_PLUGIN_ID"] = createLogoPlugin()
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> getPlugin(id: String): T? = plugins[id] as T?

    fun describe(): Map<String, Any?> = linkedMapOf(
        "camera" to listOf(cameraLat, cameraLng), "zoom" to zoom, "bearing" to bearing, "following" to following,
        "puck" to listOf(puckLat, puckLng), "puckBearing" to puckBearing, "puckVisible" to puckVisible,
        "realPuckVisible" to realPuckVisible, "realPuckPulsing" to realPuckPulsing,
        "stops" to stops.map { listOf(it.first, it.second) }, "routeColors" to routeColors.toList(),
        "routeProgress" to routeProgress, "routeSegment" to routeSegment, "remainingMeters" to remainingMeters,
        "navigating" to navigating, "token" to token,
    )
}
