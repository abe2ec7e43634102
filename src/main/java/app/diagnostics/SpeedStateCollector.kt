package app.diagnostics

import r.b_2
import r.t
import ta.M_2

// Jumps the animation straight to the first stored value.
internal fun collectSpeedState(value: b_2<Float, *>, values: FloatArray): suspend M_2.() -> Unit = {
    value.t(values[0])
}
