/*
 * Picks the bytes for the chosen export format, then hands them to write on the caller's
 * coroutine.
 */
package org.valnobex.controller.ui

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.valnobex.controller.model.Frame
import org.valnobex.oml.OmlCompiler

// Encodes the frame (or the playground) in the chosen format and writes it to `uri`;
// nothing is written when compilation yields no binary.
internal suspend fun PlatformTools.exportTo(
  format: ExportFormat,
  frame: Frame?,
  uri: Uri,
) {
  val bytes = when (format) {
    // SOURCE always yields bytes, falling back to state.value.source when there is no frame.
    ExportFormat.SOURCE ->
      // With a frame: its generated source; otherwise the playground source.
      frame?.let { imageSource(it) }?.encodeToByteArray()
        ?: state.value.source.encodeToByteArray()

    ExportFormat.BYTECODE ->
      // With a frame: compiles its generated source; otherwise compiles the playground.
      if (frame != null) {
        OmlCompiler.compile(imageSource(frame)).binary ?: return
      } else {
        compileCurrent() ?: return
      }

    // PNG encoding is CPU-bound, so it runs on Dispatchers.Default; a null frame throws there.
    ExportFormat.IMAGE ->
      withContext(Dispatchers.Default) { framePngBytes(frame) }
  }
  write(uri, bytes)
}
