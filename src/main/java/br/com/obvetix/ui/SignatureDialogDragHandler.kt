/*
 * Records freehand strokes from drag gestures into two shared Compose states, the stroke in
 * progress and the list of finished strokes. A drag start begins a stroke at its first point, each
 * move appends the pointer position, and drag end adds the stroke to the finished list and clears
 * it.
 */
package br.com.obvetix.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Helper class for managing drag gestures on the signature dialog canvas.
 */
internal class SignatureDialogDragHandler(
    private val currentPath: MutableState<List<Offset>>,
    private val paths: MutableState<List<List<Offset>>>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // No cancel handler is passed, so after a cancelled drag the gathered points stay in
        // currentPath until the next drag start replaces them.
        detectDragGestures(
            onDragStart = { offset ->
                currentPath.value = listOf(offset)
            },
            onDragEnd = {
                paths.value = paths.value + listOf(currentPath.value)
                currentPath.value = emptyList()
            },
            onDrag = { change, _ ->
                change.consume()
                currentPath.value = currentPath.value + change.position
            },
        )
    }
}
