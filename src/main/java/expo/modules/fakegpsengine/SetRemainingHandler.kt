/*
 * Forwards args[0] to setRemaining on the registry's current map view. Returns null when no view
 * is registered.
 */
package expo.modules.fakegpsengine

import registry.MapViewRegistry

class SetRemainingHandler : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    val distanceArg = args[0]
    // Any Number is accepted and truncated to Int, so 12.7 becomes 12.
    val remaining = (distanceArg as Number).toInt()
    val view = MapViewRegistry.instance.current()
    if (view != null) {
      view.setRemaining(remaining)
      return Unit
    }
    return null
  }
}
