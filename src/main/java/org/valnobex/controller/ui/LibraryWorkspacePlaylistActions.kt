/*
 * Offers playlist controls that read the current id, items and repeat text from shared
 * MutableState at click time and pass them to tools.playlist or tools.command; each button is
 * gated on a different ToolsState condition. The typed list is saved locally, played on the lamp
 * or saved on the lamp; a saved playlist is played by its id.
 */
package org.valnobex.controller.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import org.json.JSONObject
import org.valnobex.controller.R

@Composable
internal fun FlowRowScope.LibraryWorkspacePlaylistActions(
    tools: PlatformTools,
    idState: MutableState<String>,
    itemsState: MutableState<String>,
    repeatState: MutableState<String>,
    state: ToolsState
) {
    // The lambdas read .value when clicked, so keying remember on the state holders still sees
    // edited text; repeat text "3" gives 3, while empty or non-numeric text falls back to 1.
    val saveLocal = remember(tools, idState, itemsState, repeatState) { { tools.playlist(idState.value, itemsState.value, repeatState.value.toIntOrNull() ?: 1, false, true) } }
    TextButton(onClick = saveLocal) { Text(stringResource(R.string.save_local)) }
    val play = remember(tools, idState, itemsState, repeatState) { { tools.playlist(idState.value, itemsState.value, repeatState.value.toIntOrNull() ?: 1, false) } }
    TextButton(onClick = play, enabled = state.connected) { Text(stringResource(R.string.play)) }
    val savePlaylist = remember(tools, idState, itemsState, repeatState) { { tools.playlist(idState.value, itemsState.value, repeatState.value.toIntOrNull() ?: 1, true) } }
    // mounted is compared with true, so a null value disables saving on the lamp and playing a
    // saved playlist just as false does.
    TextButton(onClick = savePlaylist, enabled = state.mounted == true) { Text(stringResource(R.string.save_playlist)) }
    val playById = remember(tools, idState) { { tools.command("/playlists/play", JSONObject().put("id", idState.value)) } }
    TextButton(onClick = playById, enabled = state.mounted == true) { Text(stringResource(R.string.play_saved_playlist)) }
    val stop = remember(tools) { { tools.command("/playlists/stop") } }
    TextButton(onClick = stop, enabled = state.connected) { Text(stringResource(R.string.stop_action)) }
}
