/*
 * Packs the 256 blocks into a bitmap and compresses it in memory.
 */
package org.valnobex.controller.ui

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import org.valnobex.controller.model.Frame
import org.valnobex.controller.model.HEIGHT
import org.valnobex.controller.model.PIXELS
import org.valnobex.controller.model.WIDTH

// Renders a frame to PNG bytes, each block as one opaque gray pixel.
internal suspend fun framePngBytes(frame: Frame?): ByteArray {
  // A null frame throws IllegalStateException, so IMAGE export needs one.
  val frame = checkNotNull(frame)
  // Render at 16×16, one pixel per block.
  val pixelInts = IntArray(PIXELS) { index ->
    val v = frame[index]
    (0xFF shl 24) or (v shl 16) or (v shl 8) or v           // ARGB: opaque gray
  }

  // Index i lands at x = i % 16, y = i / 16, matching the layout decodeFrame reads.
  val bitmap = Bitmap.createBitmap(
    pixelInts,
    WIDTH,
    HEIGHT,
    Bitmap.Config.ARGB_8888,
  )
  val stream = ByteArrayOutputStream()
  bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
  return stream.toByteArray()
}
