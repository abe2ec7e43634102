/*
 * Suspend function object that, when invoked, jumps the Animatable straight to the first entry of
 * values with no animation.
 */
package app.diagnostics

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

internal class OffsetAnimationLambda(
    private val animatable: Animatable<Float, AnimationVector1D>,
    private val values: FloatArray
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        animatable.snapTo(values[0])
    }
}
