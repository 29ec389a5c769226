/*
 * Compose building blocks for a studio screen. The code workspace edits source text, shows compile
 * metrics and diagnostics, and sends buttons and file pickers to a PlatformTools object. Other
 * pieces are a timeline editor, a generic picker menu, a metric card, an empty-inspector
 * placeholder, a section chooser and a hex dump. Data flows one way: composables read ToolsState
 * or plain parameters and report edits and actions through tools methods or lambdas. Each piece
 * keeps only local UI state, such as whether a menu is open or help is shown.
 */
package org.valnobex.controller.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.valnobex.controller.R

/**
 * Four result launchers are registered on every composition. A null uri means the picker was
 * cancelled, so no tools method is called.
 */
@Composable
private fun CodeWorkspace(tools: PlatformTools, state: ToolsState) {
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()){ uri -> uri?.let(tools::importSource) }
    val binary = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()){ uri -> uri?.let(tools::importBinary) }
    val exportText = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")){ uri -> uri?.let{tools.export(it,ExportFormat.SOURCE)} }
    val exportBinary = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")){ uri -> uri?.let{tools.export(it,ExportFormat.BYTECODE)} }
    var showHelp by remember { mutableStateOf(false) }
    // rememberSaveable keeps the switch position across activity recreation, unlike showHelp,
    // which resets to hidden.
    var optimize by rememberSaveable { mutableStateOf(true) }
    val keyword = MaterialTheme.colorScheme.primary; val faded = MaterialTheme.colorScheme.outline
    Panel {
        // The field is controlled: it shows state.source and sends each edit to
        // handleSourceChange. The display transformation is remembered per colour pair, so it is
        // rebuilt only when the theme's primary or outline colour changes.
        OutlinedTextField(state.source, tools::handleSourceChange, Modifier.fillMaxWidth(), textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace), label = {}, visualTransformation = remember(keyword, faded) { OmlDisplay(keyword, faded) }, maxLines = 16, minLines = 7)
        val c = state.compilation
        // Source size is the UTF-8 byte count, not the character count, so "é" counts as 2. Before
        // any compilation, the binary size and instruction count both show 0.
        Text(stringResource(R.string.source_metrics, state.source.encodeToByteArray().size, c?.binary?.size ?: 0, c?.instructions ?: 0))
        c?.binary?.let { Text(stringResource(R.string.omb_versions)) }
        // Each diagnostic renders as "line:column code · message" with the offending fragment on a
        // second line, all in the error colour.
        c?.diagnostics.orEmpty().forEach { Text("${it.line}:${it.column} ${it.code} · ${it.message}\n${it.fragment}", color = MaterialTheme.colorScheme.error) }
        Row(verticalAlignment = Alignment.CenterVertically) { Text(stringResource(R.string.optimize), Modifier.weight(1f)); Switch(optimize, { optimize = it }) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Button(tools::format) { Text(stringResource(R.string.format)) }
            Button(tools::minify) { Text(stringResource(R.string.minify)) }
            Button(tools::compile) { Text(stringResource(R.string.compile)) }
            Button(tools::validate) { Text(stringResource(R.string.validate)) }
            // Disassembly needs loaded bytes, so the button stays disabled while state.bytes is
            // empty.
            Button(tools::disassemble,enabled=state.bytes.isNotEmpty()) { Text(stringResource(R.string.disassemble)) }
            Button(tools::compileAndRun) { Text(stringResource(R.string.compile_run)) }
            OutlinedButton({showHelp=!showHelp}) { Text(stringResource(if(showHelp)R.string.hide_help else R.string.view_help)) }
        }
        // An example button replaces the whole source and compiles at once. New project does the
        // same with an empty string.
        if (showHelp) { Text(stringResource(R.string.oml_help)); FlowRow { OmlCompatibility.examples.forEach { (name, value) -> OutlinedButton({ tools.handleSourceChange(value); tools.compile() }) { Text(name) } }; OutlinedButton({tools.handleSourceChange("");tools.compile()}){Text(stringResource(R.string.new_project))} } }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton({importer.launch("*/*")}) { Text(stringResource(R.string.import_oml)) }
            OutlinedButton({binary.launch("*/*")}) { Text(stringResource(R.string.import_omb)) }
            OutlinedButton({exportText.launch("program.oml")}) { Text(stringResource(R.string.export_oml)) }
            OutlinedButton({exportBinary.launch("program.omb")}) { Text(stringResource(R.string.export_omb)) }
        }
    }
}

/**
 * labels and values are parallel lists matched by index. If value is absent, indexOf gives -1 and
 * coerceAtLeast(0) shows the first label. Choosing an item calls onValue before closing the menu.
 */
@Composable
private fun <T> CustomSpinner(value:T, labels:List<String>, values:List<T>, onValue:(T)->Unit) { var open by remember { mutableStateOf(false) }; Box { OutlinedButton({open=true}) { Text(labels[values.indexOf(value).coerceAtLeast(0)]) }; DropdownMenu(open,{open=false}) { values.forEachIndexed { index,item -> DropdownMenuItem(text={Text(labels[index])},onClick={onValue(item);open=false}) } } } }

@Composable
private fun TimelineEditor(fps:Int,loop:Boolean,frameCount:Int,frameIndex:Int,onFrame:(Int)->Unit,onFps:(Int)->Unit,onLoop:(Boolean)->Unit,onAdd:()->Unit,onDuplicate:()->Unit,onDelete:()->Unit) {
    Panel { Text(stringResource(R.string.workspace_timeline), style=MaterialTheme.typography.titleSmall, fontWeight=FontWeight.Bold)
        // With frameCount 5 the range is 0..4 and steps is 3, giving stops at 0, 1, 2, 3 and 4.
        // With one frame both clamp to 0. The float position is truncated by toInt before onFrame.
        Slider(frameIndex.toFloat(), { onFrame(it.toInt()) }, valueRange=0f..(frameCount-1).coerceAtLeast(0).toFloat(), steps=(frameCount-2).coerceAtLeast(0))
        FlowRow(horizontalArrangement=Arrangement.spacedBy(6.dp)) { Text(stringResource(R.string.playback_fps,fps)); Switch(loop,onLoop); Text(stringResource(R.string.loop_playback))
            // Delete is disabled at one frame, so the UI cannot remove the last remaining frame.
            Button(onAdd) { Text(stringResource(R.string.add_timeline_frame)) }; OutlinedButton(onDuplicate) { Text(stringResource(R.string.duplicate_timeline_frame)) }; OutlinedButton(onDelete,enabled=frameCount>1) { Text(stringResource(R.string.delete_timeline_frame)) }
        }
    }
}
@Composable private fun MetricCard(value:String,label:String,modifier: Modifier=Modifier) = Card(modifier) { Column(Modifier.padding(12.dp)) { Text(value, fontWeight=FontWeight.Bold); Text(label) } }
@Composable private fun EmptyInspector() = Box(Modifier.fillMaxWidth().padding(32.dp),contentAlignment=Alignment.Center){Text(stringResource(R.string.inspector_empty),textAlign=TextAlign.Center)}
/**
 * labelRes holds a field name of R.string, resolved to an id by reflection at each composition.
 * The selected section is drawn as a filled button and the others as outlined ones.
 */
@Composable private fun SectionChooser(sections:List<EditorSection>,selected:EditorSection,onSelected:(EditorSection)->Unit) = FlowRow(horizontalArrangement=Arrangement.spacedBy(6.dp)){sections.forEach{section-> if(section==selected) Button({onSelected(section)}){Text(stringResource(R.string::class.java.getField(section.labelRes).getInt(null)))} else OutlinedButton({onSelected(section)}){Text(stringResource(R.string::class.java.getField(section.labelRes).getInt(null)))} }}
/**
 * Only the first 768 bytes are shown, as 48 rows of 16. Each row has a 4-digit hex offset (row 1
 * starts at 0010), the hex bytes padded to 47 characters (16×3−1) so a short last row keeps the
 * text column aligned, and then printable ASCII 32..126. Bytes from 0x80 up become negative after
 * toInt, so they print as dots. Rows are recomputed only when the array instance changes.
 */
@Composable private fun HexDump(bytes:ByteArray,modifier: Modifier=Modifier){val rows=remember(bytes){bytes.asSequence().take(768).chunked(16).mapIndexed{index,chunk->"%04x  %-47s  %s".format(index*16,chunk.joinToString(" "){"%02x".format(it)},chunk.joinToString(""){val v=it.toInt();if(v in 32..126) v.toChar().toString() else "."})}.toList()}; LazyColumn(modifier){items(rows){Text(it,style=MaterialTheme.typography.bodySmall.copy(fontFamily=FontFamily.Monospace))}}}
