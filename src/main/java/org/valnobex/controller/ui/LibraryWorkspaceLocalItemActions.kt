/*
 * Shows one local library item as its name followed by PLAY and EXPORT buttons, which call
 * tools.playLocalContent or hand the item to the exportJson launcher.
 */
package org.valnobex.controller.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun FlowRowScope.LibraryWorkspaceLocalItemActions(
    name: String,
    tools: PlatformTools,
    kind: String,
    state: ToolsState,
    exportJson: ManagedActivityResultLauncher<String, Uri?>,
    exportContent: MutableState<Pair<String, String>?>
) {
    Text(name, Modifier.padding(vertical = 10.dp))
    val playLocal = remember(tools, name, kind) { { tools.playLocalContent(name, kind) } }
    // Since && binds tighter than ||, PLAY is enabled when connected, or when kind is "sound"
    // while simulatedLamp is set.
    TextButton(onClick = playLocal, enabled = state.connected || kind == "sound" && state.simulatedLamp) { Text("PLAY") }
    // Stores the name and kind pair before launching, with a suggested file name such as
    // "rain.sound.json" for name "rain" and kind "sound".
    val export = remember(name, kind, exportJson) { { exportContent.value = name to kind; exportJson.launch("$name.$kind.json") } }
    TextButton(onClick = export) { Text("EXPORT") }
}
