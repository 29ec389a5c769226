/*
 * Turns one pointer's press and drag into grid indices from toPixel, reading each callback from
 * its State at the moment of use so the latest lambda runs.
 */
package org.valnobex.controller.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope
import org.valnobex.controller.model.HEIGHT
import org.valnobex.controller.model.WIDTH

/**
 * Tracks one press-and-drag on the matrix grid. [onStart] gets the cell under the first
 * touch, [onMove] the cell for every further event of that pointer while it stays pressed,
 * and [onFinish] runs once the drag ends or is cancelled.
 */
internal suspend fun AwaitPointerEventScope.matrixGridGesture(
    scope: PointerInputScope,
    onStart: State<((Int) -> Unit)?>,
    onMove: State<((Int) -> Unit)?>,
    onFinish: State<(() -> Unit)?>,
) {
    // Passing false lets a press that another handler has already consumed still start the
    // gesture.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    onStart.value?.invoke(toPixel(scope, down.position))
    try {
        while (true) {
            val event = awaitPointerEvent()
            // Only the pointer that pressed first is followed. Other fingers are ignored.
            val change = event.changes.firstOrNull { it.id == down.id }
            // The drag ends when that pointer is lifted or its change is absent.
            if (change == null || !change.pressed) break
            change.consume()
            onMove.value?.invoke(toPixel(scope, change.position))
        }
    } finally {
        // Because this runs in finally, cancellation of the coroutine still reports the end.
        onFinish.value?.invoke()
    }
}

/**
 * Maps a touch position to the index y * 16 + x of the matrix cell under it, as MatrixGrid does;
 * a position off the grid is coerced onto its edge cell.
 */
private fun toPixel(scope: PointerInputScope, position: Offset): Int {
    val x = (position.x * WIDTH / scope.size.width).toInt().coerceIn(0, 15)
    val y = (position.y * HEIGHT / scope.size.height).toInt().coerceIn(0, 15)
    return y * WIDTH + x
}
