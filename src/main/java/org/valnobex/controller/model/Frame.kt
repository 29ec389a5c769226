/*
 * Immutable 16x16 brightness image with one byte per cell. Input arrays are copied when a Frame is
 * built, and toBytes returns a copy, so callers can't change a Frame's pixels. with returns a new
 * Frame for each change, and equality and hashing compare the pixel contents.
 */
package org.valnobex.controller.model

class Frame private constructor(private val pixels: ByteArray) {

    /**
     * Masking with 0xff reads the signed byte as 0..255, so a stored byte of -1 reads as 255.
     */
    operator fun get(index: Int): Int = pixels[index].toInt() and 0xff

    fun with(index: Int, brightness: Int): Frame {
        require(index in 0..<PIXELS && brightness in 0..255)
        // Returns the same instance when nothing changes, which avoids an array copy.
        if (get(index) == brightness) return this
        return Frame(pixels.copyOf().also { it[index] = brightness.toByte() })
    }

    fun toBytes(): ByteArray = pixels.copyOf()

    override fun equals(other: Any?): Boolean =
        other is Frame && pixels.contentEquals(other.pixels)

    override fun hashCode(): Int = pixels.contentHashCode()

    companion object {
        fun fromBytes(pixels: ByteArray): Frame {
            require(pixels.size == PIXELS)
            return Frame(pixels.copyOf())
        }

        fun filled(brightness: Int = 0): Frame {
            require(brightness in 0..255)
            return Frame(ByteArray(PIXELS) { brightness.toByte() })
        }

        fun fromHex(hex: String): Frame {
            // Takes exactly 512 lowercase hex characters, two per cell, so "ff" becomes 255;
            // uppercase is rejected.
            require(hex.length == PIXELS * 2 && hex.all { it in '0'..'9' || it in 'a'..'f' })
            return Frame(ByteArray(PIXELS) { i ->
                ((hex[i * 2].digitToInt(16) shl 4) + hex[i * 2 + 1].digitToInt(16)).toByte()
            })
        }
    }
}
