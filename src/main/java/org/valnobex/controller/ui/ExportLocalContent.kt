/*
 * Copies a stored playlist or sound JSON file to `uri`.
 */
package org.valnobex.controller.ui

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlatformTools.exportLocalContent(kind: String, uri: Uri, id: String) {
  // Other kinds throw before any file is read.
  require(kind == "playlist" || kind == "sound")
  val bytes = withContext(Dispatchers.IO) { localContentBytes(id, kind) }
  write(uri, bytes)
}
