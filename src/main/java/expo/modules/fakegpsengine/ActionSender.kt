package expo.modules.fakegpsengine

import Y8.a_2
import expo.modules.kotlin.views.Q_2
import expo.modules.kotlin.views.t_2

internal class ActionSender(
    private val scope: Q_2,
    private val prop: t_2,
) : a_2 {
    override operator fun invoke() {
        // Sends Unit through ReplayOptionsContent.getSendClose, resolving the delegate again on every invocation.
        scope.n(ReplayOptionsContent.getSendClose(prop),kotlin.Unit)
    }
}
