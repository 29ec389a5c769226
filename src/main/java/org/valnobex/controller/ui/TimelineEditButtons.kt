/*
 * Builds timeline editing buttons for a FlowRow, delegating every edit to PlatformTools. Add uses
 * the editor frame; the others act on the current selection. The enabled flags keep the timeline
 * at 64 entries at most and keep moves within the list bounds.
 */
package org.valnobex.controller.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import org.valnobex.controller.model.Frame

@Composable
internal fun FlowRowScope.TimelineEditButtons(
    tools: PlatformTools,
    editor: Frame,
    state: ToolsState,
    current: Clip?,
) {
    // With 63 clips Add is enabled; at 64 it turns off.
    TextButton({ tools.clipAdd(editor) }, enabled = state.timeline.size < 64) { Text("Add") }
    TextButton(tools::clipDuplicate, enabled = current != null) { Text("Duplicate") }
    TextButton(tools::clipDelete, enabled = current != null) { Text("Delete") }
    // Up is disabled when index is 0, keeping the move inside the list.
    TextButton({ tools.clipMove(-1) }, enabled = state.index > 0) { Text("Up") }
    // With three clips and index 2, 3 < 3 fails, so Down is disabled.
    TextButton({ tools.clipMove(1) }, enabled = state.index + 1 < state.timeline.size) { Text("Down") }
}
