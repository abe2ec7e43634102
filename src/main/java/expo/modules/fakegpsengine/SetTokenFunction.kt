/*
 * Passes the first argument, cast to String, to the current map view's setToken. It does nothing
 * when no map view is current.
 */
package expo.modules.fakegpsengine

import registry.MapViewRegistry

internal class SetTokenFunction : Function1<Array<out Any?>, Unit?> {
  override fun invoke(args: Array<out Any?>): Unit? = MapViewRegistry.instance.current()?.setToken(args[0] as String)
}
