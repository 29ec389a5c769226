/*
 * Shows the image tools panel for the frame being edited, reading a state flow from the view
 * model's tools object. Buttons and system file pickers pass user actions to tools: importing,
 * exporting, streaming, refreshing designs, and saving locally or uploading. The busy, connected
 * and streamActive flags decide which buttons are shown or enabled, so actions do not overlap. A
 * saveable flag shows the geometry editor below the panel.
 */
package org.valnobex.controller.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import org.valnobex.controller.model.Frame

@Composable
fun ImageTools(model: LampViewModel, current: Frame) {
    val tools = model.tools
    val state by tools.state.collectAsState()
    // If the picker is cancelled the uri is null and nothing happens; otherwise the imported
    // source goes through toImageFrame and then replaces the editor frame through the view model.
    val importImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { tools.importImage(it) { source -> model.loadEditorFrame(toImageFrame(source)) } } }
    // The three export launchers differ only in MIME type and the ExportFormat they pass with the
    // current frame; a null URI means the user cancelled and nothing is written.
    val exportImage = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { if (it != null) tools.export(it, ExportFormat.IMAGE, current) }
    val exportOml = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { if (it != null) tools.export(it, ExportFormat.SOURCE, current) }
    val exportOmb = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { if (it != null) tools.export(it, ExportFormat.BYTECODE, current) }
    // Hand the current frame to the editor stream whenever streaming becomes active
    LaunchedEffect(state.streamActive) { if (state.streamActive) tools.offerEditor(current) }
    var geometry by rememberSaveable { mutableStateOf(false) }
    var id by rememberSaveable { mutableStateOf("imagen") }
    Panel {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Button(onClick = { importImage.launch("image/*") }, enabled = !state.busy) { Text(s("Importar imagen", "Import image")) }
            Button(onClick = { geometry = !geometry }) { Text(s("Geometría", "Geometry")) }
            // The toggle stays enabled while a stream is active even if the connection drops, so
            // the stream can always be stopped.
            Button(onClick = { if (state.streamActive) tools.stopStreaming(current) else tools.startStreaming(current) }, enabled = state.connected || state.streamActive) { Text(if (state.streamActive) s("Parar stream", "Stop stream") else s("Stream", "Stream")) }
            // Sending a single frame by hand is offered only during streaming and is blocked while
            // tools is busy.
            if (state.streamActive) Button(onClick = { tools.pushStreamFrame(current) }, enabled = !state.busy) { Text(s("Enviar fotograma", "Send frame")) }
            Button(onClick = { tools.refreshDesigns() }, enabled = state.connected && !state.busy) { Text(s("Actualizar diseños", "Refresh designs")) }
            Button(onClick = { exportImage.launch("diseno.png") }) { Text("PNG") }
            Button(onClick = { exportOml.launch("diseno.oml") }) { Text("OML") }
            Button(onClick = { exportOmb.launch("diseno.omb") }) { Text("OMB") }
        }
        // Input longer than 24 characters is cut, so a 30-character paste keeps only its first 24.
        OutlinedTextField(value = id, onValueChange = { id = it.take(24) }, label = { Text("ID OMB") }, singleLine = true)
        TextButton(onClick = { tools.saveLocal(id, current) }, enabled = !state.busy) { Text(s("Guardar local", "Save local")) }
        // Upload is shown only while connected, whereas local saving is always offered.
        if (state.connected) TextButton(onClick = { tools.upload(id, current) }, enabled = !state.busy) { Text("Upload .omb") }
        if (state.streamActive) StreamInfo(state.streamStats)
        if (state.diagnostics.isNotBlank()) Text(state.diagnostics, style = MaterialTheme.typography.bodySmall)
    }
    // Geometry receives loadEditorFrame as its callback, so its result replaces the editor frame
    // by the same path as an import.
    if (geometry) Geometry(current, model::loadEditorFrame)
}
