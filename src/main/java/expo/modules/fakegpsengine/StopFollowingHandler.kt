package expo.modules.fakegpsengine

import registry.MapViewRegistry

/**
 * Calls stopFollowing on the registry's current map view and ignores its arguments. Returns Unit,
 * or null when no view is registered.
 */
class StopFollowingHandler : Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    val view = MapViewRegistry.instance.current()
    if (view != null) {
      view.stopFollowing()
      return Unit
    }
    return null
  }
}
