/*
 * Stops the AnrWatchdog when invoked, ignoring every argument it receives.
 */
package expo.modules.fakegpsengine

import app.diagnostics.AnrWatchdog

internal class StopAnrWatchdogFunction : Function1<Array<out Any?>, Unit> {
  override fun invoke(args: Array<out Any?>) {
    AnrWatchdog.stop()
  }
}
