// Alias: short names for the Compose Composer API and its trace calls (androidx.compose.runtime).
package i0

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** Short names for the Composer API that Compose-compiler-style code calls. */
typealias r_2 = Composer

fun r_2.U(x: Any?) = changed(x)
fun r_2.E(x: Any?) = changedInstance(x)
fun r_2.i() = skipping
fun r_2.L() = skipToGroupEnd()
fun r_2.V(k: Int) = startReplaceGroup(k)
fun r_2.C() = rememberedValue()
fun r_2.u(v: Any?) = updateRememberedValue(v)
fun r_2.Q() = endReplaceGroup()

/** `r_2.a.a()` == Composer.Empty */
val Composer.Companion.a: Composer.Companion get() = this
fun Composer.Companion.a(): Any = Empty

object t_2 {
    fun k() = isTraceInProgress()
    fun o(key: Int, d1: Int, d2: Int, info: String) = traceEventStart(key, d1, d2, info)
    fun n() = traceEventEnd()
}
