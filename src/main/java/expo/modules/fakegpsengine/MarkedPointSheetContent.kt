package expo.modules.fakegpsengine

import e9.m_2
import expo.modules.kotlin.views.Q_2
import expo.modules.kotlin.views.t_2
import i0.*
import kotlin.jvm.internal.A_2
import kotlin.jvm.internal.L_2

internal class MarkedPointSheetContent(
  private val sendDirections: t_2,
  private val sendToggleFav: t_2,
) : (Q_2, MarkedPointSheetProps, r_2, Int) -> Unit {
  override fun invoke(content: Q_2, props: MarkedPointSheetProps, composer: r_2, changed: Int) {
    var i = changed
    if ((i and 6) == 0) {
      // If content's change state was left open, compute it now; 4 means changed, 2 unchanged.
      i = i or (if (if ((i and 8) == 0) composer.U(content) else composer.E(content)) 4 else 2)
    }
    if ((i and 48) == 0) {
      i = i or (if (if ((i and 64) == 0) composer.U(props) else composer.E(props)) 32 else 16)
    }
    // Return early only when both arguments are known unchanged and skipping is allowed.
    if ((i and 147) == 146 && composer.i()) {
      composer.L()
      return
    }
    if (i0.t_2.k()) {
      i0.t_2.o(1399419675, i, -1, "expo.modules.fakegpsengine.FakeGpsEngineModule.definition.<anonymous>.<anonymous>.<anonymous> (FakeGpsEngineModule.kt:190)")
    }
    val sendDirections = FakeGpsEngineModule.accessSendDirections(this.sendDirections)
    val sendToggleFav = FakeGpsEngineModule.accessSendToggleFav(this.sendToggleFav)
    composer.V(-1633490746)
    // Reuse the cached directions callback unless content or its sender changed, or the slot is
    // still empty. A stable instance avoids recomposing the sheet.
    val z = ((i and 14) == 4 || ((i and 8) != 0 && composer.E(content))) or composer.E(sendDirections)
    var next = composer.C()
    if (z || next === r_2.a.a()) {
      // Takes no value and sends Unit as the payload.
      next = { content.n(getSendDirections(sendDirections), Unit); Unit }
      composer.u(next)
    }
    val sendDirectionsAction = next as () -> Unit
    composer.Q()
    composer.V(-1633490746)
    // Same rule for the favourite toggle, keyed on content and its own sender.
    val z2 = ((i and 14) == 4 || ((i and 8) != 0 && composer.E(content))) or composer.E(sendToggleFav)
    var next2 = composer.C()
    if (z2 || next2 === r_2.a.a()) {
      next2 = { content.n(getSendToggleFav(sendToggleFav), Unit); Unit }
      composer.u(next2)
    }
    val sendToggleFavAction = next2 as () -> Unit
    composer.Q()

    // Props' change bits move to the first-parameter slot: 32 shr 3 and 14 equals 4.
    app.diagnostics.MarkedPointSheetContent(props, sendDirectionsAction, sendToggleFavAction, composer, i shr 3 and 14)
    if (i0.t_2.k()) {
      i0.t_2.n()
    }
  }

  companion object {
    /**
     * Index 0 serves directions and index 1 the favourite toggle; keep this order.
     */
    private val sendRefs = arrayOf<m_2>(
      L_2.j(A_2(FakeGpsEngineModule::class.java, "sendDirections", "<v#34>", 0)),
      L_2.j(A_2(FakeGpsEngineModule::class.java, "sendToggleFav", "<v#35>", 0)),
    )

    fun getSendDirections(t: t_2): t_2 = fetchSendDirections(t)
    fun getSendToggleFav(t: t_2): t_2 = fetchSendToggleFav(t)
    private fun fetchSendDirections(t: t_2): t_2 = t.c(null, sendRefs[0])
    private fun fetchSendToggleFav(t: t_2): t_2 = t.c(null, sendRefs[1])
  }
}
