/*
 * Forwards a puck animation request to the registry's current map view, and does nothing when no
 * map view is current.
 */
package expo.modules.fakegpsengine

import registry.MapViewRegistry

internal class AnimatePuckFunction : Function1<Array<out Any?>, Unit?> {
  override fun invoke(args: Array<out Any?>): Unit? = MapViewRegistry
    .instance.current()
    ?.animatePuckTo(
      (args[0] as Number).toDouble(),
      (args[1] as Number).toDouble(),
      (args[2] as Number).toInt()
    )
}
