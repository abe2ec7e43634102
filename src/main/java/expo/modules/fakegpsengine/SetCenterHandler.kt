/*
 * Recenters the registry's current map view. It reads latitude from args[0], longitude from
 * args[1] and duration from args[2], and converts each from a Number.
 */
package expo.modules.fakegpsengine

import registry.MapViewRegistry

class SetCenterHandler : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    val lat = args[0]
    val lngArg = args[1]
    val durationArg = args[2]
    // All casts run before the view lookup, so a non-numeric argument throws even when no view is
    // registered. A duration of 300.9 becomes 300.
    val duration = (durationArg as Number).toInt()
    val lng = (lngArg as Number).toDouble()
    val latitude = (lat as Number).toDouble()
    val view = MapViewRegistry.instance.current()
    if (view != null) {
      view.setCenter(latitude, lng, duration)
      return Unit
    }
    // Null, rather than Unit, signals that no map view was registered.
    return null
  }
}
