/*
 * Jobs C1-C3 of the `oml` command line, run as the script runs it: CliKt's main in its own JVM
 * (main ends with exitProcess), so each run gives its status, stdout and stderr.
 */
package org.valnobex.oml

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/**
 * Each test runs the command line in a separate JVM, with a temporary folder as its working
 * directory.
 */
class CliTest {
    @get:Rule val dir = TemporaryFolder()

    private data class Run(val status: Int, val out: String, val err: String)

    /**
     * Starts the current JVM's java binary with the same classpath and CliKt as the main class.
     * Both streams are read to their end before waitFor, and are trimmed so that trailing newlines
     * don't matter.
     */
    private fun oml(vararg args: String): Run {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "org.valnobex.oml.CliKt", *args)
            .directory(dir.root).start()
        val out = process.inputStream.bufferedReader().readText()
        val err = process.errorStream.bufferedReader().readText()
        return Run(process.waitFor(), out.trim(), err.trim())
    }

    /**
     * Returns only the file name, which resolves because dir.root is the child's working
     * directory.
     */
    private fun source(name: String, text: String) = dir.newFile(name).apply { writeText(text) }.name

    @Test fun compileWritesOmbBesideSourceRefusesOverwriteAndReportsDiagnostics() {
        val prog = source("prog.oml", "OML 1.0\nFPS 10\nFILL 255\nPRESENT\n")
        // The output name is printed. FPS, FILL and PRESENT, plus the appended STOP, make 4
        // instructions.
        assertEquals(Run(0, "prog.omb", ""), oml("compile", prog))
        assertEquals(4, Bytecode.decode(File(dir.root, "prog.omb").readBytes()).instructions.size)
        // prog.omb now exists, so a second compile exits with status 1.
        assertEquals(1, oml("compile", prog).status)
        val bad = source("bad.oml", "OML 1.0\nFPS 40\n")
        assertEquals(Run(1, "", "2:5 range Expected an integer in 1..30"), oml("compile", bad))
    }

    @Test fun validatePrintsTheBinarySize() {
        val prog = source("prog.oml", "OML 1.0\nCLEAR\nWAIT 1s\n")
        // validate reports the binary's size but writes no file.
        assertEquals(Run(0, "OK, 27 bytes", ""), oml("validate", prog))
        assertTrue(!File(dir.root, "prog.omb").exists())
    }

    @Test fun inspectListsOpcodesAndRejectsDamageAndBadUsage() {
        val binary = OmlCompiler.compile("OML 1.0\nFPS 5\nNOTE 440 100ms\n").binary!!
        File(dir.root, "prog.omb").writeBytes(binary)
        assertEquals(Run(0, "OMB 1, FPS 10, 3 instructions\n1 FPS\n2 NOTE\n3 STOP", ""), oml("inspect", "prog.omb"))
        // Incrementing the second-to-last byte breaks the checksum, which inspect reports as OMB
        // CRC32 with status 1.
        File(dir.root, "bad.omb").writeBytes(binary.copyOf().also { it[it.size - 2]++ })
        assertEquals(Run(1, "", "OMB CRC32"), oml("inspect", "bad.omb"))
        // With the file argument missing, inspect exits with status 2 and prints the usage on
        // stderr.
        val usage = oml("inspect")
        assertEquals(2, usage.status)
        assertTrue(usage.err.startsWith("Usage: oml"))
    }
}
