/*
 * Holds the edited frame and a bounded undo/redo history. beginStroke starts a stroke, strokeTo
 * draws lines from it and endStroke commits it as one undo step holding the pre-stroke frame.
 * beginStroke, replace and undo close any open stroke first. Every recorded change clears the redo
 * stack.
 */
package org.valnobex.controller.model

import kotlin.collections.ArrayDeque

class MatrixEditor {
    var frame = Frame.filled()
        private set

    val canUndo get() = undo.isNotEmpty()
    val canRedo get() = redo.isNotEmpty()

    /**
     * Frame as it was before the open stroke; null when no stroke is open.
     */
    private var beforeStroke: Frame? = null
    /**
     * Last cell painted in the open stroke; strokeTo ignores input while this is null.
     */
    private var lastIndex: Int? = null
    private val undo = ArrayDeque<Frame>()
    private val redo = ArrayDeque<Frame>()

    fun beginStroke(index: Int, brightness: Int) {
        endStroke()
        beforeStroke = frame
        lastIndex = index
        frame = frame.with(index, brightness)
    }

    fun strokeTo(index: Int, brightness: Int) {
        val start = lastIndex ?: return
        // Bresenham line from the last painted cell to the new one on the 16x16 grid.
        var x = start % WIDTH
        var y = start / WIDTH
        val targetX = index % WIDTH
        val targetY = index / WIDTH
        val dx = kotlin.math.abs(targetX - x)
        // dy stays negative so that error balances both axes. From (0,0) to (3,1), dx=3, dy=-1 and
        // error=2, and the loop paints (0,0), (1,0), (2,1) and (3,1).
        val dy = -kotlin.math.abs(targetY - y)
        val stepX = if (x < targetX) 1 else -1
        val stepY = if (y < targetY) 1 else -1
        var error = dx + dy

        while (true) {
            // This repaints the start cell too; with leaves the frame unchanged when the
            // brightness already matches.
            frame = frame.with(y * WIDTH + x, brightness)
            if (x == targetX && y == targetY) {
                lastIndex = index
                return
            }
            val doubled = 2 * error
            if (doubled >= dy) { error += dy; x += stepX }
            if (doubled <= dx) { error += dx; y += stepY }
        }
    }

    fun endStroke() {
        val before = beforeStroke
        beforeStroke = null
        lastIndex = null
        // A stroke that left the frame unchanged adds no undo step.
        if (before != null && before != frame) record(before)
    }

    fun replace(next: Frame) {
        endStroke()
        if (next == frame) return
        record(frame)
        frame = next
    }

    fun undo() {
        endStroke()
        if (undo.isEmpty()) return
        redo.addLast(frame)
        frame = undo.removeLast()
    }

    fun redo() {
        if (redo.isEmpty()) return
        undo.addLast(frame)
        frame = redo.removeLast()
    }

    private fun record(previous: Frame) {
        // Caps history at 32 steps by dropping the oldest.
        if (undo.size == 32) undo.removeFirst()
        undo.addLast(previous)
        redo.clear()
    }
}
