/*
 * Builds the clip source action buttons for a FlowRow from a ToolsState snapshot, the selected
 * clip and a caller-owned replace flag. Enablement is computed from the state passed at each
 * composition.
 */
package org.valnobex.controller.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun FlowRowScope.TimelineSourceButtons(
    current: Clip?,
    tools: PlatformTools,
    state: ToolsState,
    replaceSource: MutableState<Boolean>,
) {
    // Replace only raises the shared flag; the holder of replaceSource decides what happens
    // next.
    Button({ replaceSource.value = true }, enabled = current != null) { Text("Replace") }
    OutlinedButton(tools::timelinePreview, enabled = current != null && !state.busy) { Text("Preview") }
    // All three conditions must hold, e.g. a selected clip while busy stays disabled.
    OutlinedButton(tools::timelineExecute, enabled = current != null && state.canPlayOnLamp && !state.busy) {
        Text("Play on Lamp")
    }
}
