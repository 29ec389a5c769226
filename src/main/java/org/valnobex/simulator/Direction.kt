/*
 * The four moves on the 16x16 grid as steps in x and y; y grows downwards, as in the cell index
 * y * 16 + x.
 */
package org.valnobex.simulator

enum class Direction(val dx: Int, val dy: Int) {
    UP(0, -1),
    DOWN(0, 1),
    LEFT(-1, 0),
    RIGHT(1, 0),
}
