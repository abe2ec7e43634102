package ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import expo.modules.fakegpsengine.RoutePlanProps

@Composable
fun drawRoutePlanContent(
    routePlan: RoutePlanProps,
    onToggle: () -> Any?,
    onStart: () -> Any?,
    onCancel: () -> Any?,
    onSwap: () -> Any?,
    onRetry: () -> Any?,
    onEdit: (String) -> Unit,
    onRemove: (String) -> Unit,
    onReorder: (Int, Int) -> Unit,
    onSpeedChange: (Int) -> Unit,
    onChipToggle: (String, Boolean) -> Unit,
    onSaveRoute: () -> Any?,
    onUnsaveRoute: () -> Any?,
    onFinishNow: () -> Any?,
) {
}

/** Explicit-composer form, for callers that already hold a Composer. */
@JvmName("drawRoutePlanContentExplicit")
fun drawRoutePlanContent(
    routePlan: RoutePlanProps,
    onToggle: () -> Any?,
    onStart: () -> Any?,
    onCancel: () -> Any?,
    onSwap: () -> Any?,
    onRetry: () -> Any?,
    onEdit: (String) -> Unit,
    onRemove: (String) -> Unit,
    onReorder: (Int, Int) -> Unit,
    onSpeedChange: (Int) -> Unit,
    onChipToggle: (String, Boolean) -> Unit,
    onSaveRoute: () -> Any?,
    onUnsaveRoute: () -> Any?,
    onFinishNow: () -> Any?,
    composer: Composer,
    changed: Int,
    default: Int,
) {
    val content: @Composable () -> Unit = {
        drawRoutePlanContent(routePlan, onToggle, onStart, onCancel, onSwap, onRetry, onEdit, onRemove, onReorder,
            onSpeedChange, onChipToggle, onSaveRoute, onUnsaveRoute, onFinishNow)
    }
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, changed)
}
