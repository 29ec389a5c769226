/*
 * Converts messages to and from a little-endian layout with a fixed header. It also builds START,
 * AUTH and frame messages. Frame building picks a packed, delta or raw form of a 256-byte image,
 * sized against an optional base frame tagged with its sequence. Decoding rejects any buffer whose
 * header or declared length does not match.
 */
package org.valnobex.stream

import java.nio.ByteBuffer
import java.nio.ByteOrder

object Wire {
    /**
     * 2 magic + version + kind + 4 sequence + 2 length bytes.
     */
    const val HEADER = 10
    /**
     * Equals the largest DELTA payload: 6 + 256 * 2.
     */
    const val MAX_PAYLOAD = 518

    // Header: magic "OS", version 1, kind id, sequence (int), payload length (short), all little-endian.
    fun encode(message: Message): ByteArray {
        require(message.payload.size <= MAX_PAYLOAD)
        return ByteBuffer.allocate(HEADER + message.payload.size).order(ByteOrder.LITTLE_ENDIAN)
            .put('O'.code.toByte()).put('S'.code.toByte()).put(1).put(message.kind.id.toByte())
            .putInt(message.sequence).putShort(message.payload.size.toShort()).put(message.payload).array()
    }

    fun decode(bytes: ByteArray): Message {
        require(bytes.size in HEADER..(HEADER + MAX_PAYLOAD))
        val input = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        require(input.get() == 'O'.code.toByte() && input.get() == 'S'.code.toByte() && input.get() == 1.toByte())
        // The kind byte is read unsigned, and id 1 maps to the first entry; 0 or above 16 throws.
        val kind = Kind.entries.getOrNull((input.get().toInt() and 0xff) - 1) ?: throw IllegalArgumentException("Unknown stream message")
        val sequence = input.int
        val size = input.short.toInt() and 0xffff
        // Trailing or missing bytes fail here, since the length must match the remainder exactly.
        require(size == input.remaining())
        return Message(kind, sequence, ByteArray(size).also(input::get))
    }

    // Picks the smallest encoding: packed 1-bit MONO, DELTA against a base frame, or RAW.
    fun frame(sequence: Int, pixels: ByteArray, base: Pair<Int, ByteArray>?): Message {
        require(pixels.size == 256)
        require(base == null || base.second.size == 256)
        val changes = base?.let { old -> pixels.indices.filter { old.second[it] != pixels[it] } }
        // A 4-byte base sequence, a 2-byte count, then 2 bytes per change; 10 changes give 26.
        // Without a base, the size is MAX_VALUE, so MONO's check passes.
        val deltaSize = changes?.let { 6 + it.size * 2 } ?: Int.MAX_VALUE
        if (pixels.all { it == 0.toByte() || it == 255.toByte() } && 32 <= deltaSize) {
            return Message(Kind.MONO, sequence, ByteArray(32) { byte ->
                var value = 0
                // Most significant bit first, so pixel byte*8 lands in bit 7.
                repeat(8) { bit -> value = value shl 1 or if (pixels[byte * 8 + bit] == 0.toByte()) 0 else 1 }
                value.toByte()
            })
        }
        // Strictly under 256 allows at most 124 changes (6 + 248 = 254).
        return if (base != null && changes != null && deltaSize < 256) {
            val payload = ByteBuffer.allocate(deltaSize).order(ByteOrder.LITTLE_ENDIAN).putInt(base.first).putShort(changes.size.toShort())
            changes.forEach { payload.put(it.toByte()).put(pixels[it]) }
            Message(Kind.DELTA, sequence, payload.array())
        } else Message(Kind.RAW, sequence, pixels.copyOf())
    }

    fun start(sequence: Int, fps: Int, recovery: Recovery) = Message(
        Kind.START,
        sequence,
        byteArrayOf(fps.also { require(it in 1..30) }.toByte(), recovery.ordinal.toByte())
    )

    fun authenticate(token: String): Message {
        // Sent as 64 ASCII bytes with sequence 0.
        require(token.matches(Regex("[a-f0-9]{64}")))
        return Message(Kind.AUTH, 0, token.encodeToByteArray())
    }
}
