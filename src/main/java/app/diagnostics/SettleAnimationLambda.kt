/*
 * Suspend function object that animates the Animatable to target with the animation spec returned
 * by holder.f(). The call suspends until the animation ends or is cancelled.
 */
package app.diagnostics

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import c0.j9_2
import kotlinx.coroutines.CoroutineScope

internal class SettleAnimationLambda(
    private val animatable: Animatable<Float, AnimationVector1D>,
    private val target: Float,
    private val holder: j9_2
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        animatable.animateTo(target, holder.f())
    }
}
