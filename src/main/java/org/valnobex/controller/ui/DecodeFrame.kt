/*
 * Reads the image bounds, picks a sample size, then decodes, scales and converts to bytes.
 */
package org.valnobex.controller.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import org.valnobex.controller.model.Frame
import org.valnobex.controller.model.HEIGHT
import org.valnobex.controller.model.PIXELS
import org.valnobex.controller.model.WIDTH

// Decodes the image at `uri`, subsampled by powers of two down to at most 512 px,
// and scales it to a 16×16 frame.
internal suspend fun PlatformTools.decodeFrame(uri: Uri): Frame {
  val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
  // This bounds-only pass fills outWidth and outHeight without decoding pixels; it consumes the
  // stream, so the image is opened again below.
  requireNotNull(resolver.openInputStream(uri)).use { BitmapFactory.decodeStream(it, null, bounds) }
  require(bounds.outWidth > 0 && bounds.outHeight > 0)
  var sample = 1
  // For example, 3000×2000 gives 3000, 1500, 750, 375, so sample ends at 8.
  while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 512) sample *= 2

  val options = BitmapFactory.Options().apply { inSampleSize = sample }
  val source = requireNotNull(resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) })
  val scaled = Bitmap.createScaledBitmap(source, WIDTH, HEIGHT, true)

  val data = ByteArray(PIXELS) { i ->
    val pixel = scaled.getPixel(i % WIDTH, i / WIDTH)
    val red = (pixel ushr 16) and 0xFF
    val green = (pixel ushr 8) and 0xFF
    val blue = pixel and 0xFF
    // BT.601 luminance weighted by alpha (a transparent pixel becomes black)
    val luma = (red * 77 + green * 150 + blue * 29) ushr 8
    val alpha = pixel ushr 24
    ((luma * alpha) / 255).toByte()
  }
  return Frame.fromBytes(data)
}
