/*
 * Renders the studio screen: a chip row picks an integer section, which chooses one of four
 * workspaces. Below the workspace, a simulator preview and a diagnostics panel appear only when
 * the tools state holds them. All displayed data comes from the tools state flow, collected as
 * Compose state, so each new state recomposes the screen. Buttons and the slider call back into
 * tools instead of changing anything locally. The caller owns the section index, and it changes
 * only through onSectionChange.
 */
package org.valnobex.controller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NavigateBefore
import androidx.compose.material.icons.rounded.NavigateNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.valnobex.controller.R
import org.valnobex.controller.model.Frame

// Lays out the section chips, the active workspace and the simulator preview and diagnostics panels.
@Composable
fun Studio(
    model: LampViewModel,
    editor: Frame,
    section: Int,
    onSectionChange: (Int) -> Unit,
) {
    val tools = model.tools
    val state by tools.state.collectAsState()
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The list order defines section indexes 0 to 3, which must match the when branches below,
        // so a new chip also needs its own branch.
        listOf(R.string.oml, R.string.timeline, R.string.library, R.string.diagnostics)
            .forEachIndexed { index, label ->
                FilterChip(
                    selected = section == index,
                    onClick = { onSectionChange(index) },
                    label = { Text(stringResource(label)) },
                )
            }
    }
    // Any section other than 0, 1 or 2, including negative values, shows the device workspace.
    when (section) {
        0 -> CodeWorkspace(tools, state)
        // The timeline receives the editor frame and a loader, and its trailing callback switches
        // back to the code section at index 0.
        1 -> TimelineWorkspace(tools, state, editor, model::loadEditorFrame) { onSectionChange(0) }
        2 -> LibraryWorkspace(tools, state)
        else -> DeviceWorkspace(model, state)
    }
    // Brightness is scaled from 0..255 to 0..1, so 128 gives about 0.5, and a preview that is off
    // draws at 0 whatever its brightness.
    state.preview?.let { preview ->
        MatrixGrid(
            Frame.fromBytes(preview.frame),
            if (preview.on) preview.brightness / 255f else 0f,
            stringResource(R.string.simulator),
        )
        Panel {
            // The format arguments are passed as frame count, fps and hz, in that order.
            Text(stringResource(R.string.sim_details, preview.frames, preview.fps, preview.hz))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Play always restarts from frame 0 and, unlike the other controls, stays enabled
                // during playback.
                Button(onClick = { tools.playPreview(0) }) { Text(stringResource(R.string.play)) }
                // Stepping back needs playback stopped and an index above 0.
                OutlinedButton(
                    onClick = { tools.playPreview(preview.index - 1) },
                    enabled = !preview.playing && preview.index > 0,
                ) {
                    Icon(Icons.Rounded.NavigateBefore, null)
                }
                // With 10 frames, index 9 gives 10 < 10, which is false, so Next is disabled on
                // the last frame.
                OutlinedButton(
                    onClick = { tools.playPreview(preview.index + 1) },
                    enabled = !preview.playing && preview.index + 1 < preview.frames,
                ) {
                    Icon(Icons.Rounded.NavigateNext, null)
                }
                OutlinedButton(onClick = tools::pausePreview, enabled = !preview.playing) {
                    Text(stringResource(R.string.pause))
                }
                OutlinedButton(onClick = tools::resumePreview, enabled = !preview.playing) {
                    Text(stringResource(R.string.resume))
                }
                OutlinedButton(onClick = tools::stopPreview, enabled = !preview.playing) {
                    Icon(Icons.Rounded.SkipPrevious, null)
                }
            }
            // A range of 1 to 30 with 28 steps gives 30 whole-number stops, and the value is
            // rounded before it is sent, so 12.6 becomes 13.
            Slider(
                value = preview.fps.toFloat(),
                onValueChange = { tools.simulationFps(it.roundToInt()) },
                valueRange = 1f..30f,
                steps = 28,
            )
        }
    }
    // The panel is hidden when diagnostics is empty or holds only whitespace.
    if (state.diagnostics.isNotBlank()) {
        Panel {
            Text(state.diagnostics, style = MaterialTheme.typography.bodySmall)
        }
    }
}
