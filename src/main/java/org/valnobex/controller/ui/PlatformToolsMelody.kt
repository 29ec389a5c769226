/*
 * Parses a comma-separated note list into a JSON body, then saves it locally as sound content,
 * plays it through a command or uploads it remotely under a sanitized id, depending on the action.
 */
package org.valnobex.controller.ui

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun PlatformTools.melody(
    input: String,
    action: MelodyAction,
    id: String
) {
    val notes = JSONArray()
    input.split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { note ->
        val parts = note.split(*charArrayOf(), limit = 2)
        require(parts.size == 2)
        val pitch = parts[0].toInt()
        val duration = parts[1].toInt()
        require((pitch == 0 || pitch in 100..5_000) && duration in 1..60_000)
        notes.put(JSONObject().put("", pitch).put("", duration))
    }
    // Blank entries are dropped before this count, so input made only of commas fails here.
    require(notes.length() in 1..32)
    val body = JSONObject().put("notes", notes)
    when (action) {
        MelodyAction.SAVE_LOCAL -> saveContent(id, "sound", body)
        MelodyAction.PLAY -> sendCommand("/sound/play", body)
        MelodyAction.UPLOAD -> requireRemote().command("/sounds/${safeId(id)}", body, "PUT")
    }
}
