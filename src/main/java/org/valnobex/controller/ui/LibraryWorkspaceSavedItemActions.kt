/*
 * Shows one saved program as its entry name with RUN, DOWNLOAD and DELETE buttons; RUN and DELETE
 * call tools directly, while DOWNLOAD records the entry in selected and launches the download
 * picker.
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
internal fun FlowRowScope.LibraryWorkspaceSavedItemActions(
    entry: String,
    tools: PlatformTools,
    download: ManagedActivityResultLauncher<String, Uri?>,
    selected: MutableState<String?>
) {
    Text(entry, Modifier.padding(vertical = 10.dp))
    val playSaved = remember(tools, entry) { { tools.playSaved(entry) } }
    // RUN has no enabled condition, so it stays clickable whatever the connection state.
    TextButton(onClick = playSaved) { Text("RUN") }
    // selected is set before launch; entry "demo" suggests the file name "demo.omb".
    val downloadEntry = remember(entry, download) { { selected.value = entry; download.launch("$entry.omb") } }
    TextButton(onClick = downloadEntry) { Text("DOWNLOAD") }
    val deleteEntry = remember(tools, entry) { { tools.deleteProgram(entry) } }
    TextButton(onClick = deleteEntry) { Text("DELETE") }
}
