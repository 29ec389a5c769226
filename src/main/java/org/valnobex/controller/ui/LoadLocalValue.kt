/*
 * Reads the `<id>.oml` text from `files`, after passing id through safeId.
 */
package org.valnobex.controller.ui

import java.io.File

internal suspend fun PlatformTools.loadLocalValue(id: String): String =
  File(files, "${safeId(id)}.oml").readText()
