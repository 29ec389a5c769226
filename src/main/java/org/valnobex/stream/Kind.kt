/*
 * Numbers message kinds for the header byte; decoding requires each id to equal its position plus
 * one.
 */
package org.valnobex.stream

enum class Kind(val id: Int) {
    START(1), STOP(2), RAW(3), MONO(4), DELTA(5),
    CLEAR(6), BRIGHTNESS(7), SOUND(8), MUTE(9), INPUT(10),
    STATUS(11), ACK(12), ERROR(13), PING(14), PONG(15), AUTH(16)
}
