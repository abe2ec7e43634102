/*
 * Forwards route progress (args[0] as Double) and a segment index (args[1] as Int) to the
 * registry's current map view. Returns null when no view is registered.
 */
package expo.modules.fakegpsengine

import registry.MapViewRegistry

class SetRouteProgressHandler : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    val progressArg = args[0]
    val segmentArg = args[1]
    // Both casts run before the view lookup, so a bad argument throws even without a view.
    val segment = (segmentArg as Number).toInt()
    val progress = (progressArg as Number).toDouble()
    val view = MapViewRegistry.instance.current()
    if (view != null) {
      view.setRouteProgress(progress, segment)
      return Unit
    }
    return null
  }
}
