/*
 * The button rows of the studio's device workspace. ToolButtons asks the lamp for its
 * capabilities, runtime state, network state and metrics, refreshes its stored programs, and
 * pauses, resumes or stops its program; the replies appear as diagnostics. SoundButtons plays a
 * test note or stops the sound, and MelodyButtons saves a melody locally, plays it or saves it on
 * the lamp. The texts of the fields are passed as they are typed and parsed by PlatformTools.
 */
package org.valnobex.controller.ui

import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.valnobex.controller.R

/**
 * Queries need a live lamp. The runtime commands also reach the demo lamp.
 */
@Composable
internal fun ToolButtons(tools: PlatformTools, state: ToolsState) {
    val live = state.connected && !state.busy
    TextButton({ tools.query("/capabilities") }, enabled = live) { Text(stringResource(R.string.capabilities)) }
    TextButton({ tools.query("/runtime") }, enabled = live) { Text(stringResource(R.string.runtime_state)) }
    TextButton({ tools.query("/wifi") }, enabled = live) { Text(stringResource(R.string.network_state)) }
    TextButton({ tools.query("/metrics") }, enabled = live) { Text(stringResource(R.string.metrics)) }
    TextButton(tools::refreshRemote, enabled = live) { Text(stringResource(R.string.stored_programs)) }
    val lamp = state.canPlayOnLamp && !state.busy
    TextButton({ tools.command("/runtime/pause") }, enabled = lamp) { Text(stringResource(R.string.pause_action)) }
    TextButton({ tools.command("/runtime/resume") }, enabled = lamp) { Text(stringResource(R.string.resume_action)) }
    TextButton({ tools.command("/runtime/stop") }, enabled = lamp) { Text(stringResource(R.string.stop_action)) }
}

/**
 * An empty field is sent as 0, which the lamp refuses as a note length.
 */
@Composable
internal fun SoundButtons(tools: PlatformTools, hz: String, milliseconds: String, state: ToolsState) {
    val lamp = state.canPlayOnLamp && !state.busy
    TextButton({ tools.note(hz.toIntOrNull() ?: 0, milliseconds.toIntOrNull() ?: 0) }, enabled = lamp) {
        Text(stringResource(R.string.play))
    }
    TextButton({ tools.command("/sound/stop") }, enabled = lamp) { Text(stringResource(R.string.stop_action)) }
}

/**
 * Saving locally needs no lamp; playing needs a live or demo lamp; saving on the lamp a live one.
 */
@Composable
internal fun MelodyButtons(tools: PlatformTools, melodyId: String, notes: String, state: ToolsState) {
    TextButton({ tools.melody(melodyId, notes, MelodyAction.SAVE_LOCAL) }, enabled = !state.busy) {
        Text(stringResource(R.string.save_local))
    }
    TextButton({ tools.melody(melodyId, notes, MelodyAction.PLAY) }, enabled = state.canPlayOnLamp && !state.busy) {
        Text(stringResource(R.string.play))
    }
    TextButton({ tools.melody(melodyId, notes, MelodyAction.UPLOAD) }, enabled = state.connected && !state.busy) {
        Text(stringResource(R.string.save_sound_lamp))
    }
}
