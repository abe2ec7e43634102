/*
 * Shows or hides the real puck on the current map view from the first argument. A non-Boolean
 * argument throws, and nothing happens without a current view.
 */
package expo.modules.fakegpsengine

import registry.MapViewRegistry

internal class SetRealPuckVisibilityFunction : Function1<Array<out Any?>, Unit?> {
  override fun invoke(args: Array<out Any?>): Unit? = MapViewRegistry
    .instance.current()
    ?.setRealPuckVisible(args[0] as Boolean)
}
