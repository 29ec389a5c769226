/*
 * Turns the melody field's text, notes written as "hz:ms" separated by commas, into notes, and
 * notes into the sound document {"notes":[{"hz","ms"}]} that the lamp plays and stores.
 */
package org.valnobex.controller.ui

import org.json.JSONArray
import org.json.JSONObject
import org.valnobex.controller.network.SimulatedLampClient.Note

internal object MelodyText {
    /**
     * "440:200, 0:100" gives two notes, the second a rest. Note checks each value (hz 0 or
     * 100..5000, ms 1..60000); a note without its ms or a non-number throws, as do more than 32.
     */
    fun parse(input: String): List<Note> {
        val notes = input.split(',').map(String::trim).filter(String::isNotEmpty).map { note ->
            val parts = note.split(':', limit = 2)
            require(parts.size == 2)
            Note(parts[0].trim().toInt(), parts[1].trim().toInt())
        }
        require(notes.size in 1..32)
        return notes
    }

    fun compose(notes: List<Note>): JSONObject = JSONObject().put(
        "notes",
        JSONArray(notes.map { JSONObject().put("hz", it.frequency).put("ms", it.durationMs) }),
    )
}
