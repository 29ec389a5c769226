/*
 * Builds a binary for a frame, or for the current source when no frame is given, writes it with
 * its source under a sanitised id, then calls refreshLocal.
 */
package org.valnobex.controller.ui

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.valnobex.controller.model.Frame
import org.valnobex.oml.OmlCompiler

/** Stores [frame] (or the current source when null) as a local image named [id]. */
internal suspend fun PlatformTools.saveLocalImage(frame: Frame?, id: String) {
    val source = frame?.let { imageSource(it) } ?: state.value.source
    // With no frame, compileCurrent supplies the binary; otherwise buildBinary runs on the Default
    // dispatcher so the compile stays off the caller's thread.
    val binary = if (frame == null) compileCurrent()
        else withContext(Dispatchers.Default) { buildBinary(source) }
    // A null binary ends the call before anything is written.
    if (binary == null) return
    val safe = safeId(id)
    withContext(Dispatchers.IO) { writeLocal(safe, source, binary) }
    refreshLocal()
}

// The binary of the source, or null when it has errors.
private fun buildBinary(source: String): ByteArray? = OmlCompiler.compile(source).binary

// Writes `<safe>.oml` and its bytecode `<safe>.omb` to files, which is made on demand.
private fun PlatformTools.writeLocal(safe: String, source: String, binary: ByteArray) {
    files.mkdirs()
    File(files, "$safe.oml").writeText(source)
    File(files, "$safe.omb").writeBytes(binary)
}
