package expo.modules.fakegpsengine

import e9.m_2
import expo.modules.kotlin.views.Q_2
import expo.modules.kotlin.views.t_2
import i0.*
import kotlin.jvm.internal.A_2
import kotlin.jvm.internal.L_2

internal class RadiusSliderContent(
  private val sendDelta: t_2,
  private val sendSet: t_2,
) : (Q_2, RadiusSliderProps, r_2, Int) -> Unit {
  override fun invoke(content: Q_2, props: RadiusSliderProps, composer: r_2, changed: Int) {
    var i = changed
    if ((i and 6) == 0) {
      i = i or (if (if ((i and 8) == 0) composer.U(content) else composer.E(content)) 4 else 2)
    }
    if ((i and 48) == 0) {
      // Here props' change state is always computed with U, never E.
      i = i or if (composer.U(props)) 32 else 16
    }
    // Leave early only if both arguments are known unchanged and skipping is allowed.
    if ((i and 147) == 146 && composer.i()) {
      composer.L()
      return
    }
    if (i0.t_2.k()) {
      i0.t_2.o(1218542084, i, -1, "expo.modules.fakegpsengine.FakeGpsEngineModule.definition.<anonymous>.<anonymous>.<anonymous> (FakeGpsEngineModule.kt:207)")
    }
    val sendDelta = FakeGpsEngineModule.accessSendDelta(this.sendDelta)
    val sendSet = FakeGpsEngineModule.accessSendSet(this.sendSet)
    composer.V(-1633490746)
    // The delta callback is rebuilt only when content or its sender changed, or nothing is cached
    // yet.
    val z = ((i and 14) == 4 || ((i and 8) != 0 && composer.E(content))) or composer.E(sendDelta)
    var next = composer.C()
    if (z || next === r_2.a.a()) {
      // Forwards the slider's Double as the payload without changing it.
      next = { value: Double -> content.n(getSendDelta(sendDelta), value); Unit }
      composer.u(next)
    }
    val function1 = next as (Double) -> Unit
    composer.Q()
    composer.V(-1633490746)
    // Same caching rule for the set callback, keyed on its own sender.
    val z2 = ((i and 14) == 4 || ((i and 8) != 0 && composer.E(content))) or composer.E(sendSet)
    var next2 = composer.C()
    if (z2 || next2 === r_2.a.a()) {
      next2 = { value: Double -> content.n(getSendSet(sendSet), value); Unit }
      composer.u(next2)
    }
    val function12 = next2 as (Double) -> Unit
    composer.Q()

    // Props' change bits shift to the first-parameter slot, so 32 becomes 4.
    app.diagnostics.RadiusSlider(props, function1, function12, composer, i shr 3 and 14)
    if (i0.t_2.k()) {
      i0.t_2.n()
    }
  }

  companion object {
    /**
     * Index 0 serves delta and index 1 set; keep this order.
     */
    private val sendRefs = arrayOf<m_2>(
      L_2.j(A_2(FakeGpsEngineModule::class.java, "sendDelta", "<v#38>", 0)),
      L_2.j(A_2(FakeGpsEngineModule::class.java, "sendSet", "<v#39>", 0)),
    )

    fun getSendDelta(t: t_2): t_2 = fetchSendDelta(t)
    fun getSendSet(t: t_2): t_2 = fetchSendSet(t)
    private fun fetchSendDelta(t: t_2): t_2 = t.c(null, sendRefs[0])
    private fun fetchSendSet(t: t_2): t_2 = t.c(null, sendRefs[1])
  }
}
