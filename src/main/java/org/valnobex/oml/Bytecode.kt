/*
 * Reads and writes OMB programs: a 20-byte header followed by a body of opcode bytes, each
 * followed by its argument bytes. encode joins the instructions into a body, derives the sound
 * flag, and prefixes the body length and its CRC32. decode checks the size, the fixed header
 * bytes, the length and the CRC first. It then walks the body, sizing each instruction from Op or
 * from a count byte, checking its arguments and loop nesting, and finally requiring a closing
 * STOP.
 */
package org.valnobex.oml

import java.io.ByteArrayOutputStream
import java.util.zip.CRC32

/** OMB container read/write: the 20-byte header, instruction stream and
 *  validation. */
object Bytecode {
    const val MAX_SIZE = 16384
    const val HEADER = 20
    /** Waits, fades and durations top out at one hour. */
    const val MAX_TIME = 3600000

    /**
     * id is the opcode byte and length is the fixed argument size, where -1 means the size is read
     * from the stream. decode looks opcodes up as entries[id - 1], so entries must stay in id
     * order from 0x01 with no gaps.
     */
    enum class Op(val id: Int, val length: Int) {
        CLEAR(0x01, 0),
        FILL(0x02, 1),
        PIXEL(0x03, 3),
        RAW(0x04, 256),
        BRIGHTNESS(0x05, 1),
        FPS(0x06, 1),
        WAIT(0x07, 4),
        PRESENT(0x08, 0),
        NOTE(0x09, 6),
        LOOP(0x0a, 2),
        END(0x0b, 0),
        STOP(0x0c, 0),
        LINE(0x0d, 5),
        RECT(0x0e, 5),
        FILL_RECT(0x0f, 5),
        CIRCLE(0x10, 4),
        FILL_CIRCLE(0x11, 4),
        SHIFT(0x12, 2),
        ROTATE(0x13, 1),
        INVERT(0x14, 0),
        FADE(0x15, 5),
        MONO(0x16, 32),
        DELTA(0x17, -1),
        TEXT(0x18, -1),
        POWER(0x19, 1),
        SOUND_STOP(0x1a, 0),
        SILENCE(0x1b, 4),
        FLIP(0x1c, 1),
        FRAME(0x1d, 4),
    }

    /**
     * data holds only the argument bytes; the opcode byte is not included.
     */
    data class Instruction(val op: Op, val data: ByteArray = ByteArray(0)) {
        fun u(index: Int) = data[index].toInt() and 0xff
        fun s(index: Int) = data[index].toInt()
        /**
         * Little-endian 16-bit read, so bytes 0xE8 0x03 give 1000.
         */
        fun word(index: Int = 0) = u(index) or (u(index + 1) shl 8)
        /**
         * Values of 2^31 or more wrap negative as Int and then fail the positive ranges in valid.
         */
        fun time(index: Int = 0) = le32(data, index).toInt()
    }

    data class Program(val fps: Int, val flags: Int, val instructions: List<Instruction>)

    /**
     * Combines four bytes little-endian into a Long without sign extension, so bytes 01 00 00 00
     * give 1.
     */
    fun le32(data: ByteArray, offset: Int) = (0 until 4).fold(0L) { acc, i -> acc or ((data[offset + i].toLong() and 0xffL) shl (8 * i)) }

    fun bytes(value: Long, count: Int) = ByteArray(count) { (value shr (8 * it)).toByte() }

    private fun crc(data: ByteArray, offset: Int, length: Int) = CRC32().apply { update(data, offset, length) }.value

    /**
     * decode requires the header flag byte to equal this value, which is 1 when any sound opcode
     * is present.
     */
    private fun flags(instructions: List<Instruction>) = if (instructions.any {
            it.op == Op.NOTE || it.op == Op.SILENCE || it.op == Op.SOUND_STOP
        }
    ) 1 else 0

    /**
     * Arguments are written as given, and only the total size is checked.
     */
    internal fun encode(instructions: List<Instruction>): ByteArray {
        val body = instructions.fold(ByteArrayOutputStream()) { out, i ->
            out.write(i.op.id)
            out.write(i.data)
            out
        }.toByteArray()
        require(HEADER + body.size <= MAX_SIZE)
        // Magic and version, flags, fixed fields, fps always 10, a zero byte, then the 4-byte body
        // length. Together with the CRC this makes 20 bytes.
        val header = byteArrayOf(0x4f, 0x4d, 0x42, 0, 1, 1, flags(instructions).toByte(), 0x10, 0x10, 1, 10, 0) +
            bytes(body.size.toLong(), 4)
        // The CRC covers only the body.
        return header + bytes(crc(body, 0, body.size), 4) + body
    }

    fun decode(binary: ByteArray): Program {
        // At least one body byte is required, so later the list is never empty and last() cannot
        // throw.
        require(binary.size in (HEADER + 1)..MAX_SIZE) { "OMB size" }
        require(binary.copyOfRange(0, 6).contentEquals(byteArrayOf(0x4f, 0x4d, 0x42, 0, 1, 1))) { "OMB version or magic" }
        val fps = binary[10].toInt()
        val flags = binary[6].toInt()
        require(flags in 0..1 && binary[7] == 0x10.toByte() && binary[8] == 0x10.toByte() && binary[9] == 1.toByte() &&
                fps in 1..30 && binary[11] == 0.toByte() && le32(binary, 12) == (binary.size - HEADER).toLong()
        ) { "OMB header" }
        require(crc(binary, HEADER, binary.size - HEADER) == le32(binary, 16)) { "OMB CRC32" }
        var index = HEADER
        var depth = 0
        val instructions = buildList {
            while (index < binary.size) {
                val at = index++
                val op = Op.entries.getOrNull((binary[at].toInt() and 0xff) - 1)
                    ?: throw IllegalArgumentException("Opcode at $at")
                val length = when (op) {
                    Op.DELTA -> {
                        require(index < binary.size) { "Truncated DELTA" }
                        (binary[index].toInt() and 0xff) * 2 + 1
                    }
                    Op.TEXT -> {
                        require(index + 4 <= binary.size) { "Truncated TEXT" }
                        (binary[index + 3].toInt() and 0xff) + 4
                    }
                    else -> op.length
                }
                // This cap limits DELTA to n ≤ 127, since 2·128+1 = 257 is rejected.
                require(length <= 256 && index + length <= binary.size) { "Truncated instruction at $at" }
                Instruction(op, binary.copyOfRange(index, index + length)).also { instruction ->
                    require(instruction.valid()) { "Arguments at $at" }
                    if (op == Op.LOOP) require(++depth <= 8) { "Loop nesting" }
                    if (op == Op.END) require(--depth >= 0) { "Unmatched END" }
                    // The index advances only after the instruction passes validation.
                    index += length
                    add(instruction)
                }
            }
        }
        // A depth of 0 means every LOOP has a matching END.
        require(instructions.last().op == Op.STOP && depth == 0 && flags(instructions) == flags) { "OMB termination or flags" }
        return Program(fps, flags, instructions)
    }

    /**
     * Only the listed opcodes are range-checked; all others accept any argument bytes.
     */
    private fun Instruction.valid() = when (op) {
        Op.PIXEL -> u(0) in 0..15 && u(1) in 0..15
        Op.FPS -> u(0) in 1..30
        Op.NOTE -> word(0) in 100..5000 && time(2) in 1..MAX_TIME
        Op.WAIT, Op.SILENCE -> time(0) in 1..MAX_TIME
        Op.FRAME -> time(0) in 0..MAX_TIME
        // Characters must be printable ASCII, from 32 to 126.
        Op.TEXT -> u(3) <= 20 && data.drop(4).all { it in 32..126 }
        Op.RECT, Op.FILL_RECT -> u(2) in 1..16 && u(3) in 1..16
        Op.CIRCLE, Op.FILL_CIRCLE -> u(2) in 0..15
        // Signed reads, so 0xF1 is treated as -15.
        Op.SHIFT -> s(0) in -15..15 && s(1) in -15..15
        Op.ROTATE -> u(0) in 1..3
        // The FADE duration starts at argument offset 1.
        Op.FADE -> time(1) in 1..MAX_TIME
        Op.POWER, Op.FLIP -> u(0) in 0..1
        else -> true
    }
}
