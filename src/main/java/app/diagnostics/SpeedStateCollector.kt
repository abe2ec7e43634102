package app.diagnostics

import androidx.compose.animation.core.Animatable
import kotlinx.coroutines.CoroutineScope

// Jumps the animation straight to the first stored value.
internal fun collectSpeedState(value: Animatable<Float, *>, values: FloatArray): suspend CoroutineScope.() -> Unit = {
    value.snapTo(values[0])
}
