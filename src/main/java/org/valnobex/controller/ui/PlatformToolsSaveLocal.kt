/*
 * Compiles OML source on the Default dispatcher, then writes the source and its binary under
 * files.
 */
package org.valnobex.controller.ui

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.valnobex.oml.OmlCompiler

internal suspend fun PlatformTools.saveLocal(safe: String, source: String) {
    val binary = withContext(Dispatchers.Default) {
        OmlCompiler.compile(source).binary
    } ?: return
    withContext(Dispatchers.IO) {
        files.mkdirs()
        File(files, safe + "").writeText(source)
        File(files, safe + "").writeBytes(binary)
    }
}
