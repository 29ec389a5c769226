/*
 * Reads a saved playlist or sound JSON file and sends it to the matching play path.
 */
package org.valnobex.controller.ui

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun PlatformTools.playLocalContent(id: String, kind: String) {
    require(kind == "playlist" || kind == "sound")
    val json = withContext(Dispatchers.IO) {
        // The read runs on the IO dispatcher; a missing file throws.
        File(files, "${safeId(id)}.$kind.json").readText()
    }
    val path = if (kind == "playlist") "/playlists/play" else "/sound/play"
    sendCommand(path, JSONObject(json))
}
