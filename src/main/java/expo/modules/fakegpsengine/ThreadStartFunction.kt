/*
 * Runs a Sha256Task on a newly started thread, built from the promise and the first argument cast
 * to String.
 */
package expo.modules.fakegpsengine

import E7.s_2

internal class ThreadStartFunction : Function2<Array<out Any?>, s_2, Unit> {
  override fun invoke(args: Array<out Any?>, promise: s_2) = Thread(Sha256Task(promise, args[0] as String)).start()
}
