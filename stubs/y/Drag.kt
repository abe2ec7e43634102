// Alias: detectDragGestures under its short name (androidx.compose.foundation.gestures).
package y

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.t(
    a: (Offset) -> Unit,
    b: () -> Unit,
    c: () -> Unit,
    d: (PointerInputChange, Offset) -> Unit,
) = detectDragGestures(a, b, c, d)
