/*
 * Wraps a mode string and an integer in a ReplayStartPayload and sends it through the delegate
 * that ReplayOptionsContent.getSendStart resolves, once per call.
 */
package expo.modules.fakegpsengine

import expo.modules.kotlin.views.Q_2
import expo.modules.kotlin.views.t_2

internal class ReplayStartAction(
    private val scope: Q_2,
    private val prop: t_2,
) : (String, Int) -> Unit {
    override operator fun invoke(mode: String, int: Int) {
        scope.n(ReplayOptionsContent.getSendStart(prop), ReplayStartPayload(mode, int))
    }
}
