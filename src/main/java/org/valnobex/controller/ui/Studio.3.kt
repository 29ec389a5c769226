/*
 * Renders the timeline panel of the studio screen, alongside small accessors that read and write
 * shared MutableState flags. TimelineWorkspace reads the clip list, selection, fps, loop flag and
 * brightness from ToolsState and passes every edit to PlatformTools, so the panel holds no copy of
 * the timeline. The selected clip's duration and sound settings are kept as draft strings. These
 * are parsed only when an Apply button is pressed. A confirm dialog guards replacing the source,
 * and a preview grid can blend in the previous clip as an onion skin.
 */
package org.valnobex.controller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.valnobex.controller.R
import org.valnobex.controller.model.Frame

/**
 * Reads and writes go straight to the shared MutableState, so any composable reading showHelp
 * recomposes when setHelpShown changes it.
 */
internal fun helpShown(showHelp: MutableState<Boolean>): Boolean = showHelp.value

internal fun setHelpShown(showHelp: MutableState<Boolean>, value: Boolean) {
    showHelp.value = value
}

internal fun optimizeEnabled(optimize: MutableState<Boolean>): Boolean = optimize.value

private fun setOptimizeEnabled(optimize: MutableState<Boolean>, value: Boolean) {
    optimize.value = value
}

/**
 * Draws the timeline controls for a ToolsState. It calls edit with a clip's frame when that clip
 * should be edited, and calls code after the timeline has replaced the source.
 */
@Composable
private fun TimelineWorkspace(
    tools: PlatformTools,
    state: ToolsState,
    editor: Frame,
    edit: (Frame) -> Unit,
    code: () -> Unit,
) {
    // This is null when the timeline is empty or the index is out of range, and then every
    // per-clip control below is hidden.
    val current = state.timeline.getOrNull(state.index)
    // Keying on the index and the stored value resets the draft whenever the selection or the
    // saved duration changes. A missing duration shows an empty field.
    var duration by rememberSaveable(state.index, current?.duration) { mutableStateOf(current?.duration?.toString() ?: "") }
    var hz by rememberSaveable(state.index, current?.hz) { mutableStateOf(current?.hz?.toString() ?: "") }
    var noteMs by rememberSaveable(state.index, current?.noteMs) { mutableStateOf(current?.noteMs?.toString() ?: "") }
    var fadeMs by rememberSaveable(state.index, current?.fadeMs) { mutableStateOf(current?.fadeMs?.toString() ?: "") }
    var onion by rememberSaveable { mutableStateOf(true) }
    // A plain remember, unlike the fields above, so the copied frame is lost when the screen is
    // recreated.
    val copied = remember { mutableStateOf<Frame?>(null) }
    var replaceSource by remember { mutableStateOf(false) }
    Panel {
        // Clips without a duration count as 1000 / fps using integer division. For example, clips
        // of 500 ms and none at 10 fps total 600 ms.
        val total = state.timeline.sumOf { it.duration ?: (1000 / state.fps) }
        // The third argument grows by 261 per clip from a base of 27, so 3 clips give 810.
        Text(
            stringResource(
                R.string.timeline_metrics,
                state.timeline.size,
                total,
                state.timeline.size * 261 + 27
            )
        )
        // Shows 0 of N when nothing is selected, otherwise a 1-based position.
        Text(stringResource(R.string.clip_number, if (current == null) 0 else state.index + 1, state.timeline.size))
        // A range of 1 to 30 with 28 steps gives 30 stops, one for each whole fps value, and
        // rounding turns the float into that integer.
        Slider(state.fps.toFloat(), { tools.fps(it.roundToInt()) }, valueRange = 1f..30f, steps = 28)
        Text(stringResource(R.string.brightness, state.timelineBrightness)); Slider(state.timelineBrightness.toFloat(), { tools.timelineBrightness(it.roundToInt()) }, valueRange = 0f..255f)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.loop_frames, state.fps), Modifier.weight(1f))
            Switch(state.loop, tools::loop)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            OutlinedButton({ tools.timelineAdd(editor) }) { Text(stringResource(R.string.add)) }
            OutlinedButton({ tools.timelineReplace(editor) }, enabled = current != null) { Text(stringResource(R.string.replace)) }
            OutlinedButton({ tools.timelineDelete() }, enabled = current != null) { Text(stringResource(R.string.delete)) }
            OutlinedButton({ tools.timelineUp() }, enabled = current != null) { Text(stringResource(R.string.up)) }
            OutlinedButton({ tools.timelineDown() }, enabled = current != null) { Text(stringResource(R.string.down)) }
            OutlinedButton({ tools.timelineClear() }, enabled = !state.timeline.isEmpty()) { Text(stringResource(R.string.clear)) }
            OutlinedButton({ tools.exportAnimation() }, enabled = !state.timeline.isEmpty()) { Text(stringResource(R.string.export_animation)) }
            // importAnimation(tools) is evaluated on each composition, and its result is used as
            // the click handler.
            OutlinedButton(importAnimation(tools)) { Text(stringResource(R.string.import_animation)) }
        }
        if (current != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Index minus 1 and plus 1 are passed unchecked, so clipSelect decides what
                // happens at -1 or past the last clip.
                TextButton({ tools.clipSelect(state.index - 1) }) { Text(stringResource(R.string.previous)) }
                TextButton({ tools.clipSelect(state.index + 1) }) { Text(stringResource(R.string.next)) }
                Text(stringResource(R.string.onion_skin), Modifier.weight(1f))
                Switch(onion, { onion = it })
            }
            // Only digits are kept, up to 7 of them, so toIntOrNull never overflows an Int. An
            // empty field yields null.
            OutlinedTextField(
                duration,
                { duration = it.filter(Char::isDigit).take(7) },
                label = { Text(stringResource(R.string.duration_ms)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // Hz is limited to 4 digits, while note and fade times allow 7, like the duration
                // field.
                OutlinedTextField(hz, { hz = it.filter(Char::isDigit).take(4) }, label = { Text(stringResource(R.string.hz)) }, singleLine = true, modifier = Modifier.weight(1f))
                OutlinedTextField(noteMs, { noteMs = it.filter(Char::isDigit).take(7) }, label = { Text(stringResource(R.string.note_ms)) }, singleLine = true, modifier = Modifier.weight(1f))
                OutlinedTextField(fadeMs, { fadeMs = it.filter(Char::isDigit).take(7) }, label = { Text(stringResource(R.string.fade_ms)) }, singleLine = true, modifier = Modifier.weight(1f))
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // An empty or non-numeric draft reaches timelineDuration as null.
                OutlinedButton({ tools.timelineDuration(duration.toIntOrNull()) }) { Text(stringResource(R.string.apply_duration)) }
                OutlinedButton({ tools.timelineSound(hz.toIntOrNull(), noteMs.toIntOrNull(), fadeMs.toIntOrNull()) }) { Text(stringResource(R.string.apply_sound)) }
                // Copy takes the selected clip's frame, and Copy editor takes the editor frame.
                // Paste stays disabled until one of them has been used.
                OutlinedButton({ copied.value = current.frame }) { Text(stringResource(R.string.copy)) }
                OutlinedButton({ tools.timelinePaste(copied.value) }, enabled = copied.value != null) { Text(stringResource(R.string.paste)) }
                OutlinedButton({ edit(current.frame) }) { Text(stringResource(R.string.edit_clip)) }
                OutlinedButton({ copied.value = editor }) { Text(stringResource(R.string.copy_editor)) }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (current != null) {
                Button({ replaceSource = true }) { Text(stringResource(R.string.replace_source)) }
            }
            // The script is built from the whole timeline and the loop flag at the moment of the
            // click, so later edits need another Play.
            Button({ tools.play(Animation.script(state.timeline, state.loop), 20) }, enabled = state.timeline.isNotEmpty()) { Text(stringResource(R.string.play)) }
            Button(tools::stop) { Text(stringResource(R.string.stop)) }
        }
    }
    // Confirming closes the dialog first, then rewrites the source from the timeline, and only
    // then calls code.
    if (replaceSource) AlertDialog(
        onDismissRequest = { replaceSource = false },
        confirmButton = { TextButton({ replaceSource = false; tools.timelineToSource(); code() }) { Text(stringResource(R.string.replace)) } },
        dismissButton = { TextButton({ replaceSource = false }) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.replace_source_title)) },
        text = { Text(stringResource(R.string.replace_source_text)) }
    )
    if (current != null) {
        // The first clip has no previous one, so its preview is never blended. The division
        // truncates, so a previous value of 100 shows as 20, and anything under 5 stays dark.
        val previous = state.timeline.getOrNull(state.index - 1)?.frame
        // Onion skin: dark pixels of the current clip show the previous clip at a fifth of its brightness.
        MatrixGrid(if (onion && previous != null) Frame.fromBytes(ByteArray(256) { (if (current.frame[it].toInt() == 0) previous[it].toInt() / 5 else current.frame[it].toInt()).toByte() }) else current.frame, 1f, title = stringResource(R.string.timeline))
    }
}
