/*
 * Builds a Compose screen that turns button presses into PlatformTools calls and renders the name
 * lists held in ToolsState. The content id field feeds almost every action. Three system file
 * pickers report back through callbacks that read state set just before each launch, so that state
 * must be assigned before launch() is called. A second panel keeps its own playlist text and
 * repeat count, falling back to a count of 1 when the field does not parse.
 */
package org.valnobex.controller.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.valnobex.controller.R

// The LibraryWorkspace screen: its remembered state, the file launchers, the
// panels that list local and stored programs, a playlist editor and a
// storage-initialization dialog.
@Composable
private fun LibraryWorkspace(tools: PlatformTools, state: ToolsState) {
    // Only id survives activity recreation through rememberSaveable; selected, exportContent,
    // importKind and confirmInit go back to their initial values.
    var id by rememberSaveable { mutableStateOf("animacion") }
    var selected by remember { mutableStateOf("") }
    var exportContent by remember { mutableStateOf<Pair<String, String>?>(null) }
    var importKind by remember { mutableStateOf("playlist") }
    var confirmInit by remember { mutableStateOf(false) }
    val downloadLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
            uri?.let {
                // A blank selection sends the file to downloadPreview; the stored-programs
                // Download button sets selected to a name first, which sends the file to
                // downloadStored.
                if (selected.isBlank()) {
                    tools.downloadPreview(it)
                } else {
                    tools.downloadStored(selected, it)
                }
            }
            // Cleared after every result, including a cancelled picker (null uri), so a later
            // download does not reuse an old name.
            selected = ""
        }
    // Writes whichever (id, content) pair the Export callback stored last; exportContent is never
    // cleared here, so each export overwrites the pair.
    val exportLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
            uri?.let { exportContent?.let { content -> tools.exportLocalContent(content.first, content.second, it) } }
        }
    val importLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let {
                // importKind records which button opened the picker: "playlist" imports JSON, and
                // any other value imports a sound. Both use the id as it is when the result
                // arrives.
                if (importKind == "playlist") tools.importPlaylistJson(id, it) else tools.importSound(id, it)
            }
        }
    Panel {
        Text(stringResource(R.string.content_id))
        // Input is capped at 24 characters; a pasted 30-character id keeps its first 24.
        OutlinedTextField(id, { id = it.take(24) }, singleLine = true)
        androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Button({ importKind = "playlist"; importLauncher.launch("application/json") }) { Text("Importar JSON") }
            Button({ importKind = "sound"; importLauncher.launch("*/*") }) { Text("Importar PCM") }
            Button({ tools.saveLocal(id) }) { Text(stringResource(R.string.save_local)) }
            Button({ tools.compile(id) }) { Text("Compilar") }
            Button({ tools.loadLocal(id) }) { Text("Cargar") }
            Button({ tools.upload(id) }) { Text("Enviar") }
            Button({ tools.validateProgram(id) }) { Text("Validar") }
            // Enabled only while connected, and it opens a confirmation dialog instead of
            // initializing at once.
            Button({ confirmInit = true }, enabled = state.connected) { Text("Inicializar") }
        }
        Text(stringResource(R.string.local_programs), style = MaterialTheme.typography.titleMedium)
        state.local.forEach { TextButton({ tools.loadLocal(it) }) { Text(it) } }
        // Playlists come first, then sounds. Each is paired with its kind, and that kind is passed
        // to deleteLocal.
        state.localLists.map { it to "playlist" }.plus(state.localSounds.map { it to "sound" }).forEach { item ->
            androidx.compose.foundation.layout.FlowRow {
                Button({ tools.loadLocal(item.first) }) { Text(stringResource(R.string.load)) }
                // exportLocal hands the content back through a callback, which stores it and then
                // opens the picker with a suggested name in which '/' becomes '_', so "a/b"
                // suggests "a_b.json".
                Button({ tools.exportLocal(item.first) { content -> exportContent = item.first to content; exportLauncher.launch("${item.first.replace('/', '_')}.json") } }) { Text("Exportar") }
                Button({ tools.transformLocal(item.first, 2) }) { Text("dobleSR") }
                Button({ tools.transformLocal(item.first, 0) }) { Text("prom→inv") }
                Button({ tools.transformLocal(item.first, 1) }) { Text("inv→prom") }
                Button({ tools.deleteLocal(item.first, item.second) }) { Text(stringResource(R.string.delete)) }
            }
        }
        Text(stringResource(R.string.stored_programs), style = MaterialTheme.typography.titleMedium)
        state.remote.forEach { name ->
            androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                OutlinedButton({ tools.previewStored(name) }) { Text(name) }
                // selected must be set before launch so the result callback can route to
                // downloadStored; the stored name is the suggested file name.
                TextButton({ selected = name; downloadLauncher.launch(name) }) { Text(stringResource(R.string.download)) }
                TextButton({ tools.deleteStored(name) }) { Text(stringResource(R.string.delete)) }
            }
        }
    }
    // Dismissing or pressing Cancel only closes the dialog; initializeStorage runs only from the
    // confirm button, after the dialog flag is cleared.
    if (confirmInit) AlertDialog(
        { confirmInit = false },
        confirmButton = { TextButton({ confirmInit = false; tools.initializeStorage() }) { Text("Inicializar") } },
        dismissButton = { TextButton({ confirmInit = false }) { Text("Cancelar") } },
        title = { Text("Inicializar almacenamiento") },
        text = { Text("¿Borrar todo el contenido guardado?") }
    )
    var items by rememberSaveable { mutableStateOf("") }
    var repeat by rememberSaveable { mutableStateOf("1") }
    Panel {
        Text(stringResource(R.string.playlist))
        // The playlist text is capped at 384 characters.
        OutlinedTextField(items, { items = it.take(384) }, label = { Text("Elementos") })
        // Only digits are kept, at most three, so the count ranges from 0 to 999. An empty field
        // makes toIntOrNull return null, which becomes 1, while "0" is passed on as 0.
        OutlinedTextField(
            repeat, { repeat = it.filter(
                Char::isDigit
            ).take(3) }, label = { Text("Repeticiones") }, singleLine = true)
        androidx.compose.foundation.layout.FlowRow {
            Button({ tools.compilePlaylist(id, items, repeat.toIntOrNull() ?: 1) }) { Text("Compilar") }
            Button({ tools.uploadPlaylist(id, items, repeat.toIntOrNull() ?: 1) }) { Text("Enviar") }
            // Preview needs a connection and plays the typed items directly, without using id.
            Button({ tools.playPlaylist(items, repeat.toIntOrNull() ?: 1) }, enabled = state.connected) {
                Text(stringResource(R.string.preview))
            }
        }
    }
}
