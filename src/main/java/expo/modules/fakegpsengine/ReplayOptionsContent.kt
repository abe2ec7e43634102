package expo.modules.fakegpsengine

import e9.m_2
import expo.modules.kotlin.views.Q_2
import expo.modules.kotlin.views.t_2
import i0.*
import kotlin.jvm.internal.A_2
import kotlin.jvm.internal.L_2

internal class ReplayOptionsContent(
  private val sendClose: t_2,
  private val sendStart: t_2,
) : (Q_2, ReplayOptionsProps, r_2, Int) -> Unit {
  override fun invoke(content: Q_2, props: ReplayOptionsProps, composer: r_2, changed: Int) {
    var i = changed
    // When the caller left content's change state open, work it out here: 4 marks it changed, 2
    // unchanged.
    if ((i and 6) == 0) {
      i = i or (if (if ((i and 8) == 0) composer.U(content) else composer.E(content)) 4 else 2)
    }
    if ((i and 48) == 0) {
      i = i or (if (if ((i and 64) == 0) composer.U(props) else composer.E(props)) 32 else 16)
    }
    // Skip the whole body only when both arguments are known unchanged and the composer permits
    // skipping.
    if ((i and 147) == 146 && composer.i()) {
      composer.L()
      return
    }
    if (i0.t_2.k()) {
      i0.t_2.o(-1737188728, i, -1, "expo.modules.fakegpsengine.FakeGpsEngineModule.definition.<anonymous>.<anonymous>.<anonymous> (FakeGpsEngineModule.kt:173)")
    }
    val sendClose = FakeGpsEngineModule.accessSendClose(this.sendClose)
    val sendStart = FakeGpsEngineModule.accessSendStart(this.sendStart)
    composer.V(-1633490746)
    // The close callback stays cached and reused. It is rebuilt only when content or the close
    // sender changed, or no slot value exists yet.
    val z = ((i and 14) == 4 || ((i and 8) != 0 && composer.E(content))) or composer.E(sendClose)
    var next = composer.C()
    if (z || next === r_2.a.a()) {
      next = ActionSender(content, sendClose)
      composer.u(next)
    }
    val actionSender = next as () -> Unit
    composer.Q()
    composer.V(-1633490746)
    // Same caching rule for the start callback, keyed on content and the start sender.
    val z2 = ((i and 14) == 4 || ((i and 8) != 0 && composer.E(content))) or composer.E(sendStart)
    var next2 = composer.C()
    if (z2 || next2 === r_2.a.a()) {
      next2 = ReplayStartAction(content, sendStart)
      composer.u(next2)
    }
    val replayStartAction = next2 as Function2<String, Int, Unit>
    composer.Q()

    // Move props' change bits into the first-parameter position. For example, 32 shr 3 and 14
    // gives 4.
    app.diagnostics.ReplayOptionsContent(props, actionSender, replayStartAction, composer, i shr 3 and 14)
    if (i0.t_2.k()) {
      i0.t_2.n()
    }
  }

  companion object {
    /**
     * Order is fixed: index 0 is read for close, index 1 for start.
     */
    private val sendRefs = arrayOf<m_2>(
      L_2.j(A_2(FakeGpsEngineModule::class.java, "sendClose", "<v#30>", 0)),
      L_2.j(A_2(FakeGpsEngineModule::class.java, "sendStart", "<v#31>", 0)),
    )

    fun getSendClose(t: t_2): t_2 = fetchSendClose(t)
    fun getSendStart(t: t_2): t_2 = fetchSendStart(t)
    private fun fetchSendClose(t: t_2): t_2 = t.c(null, sendRefs[0])
    private fun fetchSendStart(t: t_2): t_2 = t.c(null, sendRefs[1])
  }
}
