// Stand-in: holder of a float animation spec.
package c0

import androidx.compose.animation.core.AnimationSpec

fun interface j9_2 {
    fun f(): AnimationSpec<Float>
}
