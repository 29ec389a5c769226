/*
 * App lifecycle: reset, pause, update by time in milliseconds, render to bytes.
 */
package org.valnobex.simulator

interface MatrixApplication {
    fun reset()
    fun pause(paused: Boolean)
    fun update(timeMs: Long)
    fun render(): ByteArray
}
