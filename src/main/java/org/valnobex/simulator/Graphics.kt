/*
 * Holds a 16x16 frame with one byte per pixel in row-major order and draws lines, rectangles,
 * circles and 3x5 text into it. It also shifts, rotates, flips and inverts the whole frame. All
 * drawing goes through pixel, which silently drops off-grid points. The constructor, frame and
 * load copy arrays, so the buffer is never shared.
 */
package org.valnobex.simulator

import kotlin.experimental.inv
import kotlin.math.abs

class Graphics(initial: ByteArray = ByteArray(256)) {
    private val data = initial.copyOf().also { require(it.size == 16 * 16) }
    fun frame(): ByteArray = data.copyOf()
    fun load(frame: ByteArray) { require(frame.size == data.size); frame.copyInto(data) }
    fun fill(value: Int) = data.fill(value.toByte())
    /**
     * Reads back unsigned 0..255, and off-grid reads give 0.
     */
    fun get(x: Int, y: Int): Int = if (inside(x, y)) data[y * 16 + x].toInt() and 0xff else 0
    fun pixel(x: Int, y: Int, value: Int) { if (inside(x, y)) data[y * 16 + x] = value.toByte() }
    /**
     * Bresenham walk with endpoints limited to -128..127; for example, (0,0) to (3,1) plots (0,0),
     * (1,0), (2,1), (3,1).
     */
    fun line(startX: Int, startY: Int, endX: Int, endY: Int, value: Int) { if (listOf(startX, startY, endX, endY).any { it !in -128..127 }) return; var x = startX; var y = startY; val dx = abs(endX - x); val dy = -abs(endY - y); val sx = if (x < endX) 1 else -1; val sy = if (y < endY) 1 else -1; var error = dx + dy; while (true) { pixel(x, y, value); if (x == endX && y == endY) return; val twice = error * 2; if (twice >= dy) { error += dy; x += sx }; if (twice <= dx) { error += dx; y += sy } } }
    /**
     * Outline mode draws only the first and last rows and columns.
     */
    fun rect(x: Int, y: Int, width: Int, height: Int, value: Int, solid: Boolean) { if (x !in -128..127 || y !in -128..127 || width !in 1..16 || height !in 1..16) return; for (row in 0 until height) for (col in 0 until width) if (solid || row == 0 || row == height - 1 || col == 0 || col == width - 1) pixel(x + col, y + row, value) }
    /**
     * In outline mode a disc point is kept only when one of its four neighbours lies outside the
     * disc, so radius 0 draws just the centre.
     */
    fun circle(x: Int, y: Int, radius: Int, value: Int, solid: Boolean) { if (x !in -128..127 || y !in -128..127 || radius !in 0..15) return; for (dy in -radius..radius) for (dx in -radius..radius) if (includes(radius, dx, dy) && (solid || !includes(radius, dx - 1, dy) || !includes(radius, dx + 1, dy) || !includes(radius, dx, dy - 1) || !includes(radius, dx, dy + 1))) pixel(x + dx, y + dy, value) }
    private fun includes(radius: Int, dx: Int, dy: Int) = dx * dx + dy * dy <= radius * radius
    /**
     * Glyph row r, column c is bit 14 - 3r - c, and characters sit 4 pixels apart.
     */
    fun text(x: Int, y: Int, text: String, value: Int) { if (x !in -128..127 || y !in -128..127 || text.length > 20) return; text.forEachIndexed { index, char -> val bits = glyph(char.uppercaseChar()); for (row in 0 until 5) for (col in 0 until 3) if (bits and (1 shl (14 - row * 3 - col)) != 0) pixel(x + index * 4 + col, y + row, value) } }
    /**
     * Copies from a snapshot; dx = 1 moves content right and blanks column 0, and shifts beyond
     * ±15 clear everything.
     */
    fun shift(dx: Int, dy: Int) { if (dx !in -15..15 || dy !in -15..15) { fill(0); return }; val source = frame(); for (y in 0 until 16) for (x in 0 until 16) { val sx = x - dx; val sy = y - dy; pixel(x, y, if (inside(sx, sy)) source[sy * 16 + sx].toInt() else 0) } }
    /**
     * quarters and 3 turns -1 into three turns, and each turn maps (x, y) to (15 - y, x), a
     * clockwise quarter turn.
     */
    fun rotate(quarters: Int) { val turns = quarters and 3; repeat(turns) { val before = frame(); for (y in 0 until 16) for (x in 0 until 16) pixel(15 - y, x, before[y * 16 + x].toInt()) } }
    fun flip(vertical: Boolean) { val before = frame(); for (y in 0 until 16) for (x in 0 until 16) { val target = if (vertical) (15 - y) * 16 + x else y * 16 + (15 - x); data[target] = before[y * 16 + x] } }
    fun invert() { for (i in data.indices) data[i] = data[i].inv() }
    private fun inside(x: Int, y: Int) = x in 0..15 && y in 0..15
    private fun glyph(char: Char): Int = when (char) { in 'A'..'Z' -> letters[char - 'A']; in '0'..'9' -> numbers[char - '0']; '.' -> 0b010; ' ' -> 0; else -> 0b111001010010000 }
    // 3x5 glyph bitmaps: five rows of three bits each, top row in the highest bits
    private companion object { val letters = intArrayOf(11245, 27566, 14627, 27502, 31143, 31140, 14699, 23533, 29847, 4682, 23469, 18727, 24557, 24573, 11114, 27556, 11131, 27565, 14542, 29842, 23407, 23402, 23549, 23213, 23186, 29351); val numbers = intArrayOf(31599, 13463, 29351, 29647, 23497, 31183, 31215, 29257, 31727, 31695) }
}
