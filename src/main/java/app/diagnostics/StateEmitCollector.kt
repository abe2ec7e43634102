package app.diagnostics

import c0.j9_2
import androidx.compose.animation.core.Animatable
import kotlinx.coroutines.CoroutineScope

// Animates towards the target using the animation spec of [emitState].
internal fun emitState(value: Animatable<Float, *>, target: Float, emitState: j9_2): suspend CoroutineScope.() -> Unit = {
    value.animateTo(target, emitState.f())
}
