/*
 * Composable content for the radius slider. It works out whether content and props changed and
 * skips work when neither did. Otherwise it remembers two callbacks that take a Double and pass
 * one fetched sender and that value to content.n. It then passes props and both callbacks to
 * app.diagnostics.RadiusSlider. Each callback is rebuilt only when content or its own sender
 * changes.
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

internal class RadiusSliderContent(
  private val sendDelta: t_2,
  private val sendSet: t_2,
) : (Q_2, RadiusSliderProps, Composer, Int) -> Unit {
  override fun invoke(content: Q_2, props: RadiusSliderProps, composer: Composer, changed: Int) {
    var i = changed
    // Content's state is held in bits 2, 4 and 8. 4 means changed, 2 means unchanged, and 8
    // chooses an instance comparison.
    if ((i and 6) == 0) {
      i = i or (if (if ((i and 8) == 0) composer.changed(content) else composer.changedInstance(content)) 4 else 2)
    }
    if ((i and 48) == 0) {
      // Here props' change state is always computed with changed, never changedInstance.
      i = i or if (composer.changed(props)) 32 else 16
    }
    // The mask 147 keeps bits 1, 2, 16 and 128. The value 146 means bit 1 is clear and content and
    // props are both unchanged, so recomposition can be skipped.
    if ((i and 147) == 146 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(1218542084, i, -1, "expo.modules.fakegpsengine.FakeGpsEngineModule.definition.<anonymous>.<anonymous>.<anonymous> (FakeGpsEngineModule.kt:207)")
    }
    val sendDelta = FakeGpsEngineModule.accessSendDelta(this.sendDelta)
    val sendSet = FakeGpsEngineModule.accessSendSet(this.sendSet)
    composer.startReplaceGroup(-1633490746)
    // The non-short-circuit or always calls changedInstance on sendDelta, keeping the composer's
    // sequence of checks the same on every pass.
    val z = ((i and 14) == 4 || ((i and 8) != 0 && composer.changedInstance(content))) or composer.changedInstance(sendDelta)
    var next = composer.rememberedValue()
    // Composer.Empty means no callback has been remembered yet.
    if (z || next === Composer.Empty) {
      // The slider value is forwarded unchanged as the second argument.
      next = { value: Double -> content.n(getSendDelta(sendDelta), value); Unit }
      composer.updateRememberedValue(next)
    }
    val function1 = next as (Double) -> Unit
    composer.endReplaceGroup()
    composer.startReplaceGroup(-1633490746)
    val z2 = ((i and 14) == 4 || ((i and 8) != 0 && composer.changedInstance(content))) or composer.changedInstance(sendSet)
    var next2 = composer.rememberedValue()
    if (z2 || next2 === Composer.Empty) {
      next2 = { value: Double -> content.n(getSendSet(sendSet), value); Unit }
      composer.updateRememberedValue(next2)
    }
    val function12 = next2 as (Double) -> Unit
    composer.endReplaceGroup()

    // Shifting right by 3 and masking with 14 moves props' bits into the callee's first slot. For
    // example, 16 becomes 2.
    app.diagnostics.RadiusSlider(props, function1, function12, composer, i shr 3 and 14)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }

  companion object {
    /**
     * Reflected references indexed 0 and 1, passed to c by the fetch helpers below.
     */
    private val sendRefs = arrayOf<KProperty0<*>>(
      Reflection.property0(PropertyReference0Impl(FakeGpsEngineModule::class.java, "sendDelta", "<v#38>", 0)),
      Reflection.property0(PropertyReference0Impl(FakeGpsEngineModule::class.java, "sendSet", "<v#39>", 0)),
    )

    fun getSendDelta(t: t_2): t_2 = fetchSendDelta(t)
    fun getSendSet(t: t_2): t_2 = fetchSendSet(t)
    private fun fetchSendDelta(t: t_2): t_2 = t.c(null, sendRefs[0])
    private fun fetchSendSet(t: t_2): t_2 = t.c(null, sendRefs[1])
  }
}
