/*
 * Recenters the registry's current map view and ignores all arguments. It returns null and does
 * nothing when no map view is current.
 */
package expo.modules.fakegpsengine

import registry.MapViewRegistry

internal class RecenterMapFunction : Function1<Array<out Any?>, Unit?> {
  override fun invoke(args: Array<out Any?>): Unit? = MapViewRegistry
    .instance.current()
    ?.recenter()
}
