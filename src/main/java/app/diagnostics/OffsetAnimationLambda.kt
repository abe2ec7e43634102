package app.diagnostics

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import ta.M_2

internal class OffsetAnimationLambda(
    private val animatable: Animatable<Float, AnimationVector1D>,
    private val values: FloatArray
) : suspend (M_2) -> Unit {
    /**
     * Jumps to values[0] without animating, so values must not be empty.
     */
    override suspend fun invoke(scope: M_2) {
        animatable.snapTo(values[0])
    }
}
