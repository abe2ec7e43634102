package expo.modules.fakegpsengine

import expo.modules.kotlin.views.Q_2
import expo.modules.kotlin.views.t_2

internal class ActionSender(
    private val scope: Q_2,
    private val prop: t_2,
) : () -> Any? {
    override operator fun invoke() {
        // Sends Unit through ReplayOptionsContent.getSendClose, resolving the delegate again on every invocation.
        scope.n(ReplayOptionsContent.getSendClose(prop),kotlin.Unit)
    }
}
