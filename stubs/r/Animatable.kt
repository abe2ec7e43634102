// Alias: Compose Animatable under its short name; t = snapTo, f = animateTo.
package r

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector

typealias b_2<T, V> = Animatable<T, V>

suspend fun <T, V : AnimationVector> b_2<T, V>.t(value: T) = snapTo(value)

suspend fun <T, V : AnimationVector> b_2<T, V>.f(target: T, spec: AnimationSpec<T>) = animateTo(target, spec)
