/*
 * Composable content for the replay options. It folds the change state of content and props into
 * the changed bits and skips work when neither changed. Otherwise it remembers a no-argument close
 * action and a start action that takes a String and an Int. Both are built from content and their
 * sender, and both are passed with props to app.diagnostics.ReplayOptionsContent.
 */
package expo.modules.fakegpsengine

import kotlin.reflect.KProperty0
import expo.modules.kotlin.views.Q_2
import expo.modules.kotlin.views.t_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.PropertyReference0Impl
import kotlin.jvm.internal.Reflection

internal class ReplayOptionsContent(
  private val sendClose: t_2,
  private val sendStart: t_2,
) : (Q_2, ReplayOptionsProps, Composer, Int) -> Unit {
  override fun invoke(content: Q_2, props: ReplayOptionsProps, composer: Composer, changed: Int) {
    var i = changed
    // Content's state uses bits 2, 4 and 8. 4 means changed, 2 means unchanged, and 8 chooses an
    // instance comparison.
    if ((i and 6) == 0) {
      i = i or (if (if ((i and 8) == 0) composer.changed(content) else composer.changedInstance(content)) 4 else 2)
    }
    // Props use bits 16, 32 and 64 in the same way.
    if ((i and 48) == 0) {
      i = i or (if (if ((i and 64) == 0) composer.changed(props) else composer.changedInstance(props)) 32 else 16)
    }
    // Skipping happens only when the mask 147 yields 146, meaning bit 1 is clear and both inputs
    // are unchanged.
    if ((i and 147) == 146 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(-1737188728, i, -1, "expo.modules.fakegpsengine.FakeGpsEngineModule.definition.<anonymous>.<anonymous>.<anonymous> (FakeGpsEngineModule.kt:173)")
    }
    val sendClose = FakeGpsEngineModule.accessSendClose(this.sendClose)
    val sendStart = FakeGpsEngineModule.accessSendStart(this.sendStart)
    composer.startReplaceGroup(-1633490746)
    // The eager or keeps the changedInstance call on sendClose running every pass. The action is
    // rebuilt when content's bits read 4 or its instance differs.
    val z = ((i and 14) == 4 || ((i and 8) != 0 && composer.changedInstance(content))) or composer.changedInstance(sendClose)
    var next = composer.rememberedValue()
    if (z || next === Composer.Empty) {
      // ActionSender holds content and sendClose, and below it is used as a no-argument function.
      next = ActionSender(content, sendClose)
      composer.updateRememberedValue(next)
    }
    val actionSender = next as () -> Unit
    composer.endReplaceGroup()
    composer.startReplaceGroup(-1633490746)
    val z2 = ((i and 14) == 4 || ((i and 8) != 0 && composer.changedInstance(content))) or composer.changedInstance(sendStart)
    var next2 = composer.rememberedValue()
    if (z2 || next2 === Composer.Empty) {
      // ReplayStartAction holds content and sendStart, and below it is cast to take a String and
      // an Int.
      next2 = ReplayStartAction(content, sendStart)
      composer.updateRememberedValue(next2)
    }
    val replayStartAction = next2 as Function2<String, Int, Unit>
    composer.endReplaceGroup()

    // Props' bits 16, 32 and 64 are shifted into the callee's bits 2, 4 and 8.
    app.diagnostics.ReplayOptionsContent(props, actionSender, replayStartAction, composer, i shr 3 and 14)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }

  companion object {
    /**
     * Reflected references indexed 0 and 1, used by the fetch helpers below.
     */
    private val sendRefs = arrayOf<KProperty0<*>>(
      Reflection.property0(PropertyReference0Impl(FakeGpsEngineModule::class.java, "sendClose", "<v#30>", 0)),
      Reflection.property0(PropertyReference0Impl(FakeGpsEngineModule::class.java, "sendStart", "<v#31>", 0)),
    )

    fun getSendClose(t: t_2): t_2 = fetchSendClose(t)
    fun getSendStart(t: t_2): t_2 = fetchSendStart(t)
    private fun fetchSendClose(t: t_2): t_2 = t.c(null, sendRefs[0])
    private fun fetchSendStart(t: t_2): t_2 = t.c(null, sendRefs[1])
  }
}
