/*
 * Renders the studio screen: a chip row picks an integer section, which chooses one of four
 * workspaces. Below the workspace, a simulator preview and a diagnostics panel appear only when
 * the tools state holds them. All displayed data comes from the tools state flow, collected as
 * Compose state, so each new state recomposes the screen. Buttons and the slider call back into
 * tools instead of changing anything locally. The caller owns the section index, and it changes
 * only through onSectionChange.
 */
package org.valnobex.controller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NavigateBefore
import androidx.compose.material.icons.rounded.NavigateNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.valnobex.controller.R
import org.valnobex.controller.model.Frame
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import android.net.Uri
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.runtime.mutableFloatStateOf
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.valnobex.controller.model.PIXELS
import org.valnobex.simulator.Graphics
import org.valnobex.simulator.Snake
import org.valnobex.controller.network.MatrixStreamClient

// Lays out the section chips, the active workspace and the simulator preview and diagnostics panels.
@Composable
fun Studio(
    model: LampViewModel,
    editor: Frame,
    section: Int,
    onSectionChange: (Int) -> Unit,
) {
    val tools = model.tools
    val toolsState = tools.state.collectAsState()
    val state by toolsState
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The list order defines section indexes 0 to 3, which must match the when branches below,
        // so a new chip also needs its own branch.
        listOf(R.string.oml, R.string.timeline, R.string.library, R.string.diagnostics)
            .forEachIndexed { index, label ->
                FilterChip(
                    selected = section == index,
                    onClick = { onSectionChange(index) },
                    label = { Text(stringResource(label)) },
                )
            }
    }
    // Any section other than 0, 1 or 2, including negative values, shows the device workspace.
    when (section) {
        0 -> CodeWorkspace(tools, state)
        // The timeline receives the editor frame and a loader, and its trailing callback switches
        // back to the code section at index 0.
        1 -> TimelineWorkspace(tools, state, editor, model::loadEditorFrame) { onSectionChange(0) }
        2 -> LibraryWorkspace(tools, state)
        else -> DeviceWorkspace(model, state)
    }
    // Brightness is scaled from 0..255 to 0..1, so 128 gives about 0.5, and a preview that is off
    // draws at 0 whatever its brightness.
    state.preview?.let { preview ->
        MatrixGrid(
            Frame.fromBytes(preview.frame),
            if (preview.on) preview.brightness / 255f else 0f,
            stringResource(R.string.simulator),
        )
        Panel {
            // The format arguments are passed as frame count, fps and hz, in that order.
            Text(stringResource(R.string.sim_details, preview.frames, preview.fps, preview.hz))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StudioToolbarContent(tools, toolsState, preview)
            }
            // A range of 1 to 30 with 28 steps gives 30 whole-number stops, and the value is
            // rounded before it is sent, so 12.6 becomes 13.
            Slider(
                value = preview.fps.toFloat(),
                onValueChange = { tools.simulationFps(it.roundToInt()) },
                valueRange = 1f..30f,
                steps = 28,
            )
        }
    }
    // The panel is hidden when diagnostics is empty or holds only whitespace.
    if (state.diagnostics.isNotBlank()) {
        Panel {
            Text(state.diagnostics, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/*
 * Compose building blocks for a studio screen. The code workspace edits source text, shows compile
 * metrics and diagnostics, and sends buttons and file pickers to a PlatformTools object. Other
 * pieces are a timeline editor, a generic picker menu, a metric card, an empty-inspector
 * placeholder, a section chooser and a hex dump. Data flows one way: composables read ToolsState
 * or plain parameters and report edits and actions through tools methods or lambdas. Each piece
 * keeps only local UI state, such as whether a menu is open or help is shown.
 */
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
        // source. The display transformation is remembered per colour pair, so it is
        // rebuilt only when the theme's primary or outline colour changes.
        OutlinedTextField(state.source, tools::source, Modifier.fillMaxWidth(), textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace), label = {}, visualTransformation = remember(keyword, faded) { OmlDisplay(keyword, faded) }, maxLines = 16, minLines = 7)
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
            // The optimize switch is passed on to the compiler.
            Button(tools::format) { Text(stringResource(R.string.format)) }
            Button(tools::minify) { Text(stringResource(R.string.minify)) }
            Button({ tools.compile(optimize) }) { Text(stringResource(R.string.compile_action)) }
            Button(tools::validateOnLamp) { Text(stringResource(R.string.validate_omb)) }
            // Disassembly needs loaded bytes, so the button stays disabled while state.bytes is
            // empty.
            Button(tools::disassemble,enabled=state.bytes.isNotEmpty()) { Text(stringResource(R.string.disassemble)) }
            // Play compiles the source and runs it in the simulator preview; Execute runs it on the lamp.
            Button(tools::simulate) { Text(stringResource(R.string.play)) }
            Button(tools::execute) { Text(stringResource(R.string.execute_lamp)) }
            OutlinedButton({showHelp=!showHelp}) { Text(stringResource(R.string.instructions)) }
        }
        // The example button replaces the whole source and compiles at once. Clear does the
        // same with an empty string.
        if (showHelp) { Text(stringResource(R.string.oml_help)); FlowRow { OutlinedButton({ tools.example(); tools.compile(optimize) }) { Text(stringResource(R.string.example)) }; OutlinedButton({tools.source("");tools.compile(optimize)}){Text(stringResource(R.string.clear))} } }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton({importer.launch("*/*")}) { Text(stringResource(R.string.import_source)) }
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
    Panel { Text(stringResource(R.string.timeline), style=MaterialTheme.typography.titleSmall, fontWeight=FontWeight.Bold)
        // With frameCount 5 the range is 0..4 and steps is 3, giving stops at 0, 1, 2, 3 and 4.
        // With one frame both clamp to 0. The float position is truncated by toInt before onFrame.
        Slider(frameIndex.toFloat(), { onFrame(it.toInt()) }, valueRange=0f..(frameCount-1).coerceAtLeast(0).toFloat(), steps=(frameCount-2).coerceAtLeast(0))
        FlowRow(horizontalArrangement=Arrangement.spacedBy(6.dp)) { Text(stringResource(R.string.loop_frames,fps)); Switch(loop,onLoop)
            // Delete is disabled at one frame, so the UI cannot remove the last remaining frame.
            Button(onAdd) { Text(stringResource(R.string.add_clip)) }; OutlinedButton(onDuplicate) { Text(stringResource(R.string.duplicate)) }; OutlinedButton(onDelete,enabled=frameCount>1) { Text(stringResource(R.string.delete_action)) }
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

/*
 * Renders the timeline panel of the studio screen, alongside small accessors that read and write
 * shared MutableState flags. TimelineWorkspace reads the clip list, selection, fps, loop flag and
 * brightness from ToolsState and passes every edit to PlatformTools, so the panel holds no copy of
 * the timeline. The selected clip's duration and sound settings are kept as draft strings. These
 * are parsed only when an Apply button is pressed. A confirm dialog guards replacing the source,
 * and a preview grid can blend in the previous clip as an onion skin.
 */
/**
 * Reads and writes go straight to the shared MutableState, so any composable reading showHelp
 * recomposes when setHelpShown changes it.
 */
internal fun helpShown(showHelp: MutableState<Boolean>): Boolean = showHelp.value

internal fun setHelpShown(showHelp: MutableState<Boolean>, value: Boolean) {
    showHelp.value = value
}

internal fun optimizeEnabled(optimize: MutableState<Boolean>): Boolean = optimize.value

private fun setOptimizeEnabled(optimize: MutableState<Boolean>, value: Boolean) {
    optimize.value = value
}

/**
 * Draws the timeline controls for a ToolsState. It calls edit with a clip's frame when that clip
 * should be edited, and calls code after the timeline has replaced the source.
 */
@Composable
private fun TimelineWorkspace(
    tools: PlatformTools,
    state: ToolsState,
    editor: Frame,
    edit: (Frame) -> Unit,
    code: () -> Unit,
) {
    // This is null when the timeline is empty or the index is out of range, and then every
    // per-clip control below is hidden.
    val current = state.timeline.getOrNull(state.index)
    // Keying on the index and the stored value resets the draft whenever the selection or the
    // saved duration changes. A missing duration shows an empty field.
    var duration by rememberSaveable(state.index, current?.duration) { mutableStateOf(current?.duration?.toString() ?: "") }
    var hz by rememberSaveable(state.index, current?.hz) { mutableStateOf(current?.hz?.toString() ?: "") }
    var noteMs by rememberSaveable(state.index, current?.noteMs) { mutableStateOf(current?.noteMs?.toString() ?: "") }
    var fadeMs by rememberSaveable(state.index, current?.fadeMs) { mutableStateOf(current?.fadeMs?.toString() ?: "") }
    var onion by rememberSaveable { mutableStateOf(true) }
    // A plain remember, unlike the fields above, so the copied frame is lost when the screen is
    // recreated.
    val copied = remember { mutableStateOf<Frame?>(null) }
    val replaceSourceState = remember { mutableStateOf(false) }
    var replaceSource by replaceSourceState
    Panel {
        // Clips without a duration count as 1000 / fps using integer division. For example, clips
        // of 500 ms and none at 10 fps total 600 ms.
        val total = state.timeline.sumOf { it.duration ?: (1000 / state.fps) }
        // The third argument grows by 261 per clip from a base of 27, so 3 clips give 810.
        Text(
            stringResource(
                R.string.timeline_metrics,
                state.timeline.size,
                total,
                state.timeline.size * 261 + 27
            )
        )
        // Shows 0 of N when nothing is selected, otherwise a 1-based position.
        Text(stringResource(R.string.clip_number, if (current == null) 0 else state.index + 1, state.timeline.size))
        // A range of 1 to 30 with 28 steps gives 30 stops, one for each whole fps value, and
        // rounding turns the float into that integer.
        Slider(state.fps.toFloat(), { tools.fps(it.roundToInt()) }, valueRange = 1f..30f, steps = 28)
        Text(stringResource(R.string.brightness, state.timelineBrightness)); Slider(state.timelineBrightness.toFloat(), { tools.timelineBrightness(it.roundToInt()) }, valueRange = 0f..255f)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.loop_frames, state.fps), Modifier.weight(1f))
            Switch(state.loop, tools::loop)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TimelineEditButtons(tools, editor, state, current)
            // Replaces the selected clip's frame with the editor frame.
            OutlinedButton({ tools.clipReplace(editor) }, enabled = current != null) { Text(stringResource(R.string.use_editor)) }
            OutlinedButton({ tools.timelineClear() }, enabled = !state.timeline.isEmpty()) { Text(stringResource(R.string.clear)) }
            OutlinedButton({ tools.exportAnimation() }, enabled = !state.timeline.isEmpty()) { Text(stringResource(R.string.export_animation)) }
            // importAnimation(tools) is evaluated on each composition, and its result is used as
            // the click handler.
            OutlinedButton(importAnimation(tools)) { Text(stringResource(R.string.import_animation)) }
        }
        if (current != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Index minus 1 and plus 1 are passed unchecked, so clipSelect decides what
                // happens at -1 or past the last clip.
                TextButton({ tools.clipSelect(state.index - 1) }) { Text(stringResource(R.string.previous)) }
                TextButton({ tools.clipSelect(state.index + 1) }) { Text(stringResource(R.string.next)) }
                Text(stringResource(R.string.onion_skin), Modifier.weight(1f))
                Switch(onion, { onion = it })
            }
            // Only digits are kept, up to 7 of them, so toIntOrNull never overflows an Int. An
            // empty field yields null.
            OutlinedTextField(
                duration,
                { duration = it.filter(Char::isDigit).take(7) },
                label = { Text(stringResource(R.string.duration_ms)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // Hz is limited to 4 digits, while note and fade times allow 7, like the duration
                // field.
                OutlinedTextField(hz, { hz = it.filter(Char::isDigit).take(4) }, label = { Text(stringResource(R.string.note_frequency)) }, singleLine = true, modifier = Modifier.weight(1f))
                OutlinedTextField(noteMs, { noteMs = it.filter(Char::isDigit).take(7) }, label = { Text(stringResource(R.string.note_duration)) }, singleLine = true, modifier = Modifier.weight(1f))
                OutlinedTextField(fadeMs, { fadeMs = it.filter(Char::isDigit).take(7) }, label = { Text(stringResource(R.string.fade_out)) }, singleLine = true, modifier = Modifier.weight(1f))
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // An empty or non-numeric draft reaches clipDuration as null; empty sound fields
                // count as 0, no note or no fade.
                OutlinedButton({ tools.clipDuration(duration.toIntOrNull()) }) { Text(stringResource(R.string.apply_duration)) }
                OutlinedButton({ tools.clipEffects(hz.toIntOrNull() ?: 0, noteMs.toIntOrNull() ?: 0, fadeMs.toIntOrNull() ?: 0) }) { Text(stringResource(R.string.apply_effects)) }
                // Copy takes the selected clip's frame, and Copy editor takes the editor frame.
                // Paste, into the selected clip, stays disabled until one of them has been used.
                OutlinedButton({ copied.value = current.frame }) { Text(stringResource(R.string.copy_action)) }
                OutlinedButton({ copied.value?.let(tools::clipReplace) }, enabled = copied.value != null) { Text(stringResource(R.string.paste_action)) }
                OutlinedButton({ edit(current.frame) }) { Text(stringResource(R.string.load_editor)) }
                OutlinedButton({ copied.value = editor }) { Text(stringResource(R.string.copy_editor)) }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The timeline's OML is built from the whole timeline at the moment of the click, so
            // later edits need another Preview or Play.
            TimelineSourceButtons(current, tools, state, replaceSourceState)
        }
    }
    // Confirming closes the dialog first, then rewrites the source from the timeline, and only
    // then calls code.
    if (replaceSource) AlertDialog(
        onDismissRequest = { replaceSource = false },
        confirmButton = { TextButton({ replaceSource = false; tools.timelineToSource(); code() }) { Text(stringResource(R.string.replace_source)) } },
        dismissButton = { TextButton({ replaceSource = false }) { Text(stringResource(android.R.string.cancel)) } },
        title = { Text(stringResource(R.string.replace_source)) },
        text = { Text(stringResource(R.string.replace_source_text)) }
    )
    if (current != null) {
        // The first clip has no previous one, so its preview is never blended. The division
        // truncates, so a previous value of 100 shows as 20, and anything under 5 stays dark.
        val previous = state.timeline.getOrNull(state.index - 1)?.frame
        // Onion skin: dark pixels of the current clip show the previous clip at a fifth of its brightness.
        MatrixGrid(if (onion && previous != null) Frame.fromBytes(ByteArray(PIXELS) { (if (current.frame[it] == 0) previous[it] / 5 else current.frame[it]).toByte() }) else current.frame, 1f, label = stringResource(R.string.timeline))
    }
}

/*
 * Reads and writes timeline settings held in Compose MutableState objects, one getter and setter
 * per value; each setter assigns the value directly, so composables reading that state recompose
 * afterward.
 */
// Accessors for the timeline workspace's remembered state values.
fun getDuration(duration: MutableState<String>) = duration.value
/**
 * Text is stored as given, with no parsing or range check, so readers of the duration, hz, note
 * and fade values get raw strings.
 */
private fun setDuration(duration: MutableState<String>, value: String) { duration.value = value }
fun getHz(hz: MutableState<String>) = hz.value
private fun setHz(hz: MutableState<String>, value: String) { hz.value = value }

fun getNoteMs(noteMs: MutableState<String>) = noteMs.value
private fun setNoteMs(noteMs: MutableState<String>, value: String) { noteMs.value = value }

fun getFadeMs(fadeMs: MutableState<String>) = fadeMs.value
private fun setFadeMs(fadeMs: MutableState<String>, value: String) { fadeMs.value = value }
private fun getOnion(onion: MutableState<Boolean>) = onion.value
private fun setOnion(onion: MutableState<Boolean>, value: Boolean) { onion.value = value }

fun getCopied(copied: MutableState<Frame?>) = copied.value
/**
 * Null is accepted and stored, which clears the copied frame.
 */
fun setCopied(copied: MutableState<Frame?>, value: Frame?) { copied.value = value }
private fun getReplaceSource(replaceSource: MutableState<Boolean>) = replaceSource.value
fun setReplaceSource(replaceSource: MutableState<Boolean>, value: Boolean) { replaceSource.value = value }
/** Import animation's click handler: reads back what Export animation kept. */
private fun importAnimation(tools: PlatformTools): () -> Unit = tools::importAnimation

/*
 * Builds a Compose screen that turns button presses into PlatformTools calls and renders the name
 * lists held in ToolsState. The content id field feeds almost every action. Three system file
 * pickers report back through callbacks that read state set just before each launch, so that state
 * must be assigned before launch() is called. A second panel keeps its own playlist text and
 * repeat count, falling back to a count of 1 when the field does not parse.
 */
// The LibraryWorkspace screen: its remembered state, the file launchers, the
// panels that list local and stored programs, a playlist editor and a
// storage-initialization dialog.
@Composable
private fun LibraryWorkspace(tools: PlatformTools, state: ToolsState) {
    // Only id survives activity recreation through rememberSaveable; selected, exportContent,
    // importKind and confirmInit go back to their initial values.
    val idState = rememberSaveable { mutableStateOf("animacion") }
    var id by idState
    val selected = remember { mutableStateOf<String?>(null) }
    val exportContent = remember { mutableStateOf<Pair<String, String>?>(null) }
    var importKind by remember { mutableStateOf("playlist") }
    var confirmInit by remember { mutableStateOf(false) }
    val downloadLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
            uri?.let {
                // The stored-programs Download button sets selected to a name first, which sends
                // the file to download.
                selected.value?.let { name -> tools.download(name, it) }
            }
            // Cleared after every result, including a cancelled picker (null uri), so a later
            // download does not reuse an old name.
            selected.value = null
        }
    // Writes whichever (id, kind) pair the Export callback stored last; exportContent is never
    // cleared here, so each export overwrites the pair.
    val exportLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
            uri?.let { exportContent.value?.let { content -> tools.exportLocalContent(content.first, content.second, it) } }
        }
    val importLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let {
                // importKind records which button opened the picker: a "playlist" or a "sound"
                // JSON document. Both use the id as it is when the result arrives.
                tools.importLocalContent(id, importKind, it)
            }
        }
    Panel {
        Text(stringResource(R.string.content_id))
        // Input is capped at 24 characters; a pasted 30-character id keeps its first 24.
        OutlinedTextField(id, { id = it.take(24) }, singleLine = true)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Button({ importKind = "playlist"; importLauncher.launch("application/json") }) { Text(stringResource(R.string.import_playlist)) }
            Button({ importKind = "sound"; importLauncher.launch("*/*") }) { Text(stringResource(R.string.import_sound)) }
            Button({ tools.saveLocal(id) }) { Text(stringResource(R.string.save_local)) }
            Button({ tools.compile() }) { Text("Compilar") }
            Button({ tools.loadLocal(id) }) { Text("Cargar") }
            Button({ tools.upload(id) }) { Text("Enviar") }
            Button({ tools.validateOnLamp() }) { Text("Validar") }
            // Enabled only while connected, and it opens a confirmation dialog instead of
            // initializing at once.
            Button({ confirmInit = true }, enabled = state.connected) { Text("Inicializar") }
        }
        Text(stringResource(R.string.local_programs), style = MaterialTheme.typography.titleMedium)
        state.local.forEach { TextButton({ tools.loadLocal(it) }) { Text(it) } }
        // Playlists come first, then sounds. Each is paired with its kind, and that kind is passed
        // to playLocalContent and the export.
        state.localLists.map { it to "playlist" }.plus(state.localSounds.map { it to "sound" }).forEach { item ->
            FlowRow {
                LibraryWorkspaceLocalItemActions(item.first, tools, item.second, state, exportLauncher, exportContent)
                Button({ tools.deleteLocal(item.first, item.second) }) { Text(stringResource(R.string.delete_action)) }
            }
        }
        Text(stringResource(R.string.stored_programs), style = MaterialTheme.typography.titleMedium)
        state.remote.forEach { name ->
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                OutlinedButton({ tools.previewStored(name) }) { Text(name) }
                // selected is set before launch so the result callback can route to download.
                LibraryWorkspaceSavedItemActions(name, tools, downloadLauncher, selected)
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
    val itemsState = rememberSaveable { mutableStateOf("") }
    var items by itemsState
    val repeatState = rememberSaveable { mutableStateOf("1") }
    var repeat by repeatState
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
        FlowRow {
            LibraryWorkspacePlaylistActions(tools, idState, itemsState, repeatState, state)
        }
    }
}

/*
 * Keeps workspace values in Compose mutable state so that composables reading them recompose on
 * change; the two handlers pass a returned Uri on to PlatformTools.
 */
// State of the library workspace, plus the handlers for download and import results.

private var idValue: String by mutableStateOf("")

private var selectedValue: String by mutableStateOf("")

private var exportContentValue: Pair<String, String> by mutableStateOf(Pair("", ""))

private var importKindValue: String by mutableStateOf("")

private var confirmInitValue: Boolean by mutableStateOf(false)

/**
 * A null uri is ignored; selectedValue is read when the result arrives, so it has to be set
 * beforehand.
 */
private fun handleDownloadResult(tools: PlatformTools, uri: Uri?) {
    uri?.let { tools.download(selectedValue, it) }
}

private fun handleImportResult(tools: PlatformTools, uri: Uri?) {
    // Reads idValue and importKindValue when the result arrives, not when the import began.
    uri?.let { tools.importLocalContent(idValue, importKindValue, it) }
}

private var itemsValue: String by mutableStateOf("")

private var repeatValue: String by mutableStateOf("")

/*
 * Builds the device workspace from two state sources: the view model's UI state, collected as
 * Compose state, and a separate ToolsState with connection and busy flags. The first panel shows
 * tool buttons, the Wi-Fi status with a shutdown that needs confirmation, and fields for router
 * credentials. The second panel collects a test tone and a melody and passes them as text to the
 * sound and melody button rows. Most actions are disabled while either busy flag is set or the
 * device is not connected.
 */
@Composable
private fun DeviceWorkspace(
    model: LampViewModel,
    state: ToolsState,
) {
    val tools = model.tools
    val ui by model.state.collectAsState()
    // Confirmación del apagado deliberado del Wi-Fi.
    var confirmShutdown by remember { mutableStateOf(false) }
    var ssid by rememberSaveable { mutableStateOf("") }
    // Kept with remember rather than rememberSaveable, so the password is not written to saved
    // instance state and is lost if the activity is recreated. It is also cleared after each
    // configure call.
    var password by remember { mutableStateOf("") }
    var hz by rememberSaveable { mutableStateOf("440") }
    var milliseconds by rememberSaveable { mutableStateOf("250") }
    var melodyId by rememberSaveable { mutableStateOf("tono") }
    // Notas como pares frecuencia:duración separados por comas.
    var notes by rememberSaveable { mutableStateOf("440:150,0:50,880:100") }
    // The dialog needs both the flag and enabled Wi-Fi. If Wi-Fi turns off while the dialog is
    // open, the dialog disappears without the user dismissing it.
    if (confirmShutdown && ui.wifi?.enabled == true) {
        AlertDialog(
            onDismissRequest = { confirmShutdown = false },
            title = { Text(stringResource(R.string.wifi_disable)) },
            text = { Text(stringResource(R.string.wifi_disable_confirmation)) },
            confirmButton = {
                TextButton(
                    onClick = { confirmShutdown = false; model.disableWifi() },
                    enabled = !ui.busy && !state.busy,
                ) { Text(stringResource(R.string.confirm_action)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmShutdown = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
        )
    }

    Panel {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { ToolButtons(tools, state) }
        // Refresh and Wi-Fi status appear only with a live connection. The credential fields below
        // are always shown, but their button stays disabled until connected.
        if (state.connected) {
            // Actualización manual del panel Wi-Fi.
            TextButton(
                onClick = model::refreshWifi,
                enabled = !ui.busy,
            ) { Text(stringResource(R.string.refresh_lamp)) }

            // Muestra la IP asignada por el router o, si no la hay, la del
            // punto de acceso.
            ui.wifi?.let { wifi ->
                val status = stringResource(
                    when {
                        // Order matters here. A radio that is off wins over every other flag, and
                        // a router connection is checked before the literal "CONNECTING" state and
                        // before the connection error that selects the access-point fallback text.
                        !wifi.radioOn -> R.string.wifi_radio_off
                        wifi.connected -> R.string.wifi_router_connected
                        wifi.state == "CONNECTING" -> R.string.wifi_router_connecting
                        wifi.connectionError -> R.string.wifi_ap_fallback
                        else -> R.string.wifi_access_point
                    },
                )
                Text(status)
                // Falls back to the access point address only when the router address is an empty
                // string. If both are empty, no address line is shown.
                val address = wifi.ip.ifEmpty { wifi.apIp }
                if (address.isNotEmpty()) {
                    Text(stringResource(R.string.wifi_address_clients, address, wifi.clients))
                }

                // Apagado deliberado del Wi-Fi, tras pedir confirmación.
                if (wifi.enabled) {
                    // This button only opens the confirmation dialog; disableWifi is called from
                    // the dialog's confirm button.
                    OutlinedButton(
                        onClick = { confirmShutdown = true },
                        enabled = !ui.busy && !state.busy,
                    ) { Text(stringResource(R.string.wifi_disable)) }
                    Text(
                        stringResource(R.string.wifi_button_hint),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        Text(stringResource(R.string.network_sta))
        OutlinedTextField(
            value = ssid,
            onValueChange = { ssid = it.take(32) },
            label = { Text(stringResource(R.string.network_ssid)) },
            singleLine = true,
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it.take(63) },
            label = { Text(stringResource(R.string.password)) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        // The password is cleared right after it is passed to configureWifi, while the SSID stays
        // for reuse.
        OutlinedButton(
            onClick = {
                tools.configureWifi(ssid, password)
                password = ""
            },
            enabled = state.connected && !state.busy,
        ) { Text(stringResource(R.string.apply_sta)) }
    }

    Panel {
        Text(stringResource(R.string.sound_test))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Non-digits are removed before truncation, so pasting "12a345" gives "1234". The
            // highest value that can be entered is 9999, and the field can still be left empty.
            OutlinedTextField(
                value = hz,
                onValueChange = { hz = it.filter(Char::isDigit).take(4) },
                modifier = Modifier.weight(1f),
                label = { Text(stringResource(R.string.note_frequency)) },
                singleLine = true,
            )
            // Uses the same digit filter with five places, so the duration is capped at 99999.
            OutlinedTextField(
                value = milliseconds,
                onValueChange = { milliseconds = it.filter(Char::isDigit).take(5) },
                modifier = Modifier.weight(1f),
                label = { Text(stringResource(R.string.note_duration)) },
                singleLine = true,
            )
        }
        // SoundButtons receives the raw strings, not parsed numbers.
        FlowRow { SoundButtons(tools, hz, milliseconds, state) }
        OutlinedTextField(
            value = melodyId,
            onValueChange = { melodyId = it.take(24) },
            label = { Text(stringResource(R.string.content_id)) },
        )
        // The default holds three frequency:duration pairs: 440 for 150, 0 for 50, then 880 for
        // 100. Input is cut to 400 characters and its format is not checked here.
        OutlinedTextField(
            value = notes,
            onValueChange = { notes = it.take(400) },
            label = { Text(stringResource(R.string.melody_notes)) },
        )
        FlowRow { MelodyButtons(tools, melodyId, notes, state) }
    }
}

/*
 * Each accessor takes its state cell as a parameter and only forwards to its value, so the caller
 * owns the cells; a composable that reads through a getter is recomposed after a setter writes
 * that cell.
 */
// Small getter and setter functions that read and write the Compose state cells behind the
// device workspace screen: the UI state, the shutdown confirmation flag, and the text fields
// for network name, password, rate, duration, melody and notes.

private fun deviceWorkspaceUi(uiDelegate: State<UiState>): UiState = uiDelegate.value

/**
 * Returns the flag exactly as last stored; no default is applied here.
 */
private fun deviceWorkspaceConfirmShutdown(confirmShutdownDelegate: MutableState<Boolean>): Boolean =
    confirmShutdownDelegate.value

private fun setDeviceWorkspaceConfirmShutdown(confirmShutdownDelegate: MutableState<Boolean>, value: Boolean) {
    confirmShutdownDelegate.value = value
}

private fun deviceWorkspaceSsid(ssidDelegate: MutableState<String>): String = ssidDelegate.value

private fun setDeviceWorkspaceSsid(ssidDelegate: MutableState<String>, value: String) {
    ssidDelegate.value = value
}

private fun deviceWorkspacePassword(passwordDelegate: MutableState<String>): String = passwordDelegate.value

private fun setDeviceWorkspacePassword(passwordDelegate: MutableState<String>, value: String) {
    passwordDelegate.value = value
}

/**
 * The rate stays raw text, so an empty or non-numeric entry comes back unchanged. This getter and
 * those for duration, melody and notes are internal, while all setters are private to this file.
 */
internal fun deviceWorkspaceHz(hzDelegate: MutableState<String>): String = hzDelegate.value

private fun setDeviceWorkspaceHz(hzDelegate: MutableState<String>, value: String) {
    hzDelegate.value = value
}

internal fun deviceWorkspaceMilliseconds(millisecondsDelegate: MutableState<String>): String =
    millisecondsDelegate.value

private fun setDeviceWorkspaceMilliseconds(millisecondsDelegate: MutableState<String>, value: String) {
    millisecondsDelegate.value = value
}

internal fun deviceWorkspaceMelodyId(melodyIdDelegate: MutableState<String>): String = melodyIdDelegate.value

private fun setDeviceWorkspaceMelodyId(melodyIdDelegate: MutableState<String>, value: String) {
    melodyIdDelegate.value = value
}

internal fun deviceWorkspaceNotes(notesDelegate: MutableState<String>): String = notesDelegate.value

/**
 * Replaces the whole notes text with no trimming or validation.
 */
private fun setDeviceWorkspaceNotes(notesDelegate: MutableState<String>, value: String) {
    notesDelegate.value = value
}

/*
 * Shows the image tools panel for the frame being edited, reading a state flow from the view
 * model's tools object. Buttons and system file pickers pass user actions to tools: importing,
 * exporting, streaming, refreshing designs, and saving locally or uploading. The busy, connected
 * and streamActive flags decide which buttons are shown or enabled, so actions do not overlap. A
 * saveable flag shows the geometry editor below the panel.
 */
@Composable
fun ImageTools(model: LampViewModel, current: Frame) {
    val tools = model.tools
    val state by tools.state.collectAsState()
    // If the picker is cancelled the uri is null and nothing happens; otherwise the imported
    // frame replaces the editor frame through the view model.
    val importImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> importImage(tools, model, uri) }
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
            Button(onClick = { if (state.streamActive) tools.closeInteractive() else tools.editorStream() }, enabled = state.connected || state.streamActive) { Text(if (state.streamActive) s("Parar stream", "Stop stream") else s("Stream", "Stream")) }
            // Sending a single frame by hand is offered only during streaming and is blocked while
            // tools is busy.
            if (state.streamActive) Button(onClick = { tools.offerEditor(current) }, enabled = !state.busy) { Text(s("Enviar fotograma", "Send frame")) }
            Button(onClick = { tools.refreshRemote() }, enabled = state.connected && !state.busy) { Text(s("Actualizar diseños", "Refresh designs")) }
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

/*
 * Builds a Compose panel for drawing on and transforming a lamp frame. It also holds small helpers
 * that read and write Compose state, and a callback for the image picker. Geometry keeps two
 * corner points, an intensity and a solid flag in saveable state, and lists labelled operations
 * that each call a Graphics method. A button press wraps a copy of the current frame in Graphics
 * and runs the chosen operation with the parsed inputs. It then hands graphics.frame to apply, so
 * the caller decides whether to keep the result.
 */
// Picker callback: imports the chosen image, ignoring a cancelled pick.
private fun importImage(tools: PlatformTools, model: LampViewModel, uri: Uri?) {
	if (uri != null) {
		tools.importImage(uri) { frame -> model.loadEditorFrame(frame) }
	}
}

fun readToolsState(state: State<ToolsState>): ToolsState {
	return state.value
}

fun readGeometry(state: MutableState<Boolean>): Boolean {
	return state.value
}

fun writeGeometry(state: MutableState<Boolean>, value: Boolean) {
	state.value = value
}

private fun readId(state: MutableState<String>): String {
	return state.value
}

private fun writeId(state: MutableState<String>, value: String) {
	state.value = value
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Geometry(frame: Frame, apply: (Frame) -> Unit) {
	// Coordinates are kept as text so the fields show exactly what was typed; they start at
	// corners (0, 0) and (15, 15) and are parsed only when a button is pressed.
	var x by rememberSaveable { mutableStateOf("0") }
	var y by rememberSaveable { mutableStateOf("0") }
	var x2 by rememberSaveable { mutableStateOf("15") }
	var y2 by rememberSaveable { mutableStateOf("15") }
	var intensity by rememberSaveable { mutableFloatStateOf(220f) }
	var solid by rememberSaveable { mutableStateOf(false) }
	// Each operation receives the two corner points and the intensity.
	val operations = listOf<Pair<Int, Graphics.(Int, Int, Int, Int, Int) -> Unit>>(
		R.string.line to { a, b, c, d, v -> line(a, b, c, d, v) },
		R.string.rectangle to { a, b, c, d, v ->
			rect(min(a, c), min(b, d), abs(c - a) + 1, abs(d - b) + 1, v, solid)
		},
		R.string.circle to { a, b, c, d, v -> circle(a, b, max(abs(c - a), abs(d - b)), v, solid) },
		R.string.rotate to { _, _, _, _, _ -> rotate(1) },
		R.string.flip to { _, _, _, _, _ -> flip(false) },
		R.string.invert to { _, _, _, _, _ -> invert() },
		R.string.shift_right to { _, _, _, _, _ -> shift(1, 0) },
		R.string.shift_left to { _, _, _, _, _ -> shift(-1, 0) },
		R.string.shift_up to { _, _, _, _, _ -> shift(0, -1) },
		R.string.shift_down to { _, _, _, _, _ -> shift(0, 1) },
		R.string.flip_vertical to { _, _, _, _, _ -> flip(true) },
	)

	Panel {
		Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
			// Input is reduced to its digits and cut to two characters, so "1a23" becomes "12"; a
			// field left empty later parses as 0.
			listOf(
				Triple("x", x) { value: String -> x = value },
				Triple("y", y) { value: String -> y = value },
				Triple("x₂", x2) { value: String -> x2 = value },
				Triple("y₂", y2) { value: String -> y2 = value },
			).forEach { (label, value, onChange) ->
				OutlinedTextField(
					value = value,
					onValueChange = { raw -> onChange(raw.filter { it.isDigit() }.take(2)) },
					modifier = Modifier.weight(1f),
					label = { Text(label) },
					singleLine = true,
				)
			}
		}
		// The float is truncated by toInt when passed on, so 220.9 becomes 220.
		Slider(intensity, { intensity = it }, valueRange = 0f..255f)
		Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
			Text(stringResource(R.string.solid), Modifier.weight(1f))
			// Only the rectangle and circle operations read this flag.
			Switch(solid, { solid = it })
		}
		FlowRow {
			// Rectangle starts at the smaller corner and counts both edges inclusively: (5, 2) to
			// (1, 7) gives origin (1, 2), width 5, height 6. Circle is centred on (x, y), with the
			// larger axis distance as its radius: (0, 0) to (3, 5) gives 5. All other operations
			// ignore their five arguments.
			operations.forEach { (label, operation) ->
				Button({
					// Each press starts again from the frame passed in, not from the previous
					// result.
					val graphics = Graphics(frame.toBytes())
					graphics.operation(
						x.toIntOrNull() ?: 0,
						y.toIntOrNull() ?: 0,
						x2.toIntOrNull() ?: 0,
						y2.toIntOrNull() ?: 0,
						intensity.toInt()
					)
					apply(Frame.fromBytes(graphics.frame()))
				}) {
					Text(stringResource(label))
				}
			}
		}
	}
}

/*
 * Shows a Snake game screen that reads score, result, frame, mode and stream details from the
 * shared tools state and sends slider and chip input back to the tools object. The three local
 * slider values survive recreation through rememberSaveable, but what is shown about the game
 * itself comes only from tools.state.
 */
@Composable
fun SnakeScreen(tools: PlatformTools, lampBrightness: Int) {
    val toolsState by tools.state.collectAsState()
    // These starting values stay local until a slider moves; only then does tools receive a value.
    var speed by rememberSaveable { mutableFloatStateOf(240f) }
    var intensity by rememberSaveable { mutableFloatStateOf(128f) }
    var difficulty by rememberSaveable { mutableFloatStateOf(1f) }

    Panel {
        Text(stringResource(R.string.snake_score, toolsState.snakeScore))
        // The result line is hidden while the game is still PLAYING; any result other than WON
        // shows the lost text.
        if (toolsState.snakeResult != Snake.Result.PLAYING) {
            Text(stringResource(if (toolsState.snakeResult == Snake.Result.WON) R.string.snake_won else R.string.snake_lost))
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            snakeControls(tools, lampBrightness, toolsState)
        }
    }
    // The preview grid is hidden in LAMP mode; brightness 0..255 is scaled to 0..1, so 128 gives
    // about 0.5.
    if (toolsState.snakeMode != Destination.LAMP) {
        MatrixGrid(toolsState.snakeFrame, toolsState.snakeBrightness / 255f, stringResource(R.string.snake))
    }
    Panel {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            snakeModeChips(tools, lampBrightness)
        }
        FlowRow {
            snakeDirectionChips(tools, toolsState)
        }
        Text(stringResource(R.string.snake_speed, speed.roundToInt()))
        // Every drag step sends a rounded integer right away, so 240.4 sends 240 and the value
        // stays within 80..1000.
        Slider(
            value = speed,
            onValueChange = { speed = it; tools.snakeSpeed(it.roundToInt()) },
            valueRange = 80f..1000f
        )
        Text(stringResource(R.string.difficulty, difficulty.roundToInt()))
        // With steps = 1 over 0..2, the only positions are 0, 1 and 2.
        Slider(
            value = difficulty,
            onValueChange = { difficulty = it; tools.snakeDifficulty(it.roundToInt()) },
            valueRange = 0f..2f,
            steps = 1
        )
        Text(stringResource(R.string.brush_level, intensity.roundToInt()))
        Slider(
            value = intensity,
            onValueChange = { intensity = it; tools.snakeIntensity(it.roundToInt()) },
            valueRange = 1f..240f
        )
        if (toolsState.streamActive) StreamInfo(toolsState.streamStats)
        if (toolsState.diagnostics.isNotBlank()) Text(toolsState.diagnostics)
    }
}

/*
 * Renders a small caption summarizing a matrix stream's statistics: frame rate, round-trip time,
 * total drops, bytes and jitter.
 */
@Composable
private fun StreamInfo(stats: MatrixStreamClient.Statistics) {
    // The rate is frames sent per elapsed second, e.g. 300 frames over 10000 ms gives 30. Zero
    // elapsed time yields 0 instead of a float division by zero.
    val fps = if (stats.elapsedMs == 0L) 0f else stats.sent * 1000f / stats.elapsedMs
    // A missing round-trip time shows as 0, and the drop count adds local and remote drops.
    Text(
        stringResource(
            R.string.stream_metrics,
            fps,
            stats.rttMs ?: 0L,
            stats.dropped + stats.remoteDropped,
            stats.bytes,
            stats.jitterMs,
        ),
        style = MaterialTheme.typography.bodySmall,
    )
}
