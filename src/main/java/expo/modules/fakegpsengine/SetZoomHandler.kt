package expo.modules.fakegpsengine

import registry.MapViewRegistry

class SetZoomHandler : Function1<Array<Any?>, Any?> {
  override fun invoke(index: Array<Any?>): Any? {
    val progressArg = index[0]
    val segmentArg = index[1]
    // The second argument is truncated to Int and passed second; the first stays a Double.
    val zoom = (segmentArg as Number).toInt()
    val progress = (progressArg as Number).toDouble()
    val view = MapViewRegistry.instance.current()
    if (view != null) {
      view.setRouteProgress(progress, zoom)
      return Unit
    }
    return null
  }
}
