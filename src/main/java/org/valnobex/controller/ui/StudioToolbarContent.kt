/*
 * Supplies a studio toolbar as a composable FlowRow content lambda. Each recomposition reads the
 * shared tools state for enablement. Connect is the only button that can be enabled; Pause, Step
 * and Stop are built with enabled set to false.
 */
package org.valnobex.controller.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import org.valnobex.simulator.Simulator

private class StudioToolbarContent(
    private val tools: PlatformTools,
    private val state: State<ToolsState>,
    private val preview: Simulator.State,
) : @Composable FlowRowScope.() -> Unit {

    @Composable
    override fun FlowRowScope.invoke() {
        // Reading state.value inside the composable makes Connect recompose when busy flips, so it
        // is disabled while an operation runs.
        TextButton(tools::connect, enabled = !state.value.busy) { Text("Connect") }
        // This button's label is the simulator preview content rather than text.
        TextButton({ tools.simulationPause() }, enabled = false) { StudioPreviewContent(preview) }
        TextButton({ tools.simulationStep() }, enabled = false) { Text("Step") }
        TextButton(tools::simulationStop, enabled = false) { Text("Stop") }
    }
}
