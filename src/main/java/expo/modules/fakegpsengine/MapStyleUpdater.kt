/*
 * Applies three route colours from a map argument to the currently registered native map view,
 * using a fixed default hex colour for any key that is missing or not a string.
 */
package expo.modules.fakegpsengine

import expo.modules.fakegpsengine.nativemap.NativeMapView
import registry.MapViewRegistry

class MapStyleUpdater : Function1<Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    fun applyStyle(os: Array<Any?>): Any? {
        // Only the first array element is read, and it must be a map or the cast throws.
        val map = os[0] as Map<String, Any?>
        val casing = map["casing"] as? String ?: "#1A4FB8"
        val main = map["main"] as? String ?: "#3B82F6"
        val dashed = map["dashed"] as? String ?: "#5F6368"
        val view: NativeMapView? = MapViewRegistry.instance.current()
        if (view != null) {
            view.setRouteColors(casing, main, dashed)
            // Unit signals that colours were applied, while null means no view was registered.
            return Unit
        }
        return null
    }

    override fun invoke(p1: Any?): Any? {
        return applyStyle(p1 as Array<Any?>)
    }
}
