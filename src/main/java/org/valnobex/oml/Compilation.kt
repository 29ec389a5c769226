/*
 * Holds the compiled binary, null on failure, with diagnostics and an instruction count.
 */
package org.valnobex.oml

data class Compilation(val binary: ByteArray?, val diagnostics: List<Diagnostic>, val instructions: Int = 0)
