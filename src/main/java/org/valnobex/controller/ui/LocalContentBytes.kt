/*
 * Reads the `<id>.<kind>.json` bytes from `files`, after passing id through safeId.
 */
package org.valnobex.controller.ui

import java.io.File

internal suspend fun PlatformTools.localContentBytes(id: String, kind: String): ByteArray =
  File(files, "${safeId(id)}.${kind}.json").readBytes()
