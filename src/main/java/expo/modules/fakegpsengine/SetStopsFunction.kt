/*
 * Casts the first argument to String and passes it to setStops on the current map view. Returns
 * null when no view is current.
 */
package expo.modules.fakegpsengine

import registry.MapViewRegistry

class SetStopsFunction : Function1<Array<Any?>, Any?> {
    override operator fun invoke(anys: Array<Any?>): Any? {
        val json = anys[0] as String
        return MapViewRegistry.instance.current()?.setStops(json)
    }
}
