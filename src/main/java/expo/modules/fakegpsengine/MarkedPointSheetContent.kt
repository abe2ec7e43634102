/*
 * Composable content for the marked-point sheet. It folds the change state of content and props
 * into the changed bits and skips work when neither changed. Otherwise it remembers two
 * no-argument callbacks, each of which passes one fetched sender to content.n. It then hands props
 * and both callbacks to app.diagnostics.MarkedPointSheetContent. A callback is rebuilt only when
 * content or its own sender changes, so the sheet gets the same lambda instances across
 * recompositions.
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

internal class MarkedPointSheetContent(
  private val sendDirections: t_2,
  private val sendToggleFav: t_2,
) : (Q_2, MarkedPointSheetProps, Composer, Int) -> Unit {
  override fun invoke(content: Q_2, props: MarkedPointSheetProps, composer: Composer, changed: Int) {
    var i = changed
    // Content's state lives in bits 2, 4 and 8. If the caller left it open, 4 is set when content
    // changed and 2 when it did not, and bit 8 chooses an instance comparison.
    if ((i and 6) == 0) {
      i = i or (if (if ((i and 8) == 0) composer.changed(content) else composer.changedInstance(content)) 4 else 2)
    }
    // Props use the next three bits. 32 means changed, 16 means unchanged, and 64 chooses an
    // instance comparison.
    if ((i and 48) == 0) {
      i = i or (if (if ((i and 64) == 0) composer.changed(props) else composer.changedInstance(props)) 32 else 16)
    }
    // Masking with 147 keeps bits 1, 2, 16 and 128. The result equals 146 only when bit 1 is clear
    // and the others are set, for example when changed is 146, and then the group is skipped.
    if ((i and 147) == 146 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(1399419675, i, -1, "expo.modules.fakegpsengine.FakeGpsEngineModule.definition.<anonymous>.<anonymous>.<anonymous> (FakeGpsEngineModule.kt:190)")
    }
    val sendDirections = FakeGpsEngineModule.accessSendDirections(this.sendDirections)
    val sendToggleFav = FakeGpsEngineModule.accessSendToggleFav(this.sendToggleFav)
    composer.startReplaceGroup(-1633490746)
    // The eager or always calls changedInstance on the sender, so the composer's checks run in the
    // same order on every pass. The callback is rebuilt if content's bits read 4, or if instance
    // comparison is on and content differs.
    val z = ((i and 14) == 4 || ((i and 8) != 0 && composer.changedInstance(content))) or composer.changedInstance(sendDirections)
    var next = composer.rememberedValue()
    // Composer.Empty means nothing has been remembered yet, as on the first composition.
    if (z || next === Composer.Empty) {
      next = { content.n(getSendDirections(sendDirections), Unit); Unit }
      composer.updateRememberedValue(next)
    }
    val sendDirectionsAction = next as () -> Unit
    composer.endReplaceGroup()
    composer.startReplaceGroup(-1633490746)
    val z2 = ((i and 14) == 4 || ((i and 8) != 0 && composer.changedInstance(content))) or composer.changedInstance(sendToggleFav)
    var next2 = composer.rememberedValue()
    if (z2 || next2 === Composer.Empty) {
      next2 = { content.n(getSendToggleFav(sendToggleFav), Unit); Unit }
      composer.updateRememberedValue(next2)
    }
    val sendToggleFavAction = next2 as () -> Unit
    composer.endReplaceGroup()

    // The expression i shr 3 and 14 moves props' bits (16, 32, 64) into the callee's first slot
    // (2, 4, 8). For example, 32 becomes 4.
    app.diagnostics.MarkedPointSheetContent(props, sendDirectionsAction, sendToggleFavAction, composer, i shr 3 and 14)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }

  companion object {
    /**
     * Reflected references indexed 0 and 1, passed to c by the fetch helpers below.
     */
    private val sendRefs = arrayOf<KProperty0<*>>(
      Reflection.property0(PropertyReference0Impl(FakeGpsEngineModule::class.java, "sendDirections", "<v#34>", 0)),
      Reflection.property0(PropertyReference0Impl(FakeGpsEngineModule::class.java, "sendToggleFav", "<v#35>", 0)),
    )

    fun getSendDirections(t: t_2): t_2 = fetchSendDirections(t)
    fun getSendToggleFav(t: t_2): t_2 = fetchSendToggleFav(t)
    private fun fetchSendDirections(t: t_2): t_2 = t.c(null, sendRefs[0])
    private fun fetchSendToggleFav(t: t_2): t_2 = t.c(null, sendRefs[1])
  }
}
