package org.valnobex.controller.ui

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.valnobex.controller.model.Frame

// Decodes the image off the main thread and hands the frame to `consume`.
internal suspend fun PlatformTools.importImage(uri: Uri, consume: (Frame) -> Unit) = consume(
  withContext(Dispatchers.IO) { decodeFrame(uri) },
)
