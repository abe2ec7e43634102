package app.diagnostics

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import expo.modules.fakegpsengine.ReplayOptionsProps

@Composable
fun ReplayOptionsContent(
    props: ReplayOptionsProps,
    onClose: () -> Unit,
    onStart: (String, Int) -> Unit,
) {
}

/** Explicit-composer form, for callers that already hold a Composer. */
@JvmName("ReplayOptionsContentExplicit")
fun ReplayOptionsContent(
    props: ReplayOptionsProps,
    onClose: () -> Unit,
    onStart: (String, Int) -> Unit,
    composer: Composer,
    changed: Int,
) {
    val content: @Composable () -> Unit = { ReplayOptionsContent(props, onClose, onStart) }
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, changed)
}
