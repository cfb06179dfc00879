package br.com.obvetix.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Helper for drag gestures on the positioning overlay.
 */
internal class SignatureMovementDragHandler(
    private var posX: Float,
    private val boxW: Float,
    private var posY: Float,
    private val boxH: Float,
    private val onPosChanged: (Float, Float) -> Unit,
) : PointerInputEventHandler {
    /**
     * posX and posY start where the handler is built and follow each reported position, so each
     * drag delta moves the signature on from where the last one left it. The result is a fraction
     * of the box, clamped to 0.05..0.95; for example, 100 + 20 over 400 gives 0.3.
     */
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDrag = { change, dragAmount ->
                change.consume()
                val newX = ((dragAmount.x + posX) / boxW).coerceIn(0.05f, 0.95f)
                val newY = ((dragAmount.y + posY) / boxH).coerceIn(0.05f, 0.95f)
                posX = newX * boxW
                posY = newY * boxH
                onPosChanged(newX, newY)
            },
        )
    }
}
