package expo.modules.fakegpsengine

import registry.MapViewRegistry

class NavigationCallHandler : Function1<Array<Any?>, Any?> {
  override fun invoke(index: Array<Any?>): Any? {
    // Arguments are ignored; the result is null when no map view is current.
    val view = MapViewRegistry.instance.current()
    if (view != null) {
      view.stopFollowing()
      return Unit
    }
    return null
  }
}
