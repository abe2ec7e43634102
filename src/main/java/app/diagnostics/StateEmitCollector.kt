package app.diagnostics

import c0.j9_2
import r.b_2
import r.f
import ta.M_2

// Animates towards the target using the animation spec of [emitState].
internal fun emitState(value: b_2<Float, *>, target: Float, emitState: j9_2): suspend M_2.() -> Unit = {
    value.f(target, emitState.f())
}
