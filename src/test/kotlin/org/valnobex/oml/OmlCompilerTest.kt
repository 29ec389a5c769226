/*
 * The compiler's rules and error paths: diagnostics from each stage, the optimizer's rewrites of
 * MATRIX frames (smaller, same picture), and decoding of damaged bytecode.
 */
package org.valnobex.oml

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.valnobex.oml.Bytecode.Instruction
import org.valnobex.oml.Bytecode.Op
import org.valnobex.simulator.Simulator

class OmlCompilerTest {
    private fun fault(body: String, header: String = "OML 1.0") =
        OmlCompiler.compile("$header\n$body").diagnostics.single().let { "${it.line}:${it.column} ${it.code}" }

    @Test fun diagnosticsNameTheFaultyTokenAtEachStage() {
        // The header is checked first, so a bad version is reported at 1:1.
        assertEquals("1:1 version", fault("CLEAR", "OML 1.00"))
        // Column 10 is the opening quote of the string, the token that holds the unknown escape.
        assertEquals("2:10 escape", fault("TEXT 0 0 \"a\\q\" 255"))
        assertEquals("3:3 block", fault("CLEAR\n  LOOP 2\n  CLEAR"))
        assertEquals("2:6 time", fault("WAIT 3601s"))
        // 3600 s is accepted, while 3601 s is refused at its number, column 6.
        assertTrue(OmlCompiler.compile("OML 1.0\nWAIT 3600s").diagnostics.isEmpty())
        assertEquals("3:3 frame", fault("FRAME\n  WAIT 1s\nEND"))
        assertEquals("2:1 opcode", fault("BLINK"))
    }

    /**
     * Builds a 16 by 16 MATRIX DEC block from pixel(x, y), with one row of 16 values per line.
     */
    private fun matrix(pixel: (Int, Int) -> Int) =
        "MATRIX DEC\n" + (0..15).joinToString("") { y -> (0..15).joinToString(" ", postfix = "\n") { x -> "${pixel(x, y)}" } } + "END\n"

    @Test fun optimizerShrinksMatrixFramesAndKeepsThePicture() {
        // Two equal diagonal frames, then the same diagonal with one extra pixel of level 7 at x
        // 3, y 0.
        val source = "OML 1.0\nCLEAR\n" + matrix { x, y -> if (x == y) 255 else 0 } + matrix { x, y -> if (x == y) 255 else 0 } +
            matrix { x, y -> if (x == y) 255 else if (x == 3 && y == 0) 7 else 0 } + "PRESENT\n"
        val plain = OmlCompiler.compile(source, optimize = false).binary!!
        val small = OmlCompiler.compile(source).binary!!
        // The optimizer turns the three MATRIX blocks into one MONO and one DELTA.
        assertEquals(listOf(Op.CLEAR, Op.MONO, Op.DELTA, Op.PRESENT, Op.STOP), Bytecode.decode(small).instructions.map { it.op })
        assertTrue(small.size < plain.size / 10)
        // tick(0) draws what each program shows at time 0. Both binaries must give the same bytes,
        // and index 3 holds the level 7 pixel.
        val frames = listOf(plain, small).map { Simulator(Bytecode.decode(it)).apply { tick(0) }.getState().frame }
        assertArrayEquals(frames[0], frames[1])
        assertEquals(7, frames[1][3].toInt())
    }

    /**
     * Encodes the instructions, lets patch alter the bytes, then decodes. Returns the exception's
     * message, or null when decoding succeeds.
     */
    private fun damage(vararg instructions: Instruction, patch: (ByteArray) -> Unit = {}) =
        runCatching { Bytecode.decode(Bytecode.encode(instructions.toList()).also(patch)) }.exceptionOrNull()?.message

    @Test fun decodeRejectsDamagedPrograms() {
        // Each case must fail with exactly its message; a decode that succeeds gives null, which
        // fails the comparison.
        val stop = Instruction(Op.STOP)
        assertEquals("Arguments at 20", damage(Instruction(Op.PIXEL, byteArrayOf(16, 0, 1)), stop))
        // An END with no block open before it.
        assertEquals("Unmatched END", damage(Instruction(Op.END), stop))
        assertEquals("OMB termination or flags", damage(Instruction(Op.LOOP, byteArrayOf(1, 0)), stop))
        assertEquals("OMB termination or flags", damage(Instruction(Op.SOUND_STOP), stop) { it[6] = 0 })
        assertEquals("Truncated instruction at 20", damage(Instruction(Op.DELTA, byteArrayOf(5, 0, 1)), stop))
    }
}
