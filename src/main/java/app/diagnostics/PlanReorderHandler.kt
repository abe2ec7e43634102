/*
 * Pointer-input handler that lets the item with this id be dragged vertically to reorder a shared
 * snapshot list. Drag start marks the item as dragging and records its starting index. Each drag
 * step moves the id within order as the accumulated offset passes the threshold. Drag end reports
 * the start and final index through onMove. draggingId and dragOffset are shared state that every
 * step updates.
 */
package app.diagnostics

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.foundation.gestures.detectDragGestures

internal class PlanReorderHandler(
    private val id: String,
    private val order: SnapshotStateList<String>,
    private val draggingId: MutableState<String?>,
    private val dragOffset: MutableState<Float>,
    private val dragIndex: MutableState<Int>,
    private val onMove: (Int, Int) -> Unit,
    private val threshold: Float
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            { _ -> onDragStart() },
            { onDragEnd() },
            { onDragCancel() },
            { change, dragAmount -> onDrag(change, dragAmount) }
        )
    }

    private fun onDragStart() {
        draggingId.value = id
        dragOffset.value = 0.0f
        // This is the starting index; it is -1 if the id is absent, which later suppresses onMove.
        dragIndex.value = order.indexOf(id)
    }

    private fun onDragEnd() {
        val index = order.indexOf(id)
        // Report the move only when the item actually changed position and is still in the list.
        if (index != dragIndex.value && dragIndex.value >= 0 && index >= 0) {
            onMove(dragIndex.value, index)
        }
        draggingId.value = null
        dragOffset.value = 0.0f
    }

    /**
     * Cancel clears the drag state without calling onMove, even though order may already show the
     * moved position.
     */
    private fun onDragCancel() {
        draggingId.value = null
        dragOffset.value = 0.0f
    }

    private fun onDrag(change: PointerInputChange, dragAmount: Offset) {
        // Consuming the change keeps other pointer handlers from acting on this drag.
        change.consume()
        dragOffset.value = dragOffset.value + dragAmount.y
        var index = order.indexOf(id)
        // Shift the dragged item one slot for every full threshold of accumulated vertical offset.
        while (dragOffset.value > threshold && index >= 0 && index < order.size - 1) {
            order.removeAt(index)
            index++
            order.add(index, id)
            dragOffset.value = dragOffset.value - threshold
        }
        // Moving up mirrors this; the remainder keeps the visual offset relative to the new slot.
        while (dragOffset.value < -threshold && index > 0) {
            order.removeAt(index)
            order.add(index - 1, id)
            index--
            dragOffset.value = dragOffset.value + threshold
        }
    }
}
