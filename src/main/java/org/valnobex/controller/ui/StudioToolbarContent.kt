/*
 * Supplies the simulator preview controls of the studio as composable FlowRow content. Play
 * compiles the source and starts the preview; it reads the shared tools state for enablement on
 * each recomposition. The second button pauses a running preview and resumes a paused one, Step
 * advances one frame while paused, and Stop ends the preview.
 */
package org.valnobex.controller.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import org.valnobex.controller.R
import org.valnobex.simulator.Simulator

@Composable
internal fun FlowRowScope.StudioToolbarContent(
    tools: PlatformTools,
    state: State<ToolsState>,
    preview: Simulator.State,
) {
    // Reading state.value inside the composable makes Play recompose when busy flips, so it is
    // disabled while an operation runs.
    TextButton(tools::simulate, enabled = !state.value.busy) { Text(stringResource(R.string.play)) }
    // This button's label follows the simulator preview: Resume while it is paused, else Pause.
    TextButton({ tools.simulationPause() }, enabled = preview.active) {
        Text(stringResource(if (preview.paused) R.string.resume_action else R.string.pause_action))
    }
    TextButton({ tools.simulationStep() }, enabled = preview.paused) { Text(stringResource(R.string.step_frame)) }
    TextButton(tools::simulationStop, enabled = preview.active) { Text(stringResource(R.string.stop_action)) }
}
