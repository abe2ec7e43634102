/*
 * Forwards args[0], cast to Boolean, to setRealPuckPulsing on the registry's current map view.
 * Returns Unit if a view exists and null otherwise.
 */
package expo.modules.fakegpsengine

import registry.MapViewRegistry

class SetRealPuckPulsingHandler : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    val isPulsing = args[0] as Boolean
    val view = MapViewRegistry.instance.current()
    if (view != null) {
      view.setRealPuckPulsing(isPulsing)
      return Unit
    }
    return null
  }
}
