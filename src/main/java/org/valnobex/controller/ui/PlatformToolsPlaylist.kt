/*
 * Builds a playlist body from comma-separated entries and a repeat count, then saves it locally,
 * stores it remotely under an id, or plays it remotely.
 */
package org.valnobex.controller.ui

import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun PlatformTools.playlist(
    entries: String,
    repeat: Int,
    local: Boolean,
    id: String,
    save: Boolean
) {
    val items = JSONArray()
    entries.split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { entry ->
        val parts = entry.split(*charArrayOf(), limit = 2)
        // An entry with no second part gets duration 0.
        val durationMs = if (parts.size == 2) parts[1].toInt() else 0
        require(durationMs in 0..3_600_000)
        items.put(JSONObject().put("", safeId(parts[0])).put("durationMs", durationMs))
    }
    require(items.length() in 1..16 && repeat in 0..255)
    val body = JSONObject().put("items", items).put("repeat", repeat)
    // Local saves return early and never touch the remote or diagnostics.
    if (local) {
        saveContent(id, "playlist", body)
        return
    }
    // The save flag only matters when local is false.
    val response = if (save) {
        requireRemote().command("/playlists/${safeId(id)}", body, "PUT")
    } else {
        requireRemote().command("/playlists/play", body)
    }
    // The remote response is pretty-printed into diagnostics.
    mutable.update { it.copy(diagnostics = response.toString(2)) }
}
