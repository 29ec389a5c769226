
package org.valnobex.controller.ui

import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject
import org.valnobex.controller.R
import org.valnobex.controller.model.Frame
import org.valnobex.controller.model.HEIGHT
import org.valnobex.controller.model.WIDTH
import org.valnobex.controller.network.MatrixStreamClient
import org.valnobex.controller.network.PlatformClient
import org.valnobex.controller.network.SimulatedLampClient
import org.valnobex.oml.Bytecode
import org.valnobex.oml.OmlCompiler
import org.valnobex.simulator.Direction
import org.valnobex.simulator.Simulator
import org.valnobex.simulator.Snake

// Sample OML timeline: alternates a filled circle and a ring.
private const val SAMPLE =
    "OML 1.0\n" +
    "FPS 10\n" +
    "LOOP FOREVER\n" +
    "    FRAME DURATION 250ms\n" +
    "        CLEAR\n" +
    "        FILL_CIRCLE 7 7 3 128\n" +
    "    END\n" +
    "    FRAME DURATION 250ms\n" +
    "        CLEAR\n" +
    "        CIRCLE 7 7 5 255\n" +
    "    END\n" +
    "END\n"

/*
 * Keeps the controller screen's tool state in one state flow and sends editor actions to a
 * connected lamp client, a simulated lamp or a local simulator. Most public actions go through
 * work. It drops the call while busy is set, otherwise it marks the state busy, clears the
 * diagnostics text and launches the block on the supplied scope. Editor source, files in the app's
 * oml directory and a clip timeline are turned into OML text, compiled, and then simulated,
 * executed, validated or uploaded, with responses shown as indented JSON in diagnostics. bind,
 * suspendForeground and resumeForeground cancel and restart the background jobs for the demo
 * lamp, the stream and the snake game.
 */
/**
 * Every coroutine started here runs in scope. The application is used only to reach the content
 * resolver, the files directory and the raw game-over resource.
 */
class PlatformTools(
    private val scope: CoroutineScope,
    application: Application,
) {
    internal val resolver: ContentResolver = application.contentResolver
    /**
     * Holds `<id>.oml`, `<id>.playlist.json` and `<id>.sound.json` files. The directory is made on
     * demand by saveContent and saveLocal, not at construction.
     */
    internal val files = File(application.filesDir, "oml")
    /**
     * All changes go through update, so each change is applied atomically as a copy of the current
     * ToolsState.
     */
    internal val mutable = MutableStateFlow(ToolsState())
    val state: StateFlow<ToolsState> = mutable.asStateFlow()

    private val snake = Snake()
    /**
     * Compiled only on the first snake loss. checkNotNull throws if the bundled source yields no
     * binary, so that loss ends the game loop with an exception.
     */
    private val defeatProgram by lazy {
        val source = application.resources.openRawResource(R.raw.game_over)
            .bufferedReader().use { it.readText() }
        val result = OmlCompiler.compile(source)
        checkNotNull(result.binary).let(Bytecode::decode)
    }
    private var interactive: Job? = null
    internal var stream: MatrixStreamClient? = null
    private var remote: PlatformClient? = null
    private var demo: SimulatedLampClient? = null
    private var demoTicks: Job? = null
    private var demoSound: Job? = null
    /**
     * Set when leaving the foreground paused a running demo program, so that resumeForeground
     * resumes it instead of only ticking it.
     */
    private var resumeDemo = false
    /**
     * Starts false, so no demo tick or sound loop is launched until resumeForeground is called.
     */
    private var foreground = false
    private var simulation: Simulator? = null
    private var simulator: Job? = null
    private var snakeJob: Job? = null
    private var defeat: Simulator? = null

    /**
     * The local file list is loaded at construction through work, so other work calls are ignored
     * while busy stays set.
     */
    init { work { refreshLocal() } }

    fun bind(client: PlatformClient?, simulatedLamp: SimulatedLampClient? = null) {
        // The old client's stream, snake, tick and sound jobs are cancelled first so that none of
        // them keeps driving a client that is being replaced.
        closeInteractive(); demoTicks?.cancel(); demoSound?.cancel(); demoSound = null; resumeDemo = false
        remote = client
        demo = simulatedLamp
        if (simulatedLamp != null) startDemoSound(simulatedLamp)
        // The remote list and mounted flag belonged to the previous client, so they are cleared
        // until refreshRemote runs again.
        mutable.update { it.copy(remote = emptyList(), mounted = null, connected = client != null, simulatedLamp = simulatedLamp != null) }
    }

    private fun startDemoSound(lamp: SimulatedLampClient) {
        // Runs only in the foreground and only when no sound loop is active. A bind made while in
        // the background therefore waits for resumeForeground to start the loop.
        if (foreground && demoSound?.isActive != true) {
            demoSound = scope.launch { playDemoAudio(lamp) }
        }
    }

    // The simulated lamp only needs a tick loop while it has timed work pending.
    private fun scheduleDemoTicks(lamp: SimulatedLampClient) {
        // A cancelled job reports isActive false, so a loop cancelled by bind or suspendForeground
        // does not block a new one. Every demo command and execution calls this again, so newly
        // queued timed work restarts the loop.
        if (foreground && demoTicks?.isActive != true && lamp.needsTicks) {
            demoTicks = scope.launch { org.valnobex.controller.ui.scheduleDemoTicks(lamp) }
        }
    }

    fun source(value: String) {
        // Text longer than 65536 characters is dropped without notice. Accepted text clears
        // compilation, so diagnostics for older text are never shown.
        if (value.length <= 65536)
            mutable.update { it.copy(source = value, compilation = null) }
    }

    /**
     * trimIndent removes the final blank line, so a newline is added back to end the source
     * cleanly.
     */
    fun example() = source(
        """
                OML 1.0
                FPS 10
                LOOP FOREVER
                    FRAME DURATION 250ms
                        CLEAR
                        FILL_CIRCLE 7 7 3 128
                    END
                    FRAME DURATION 250ms
                        CLEAR
                        CIRCLE 7 7 5 255
                    END
                END
        """.trimIndent() + "\n"
    )

    fun compile(optimize: Boolean = true) = work { compileCurrent(optimize) }

    // Returns null when the source changed while compiling, so a stale result is dropped.
    internal suspend fun compileCurrent(optimize: Boolean = true): ByteArray? {
        // The source is captured before compiling on Default. If the user edits during the
        // compile, the comparison fails and the caller stops: simulate, execute, validate and
        // upload all return early on null.
        val source = state.value.source
        val compilation = withContext(Dispatchers.Default) { OmlCompiler.compile(source, optimize) }
        if (source != state.value.source) return null
        mutable.update { it.copy(compilation = compilation, bytes = compilation.binary ?: it.bytes) }
        return compilation.binary
    }

    /**
     * Indents each trimmed line four spaces per open LOOP, FRAME or MATRIX block; blank lines and
     * comments are kept.
     */
    fun format() {
        var depth = 0
        source(state.value.source.lines().joinToString("\n") { line ->
            val keyword = line.trim().split(Regex("[\\s#]"), 2)[0].uppercase()
            if (keyword == "END") depth = (depth - 1).coerceAtLeast(0)
            ("    ".repeat(depth) + line.trim()).trimEnd().also { if (keyword in setOf("LOOP", "FRAME", "MATRIX")) depth++ }
        })
    }

    /**
     * Drops comments, blank lines and indentation. As the lexer reads it, a quote opens a string
     * only at a token's start, and a # inside a string is text.
     */
    fun minify() = source(state.value.source.lines().mapNotNull { line ->
        var quoted = false
        var escaped = false
        val comment = line.indices.firstOrNull { i ->
            when {
                escaped -> escaped = false
                quoted && line[i] == '\\' -> escaped = true
                line[i] == '"' && (quoted || i == 0 || line[i - 1].isWhitespace()) -> quoted = !quoted
            }
            !quoted && line[i] == '#'
        }
        line.substring(0, comment ?: line.length).trim().ifEmpty { null }
    }.joinToString("") { "$it\n" })

    /** Lists state.bytes as `oml inspect` does: the header line, then the numbered opcodes. */
    fun disassemble() = work {
        val program = Bytecode.decode(state.value.bytes)
        val listing = program.instructions.mapIndexed { i, inst -> "${i + 1} ${inst.op.name}" }
        mutable.update { it.copy(diagnostics = "OMB 1, FPS ${program.fps}, ${program.instructions.size} instructions\n" + listing.joinToString("\n")) }
    }

    fun simulate() = work {
        val binary = compileCurrent() ?: return@work
        startSimulation(binary)
    }

    private fun startSimulation(binary: ByteArray) {
        // The previous loop is cancelled before the new Simulator replaces simulation, so pause,
        // step and stop always act on the one loop that is running.
        simulator?.cancel()
        val engine = Simulator(Bytecode.decode(binary))
        simulation = engine
        simulator = scope.launch { runSimulation(engine) }
    }

    /**
     * SystemClock.elapsedRealtime is monotonic, so changes to the wall clock do not disturb pause
     * timing. This returns null when nothing has been simulated.
     */
    fun simulationPause() = simulation?.run {
        if (getState().paused) resume(SystemClock.elapsedRealtime()) else pause(SystemClock.elapsedRealtime())
        mutable.update { it.copy(preview = getState()) }
    }

    fun simulationStep() = simulation?.run {
        step(SystemClock.elapsedRealtime())
        mutable.update { it.copy(preview = getState()) }
    }

    /**
     * The rate is clamped to 1..30, so a request of 45 becomes 30 and 0 becomes 1.
     */
    fun simulationFps(value: Int) = simulation?.changeFps(value.coerceIn(1, 30))

    fun simulationStop() {
        // The simulator job is not cancelled here. Only the stopped state is published.
        simulation?.stop()
        val final = simulation?.getState()
        mutable.update { it.copy(preview = final) }
    }

    fun refreshRemote() = work { refreshPlatform() }

    private suspend fun refreshPlatform() {
        // This returns silently without a lamp. An unmounted store yields an empty list and
        // /programs is never queried. A missing items array or id field throws a JSONException
        // from the org.json getters.
        val client = remote ?: return
        val storage = client.query("/storage")
        val mounted = storage.optBoolean("mounted")
        val names = if (!mounted) emptyList() else {
            val programs = client.query("/programs").getJSONArray("items")
            List(programs.length()) { programs.getJSONObject(it).getString("id") }
        }
        mutable.update { it.copy(diagnostics = storage.toString(2), mounted = mounted, remote = names) }
    }

    fun initializeStorage() = work {
        // The confirm flag is sent inside the request body, and the program list is reloaded
        // afterwards because initialising the storage can change it.
        requireRemote().command("/storage/init", JSONObject().put("confirm", true))
        refreshPlatform()
    }

    fun query(path: String) = work {
        val response = requireRemote().query(path)
        mutable.update { it.copy(diagnostics = response.toString(2)) }
    }

    fun configureWifi(ssid: String, password: String) = work {
        val response = requireRemote().command(
            "/wifi",
            JSONObject().put("ssid", ssid).put("password", password),
            "PUT",
        )
        mutable.update { it.copy(diagnostics = response.toString(2)) }
    }

    fun execute() = work {
        val binary = compileCurrent() ?: return@work
        executeProgram(binary)
    }

    private suspend fun executeProgram(binary: ByteArray) {
        val demoClient = demo
        // When a demo lamp is bound it is used even if a remote client is also set.
        if (demoClient == null) requireRemote().execute(binary)
        else {
            val now = SystemClock.elapsedRealtime()
            demoClient.playProgram(Bytecode.decode(binary), now)
            // Short-circuit evaluation means pauseProgram runs only in the background, so a
            // program started there stays paused until resumeForeground resumes it.
            resumeDemo = !foreground && demoClient.pauseProgram(now)
            scheduleDemoTicks(demoClient)
        }
    }

    fun validateOnLamp() = work {
        val binary = compileCurrent() ?: return@work
        // The simulated lamp is not asked to validate. A reply is built locally from the count of
        // decoded instructions.
        val result = if (demo != null) JSONObject().put("valid", true).put("instructions", Bytecode.decode(binary).instructions.size)
        else requireRemote().validate(binary)
        mutable.update { it.copy(diagnostics = result.toString(2)) }
    }

    /**
     * safeId runs while the JSON is built, before work is called, so an invalid id throws straight
     * to the caller rather than inside the job.
     */
    fun playSaved(id: String) = command("/runtime/execute", JSONObject().put("id", safeId(id)))

    fun command(path: String, data: JSONObject = JSONObject(), method: String = "POST") = work {
        val response = sendCommand(path, data, method)
        mutable.update { it.copy(diagnostics = response.toString(2)) }
    }

    // The simulated lamp only understands runtime and sound commands.
    internal suspend fun sendCommand(path: String, data: JSONObject, method: String = "POST"): JSONObject {
        // Without a demo lamp every path is forwarded unchanged to the remote client, which fails
        // if neither lamp is bound.
        val demoClient = demo ?: return requireRemote().command(path, data, method)
        val now = SystemClock.elapsedRealtime()
        when (path) {
            "/runtime/pause" -> demoClient.pauseProgram(now)
            "/runtime/resume" -> demoClient.resumeProgram(now)
            "/runtime/stop" -> demoClient.stopProgram()
            "/sound/play" -> {
                val array = data.getJSONArray("notes")
                // A request must hold 1 to 32 notes. Any other count throws before the demo lamp
                // is touched.
                require(array.length() in 1..32)
                demoClient.playNotes(List(array.length()) {
                    array.getJSONObject(it).let { note ->
                        SimulatedLampClient.Note(note.getInt("hz"), note.getInt("ms"))
                    }
                }, now)
            }
            "/sound/stop" -> demoClient.stopSound()
            else -> error("No physical lamp connected")
        }
        // The demo lamp returns no response of its own, so a fixed ok reply is made after any
        // timed work is rescheduled.
        scheduleDemoTicks(demoClient)
        return JSONObject().put("ok", true)
    }

    fun upload(id: String, frame: Frame? = null) = work {
        // The id is checked first, so a bad name fails before any compiling. A frame's generated
        // source is compiled on the current context and bypasses the editor source and its
        // compilation.
        safeId(id)
        val binary = (if (frame != null) OmlCompiler.compile(imageSource(frame)).binary else compileCurrent())
            ?: return@work
        requireRemote().upload(id, binary)
        refreshPlatform()
    }

    fun download(id: String, uri: Uri) = work { write(uri, requireRemote().download(safeId(id))) }

    /** Downloads a stored program and plays it in the simulator preview. */
    fun previewStored(id: String) = work { startSimulation(requireRemote().download(safeId(id))) }

    fun deleteProgram(id: String) = work {
        requireRemote().deleteProgram(safeId(id))
        refreshPlatform()
    }

    fun playlist(id: String, entries: String, repeat: Int, save: Boolean, local: Boolean = false) = work {
        // Each line is "id" or "id, durationMs". For example "intro, 500" followed by "outro"
        // gives [{id:intro,durationMs:500},{id:outro}]. A non-numeric duration throws
        // NumberFormatException, and three or more fields fail the require.
        val items = entries.lines().filter(String::isNotBlank).map { line ->
            val fields = line.split(",").map(String::trim)
            require(fields.size in 1..2)
            JSONObject().put("id", safeId(fields[0]))
                .apply { fields.getOrNull(1)?.let { put("durationMs", it.toInt()) } }
        }
        val document = JSONObject().put("items", JSONArray(items)).put("repeat", repeat)
        if (local) {
            // A local playlist falls back to the name "sequence" when the id is blank. The 1..16
            // item limit is checked only on this local path.
            val id = safeId(id.ifBlank { "sequence" })
            require(items.size in 1..16)
            saveContent(id, "playlist", document)
            return@work
        }
        if (save) requireRemote().savePlaylist(safeId(id), document.toString())
        else requireRemote().command("/runtime/play", document)
        refreshPlatform()
    }

    /**
     * This goes through command and sendCommand, so the demo lamp can play the single note as well
     * as a physical one.
     */
    fun note(hz: Int, ms: Int) = command(
        "/sound/play",
        JSONObject().put("notes", JSONArray().put(JSONObject().put("hz", hz).put("ms", ms))),
    )

    fun melody(id: String, input: String, action: MelodyAction) = work {
        val safeName = safeId(id)
        // All three actions parse the input the same way. SAVE_LOCAL writes locally, UPLOAD needs a
        // remote client, PLAY also the demo lamp. The final refresh is a no-op without a lamp.
        val notes = MelodyText.parse(input)
        when (action) {
            MelodyAction.SAVE_LOCAL -> saveContent(safeName, "sound", MelodyText.compose(notes))
            MelodyAction.UPLOAD -> requireRemote().saveSound(safeName, MelodyText.compose(notes).toString(2))
            MelodyAction.PLAY -> sendCommand("/sound/play", MelodyText.compose(notes))
        }
        refreshPlatform()
    }

    internal suspend fun saveContent(id: String, kind: String, document: JSONObject) {
        val name = safeId(id)
        withContext(Dispatchers.IO) {
            files.mkdirs()
            // An existing file with the same id and kind is replaced. Text is written as indented
            // JSON so it can be read back by JSONObject.
            File(files, "$name.$kind.json").writeText(document.toString(2))
        }
        refreshLocal()
    }

    fun playLocalContent(id: String, kind: String) = work {
        val name = safeId(id)
        val document = withContext(Dispatchers.IO) { JSONObject(File(files, "$name.$kind.json").readText()) }
        val client = remote
        // Without any lamp the document is only shown in diagnostics. sendCommand lets the demo
        // lamp play a sound. A sound goes to /sound/play and a playlist goes to /runtime/play.
        if (client == null && demo == null) mutable.update { it.copy(diagnostics = "playback source: ${document.toString(2)}") }
        else sendCommand(
            if (kind == "sound") "/sound/play" else "/runtime/play",
            document,
        )
    }

    fun exportLocalContent(id: String, kind: String, uri: Uri) = work { exportLocalContent(kind, uri, id) }

    fun importLocalContent(id: String, kind: String, uri: Uri) = work {
        // Input is capped at 2048 bytes. The document is checked against the same limits the
        // editor applies before it is saved, and any violation throws so nothing is written.
        val document = JSONObject(read(uri, 2048).decodeToString())
        when (kind) {
            "playlist" -> {
                val entries = document.getJSONArray("items")
                require(entries.length() in 1..16)
                if (document.has("repeat")) checkedInt(document, "repeat", 0..255)
                repeat(entries.length()) {
                    val item = entries.getJSONObject(it)
                    // The cast throws if an id is not a JSON string. safeId then checks its form.
                    safeId(item.get("id") as String)
                    if (item.has("durationMs")) checkedInt(item, "durationMs", 0..3_600_000)
                }
            }
            "sound" -> {
                val notes = document.getJSONArray("notes")
                require(notes.length() in 1..32)
                repeat(notes.length()) {
                    val item = notes.getJSONObject(it)
                    val hz = checkedInt(item, "hz", 0..5_000)
                    // hz must be 0 or between 100 and 5000. A value of 50 passes checkedInt but
                    // fails this check.
                    require(hz == 0 || hz >= 100)
                    checkedInt(item, "ms", 1..60_000)
                }
            }
            else -> error("Unknown content type")
        }
        saveContent(id, kind, document)
    }

    fun deleteLocal(id: String, kind: String) = work {
        withContext(Dispatchers.IO) { File(files, "${safeId(id)}.$kind.json").delete() }
        refreshLocal()
    }

    fun saveLocal(id: String, frame: Frame? = null) = work {
        if (frame != null) return@work saveLocalImage(frame, id)
        val name = safeId(id)
        // A given frame is saved as generated image source. Otherwise the current editor text is
        // saved as is.
        val source = frame?.let(::imageSource) ?: state.value.source
        withContext(Dispatchers.IO) {
            files.mkdirs()
            File(files, "$name.oml").writeText(source)
        }
        refreshLocal()
    }

    fun loadLocal(id: String) = work {
        val source = withContext(Dispatchers.IO) {
            // The byte length is checked before reading. Since each character takes at least one
            // byte, a file that passes also fits the 65536-character limit in source.
            require(File(files, "${safeId(id)}.oml").length() <= 65536L)
            File(files, "${safeId(id)}.oml").readText()
        }
        source(source)
    }

    internal suspend fun refreshLocal() {
        val names = withContext(Dispatchers.IO) {
            // listFiles returns null when the directory does not exist yet, which gives an empty
            // list. Files over 262144 bytes are left out of every list.
            files.listFiles().orEmpty().filter { it.length() <= 262_144 }
                .map { it.name }.sorted()
        }
        // The suffixes do not overlap, so each name lands in at most one list. For example,
        // "intro.sound.json" adds "intro" to sounds only.
        mutable.update { it.copy(
            local = names.filter { n -> n.endsWith(".oml") }.map { n -> n.removeSuffix(".oml") },
            localLists = names.filter { n -> n.endsWith(".playlist.json") }.map { n -> n.removeSuffix(".playlist.json") },
            localSounds = names.filter { n -> n.endsWith(".sound.json") }.map { n -> n.removeSuffix(".sound.json") },
        ) }
    }

    /**
     * The read allows up to 262144 bytes, but source still drops text longer than 65536
     * characters.
     */
    fun importSource(uri: Uri) = work { source(read(uri, 262_144).decodeToString()) }

    /**
     * The bytes go straight to the simulator without being compiled or checked against the editor
     * source.
     */
    fun importBinary(uri: Uri) = work {
        val binary = read(uri, Bytecode.MAX_SIZE)
        startSimulation(binary)
        mutable.update { it.copy(bytes = binary) }
    }

    fun importImage(uri: Uri, consume: (Frame) -> Unit) = work {
        // The image is decoded to a 16×16 gray frame on Default. consume runs afterwards, back on
        // the scope's context and not on Default.
        val frame = withContext(Dispatchers.Default) { decodeFrame(uri) }
        consume(frame)
    }

    /**
     * SOURCE and BYTECODE export the frame's image source, or the editor source when no frame is
     * given; IMAGE needs a frame.
     */
    fun export(uri: Uri, format: ExportFormat, frame: Frame? = null) = work { exportTo(format, frame, uri) }

    private suspend fun read(uri: Uri, limit: Int): ByteArray = withContext(Dispatchers.IO) {
        resolver.openInputStream(uri).use { input ->
            requireNotNull(input)
            val buffer = ByteArray(4096); val output = ByteArrayOutputStream()
            while (true) {
                val count = input.read(buffer); if (count < 0) break
                // The limit is checked before each append, so a file of exactly limit bytes
                // passes. With limit 2048, a first read of 3000 bytes throws at once.
                require(output.size() + count <= limit) { "File exceeds the applicable size limit" }
                output.write(buffer, 0, count)
            }
            output.toByteArray()
        }
    }

    internal suspend fun write(uri: Uri, data: ByteArray) = withContext(Dispatchers.IO) {
        // The "w" mode opens the target for writing. requireNotNull throws when the resolver
        // returns no stream.
        resolver.openOutputStream(uri, "w").use { requireNotNull(it).write(data) }
    }

    fun clipAdd(frame: Frame) = mutable.update {
        // At most 64 clips are kept. The new clip is selected: with 3 clips, index becomes 3.
        if (it.timeline.size < 64) it.copy(timeline = it.timeline + Clip(frame), index = it.timeline.size) else it
    }

    fun clipDuplicate() = mutable.update {
        val clip = it.timeline.getOrNull(it.index)
        // The copy is placed right after the selected clip and becomes the selection. A full
        // timeline or an invalid index leaves the state unchanged.
        if (clip == null || it.timeline.size >= 64) it
        else it.copy(timeline = it.timeline.toMutableList().apply { add(it.index + 1, clip) }, index = it.index + 1)
    }

    fun clipDelete() = mutable.update {
        if (it.timeline.isEmpty()) it else it.copy(
            timeline = it.timeline.toMutableList().apply { removeAt(it.index) },
            index = it.index.coerceAtMost(maxOf(0, it.timeline.size - 2)),
        )
    }

    /**
     * An out-of-range index is ignored, so the selection always points into the timeline or is 0
     * when it is empty.
     */
    fun clipSelect(index: Int) = mutable.update { if (index in it.timeline.indices) it.copy(index = index) else it }

    /**
     * The clip is removed, then inserted at the target. For [A,B,C] with index 0 and delta 1 the
     * result is [B,A,C] with index 1. Moves past either end are ignored.
     */
    fun clipMove(delta: Int) = mutable.update { current ->
        val index = current.index + delta
        if (index !in current.timeline.indices) current
        else current.copy(
            timeline = current.timeline.toMutableList().apply { add(index, removeAt(current.index)) },
            index = index,
        )
    }

    fun clipReplace(frame: Frame) = editClip { it.copy(frame = frame) }

    fun clipDuration(duration: Int?) {
        // null clears the duration, and timelineSource then uses the FPS default. Values outside
        // 1..3600000 ms are ignored.
        if (duration == null || duration in 1..Bytecode.MAX_TIME) editClip { it.copy(duration = duration) }
    }

    fun fps(value: Int) = mutable.update { it.copy(fps = value.coerceIn(1, 30)) }

    fun timelineBrightness(value: Int) = mutable.update { it.copy(timelineBrightness = value.coerceIn(0, 255)) }

    fun loop(value: Boolean) = mutable.update { it.copy(loop = value) }

    fun clipEffects(hz: Int, note: Int, fade: Int) {
        // All three values are applied together or not at all. hz must be 0 or 100..5000, and the
        // note and fade lengths 0..3600000 ms.
        if ((hz == 0 || hz in 100..5_000) && note in 0..Bytecode.MAX_TIME && fade in 0..Bytecode.MAX_TIME)
            editClip { it.copy(hz = hz, noteMs = note, fadeMs = fade) }
    }

    private fun editClip(change: (Clip) -> Clip) = mutable.update {
        // The clip at the selected index is swapped for its changed copy. An empty timeline leaves
        // the state unchanged.
        if (it.timeline.isEmpty()) it else it.copy(timeline = it.timeline.toMutableList().apply {
            this[it.index] = change(this[it.index])
        })
    }

    fun timelineClear() = mutable.update { it.copy(timeline = emptyList(), index = 0) }

    /** Keeps the whole timeline in the local library's `animation.json`, where importAnimation reads it. */
    fun exportAnimation() = work {
        val current = state.value
        val clips = JSONArray(current.timeline.map { clip ->
            JSONObject().put("frame", clip.frame.toBytes().joinToString("") { "%02x".format(it) })
                .put("duration", clip.duration).put("hz", clip.hz).put("noteMs", clip.noteMs).put("fadeMs", clip.fadeMs)
        })
        val document = JSONObject().put("fps", current.fps).put("brightness", current.timelineBrightness)
            .put("loop", current.loop).put("clips", clips)
        withContext(Dispatchers.IO) { files.mkdirs(); File(files, "animation.json").writeText(document.toString(2)) }
    }

    /** Replaces the timeline with the exported one; a missing or wrong file changes nothing. */
    fun importAnimation() = work {
        val document = withContext(Dispatchers.IO) { JSONObject(File(files, "animation.json").readText()) }
        val clips = document.getJSONArray("clips")
        val timeline = List(clips.length()) {
            val clip = clips.getJSONObject(it)
            Clip(
                Frame.fromHex(clip.getString("frame")),
                if (clip.has("duration")) clip.getInt("duration") else null,
                clip.getInt("hz"), clip.getInt("noteMs"), clip.getInt("fadeMs"),
            )
        }
        mutable.update { it.copy(
            timeline = timeline, index = 0, fps = document.getInt("fps"),
            timelineBrightness = document.getInt("brightness"), loop = document.getBoolean("loop"),
        ) }
    }

    fun timelineToSource() {
        val current = state.value
        // This goes through source, so a timeline that produces more than 65536 characters is
        // dropped.
        if (current.timeline.isNotEmpty()) source(timelineSource(current))
    }

    /**
     * The timeline is compiled separately, leaving the editor source and compilation untouched.
     * Compile errors are joined into diagnostics instead of starting anything.
     */
    fun timelinePreview() = work {
        val current = state.value
        if (current.timeline.isEmpty()) return@work
        val result = withContext(Dispatchers.Default) { OmlCompiler.compile(timelineSource(current)) }
        result.binary?.let(::startSimulation)
            ?: mutable.update { it.copy(diagnostics = result.diagnostics.joinToString { item -> item.message }) }
    }

    /**
     * Like the preview, but a successful binary goes to executeProgram, so it runs on the demo
     * lamp or the physical lamp.
     */
    fun timelineExecute() = work {
        val current = state.value
        if (current.timeline.isEmpty()) return@work
        val result = withContext(Dispatchers.Default) { OmlCompiler.compile(timelineSource(current)) }
        result.binary?.let { executeProgram(it) } ?: mutable.update {
            it.copy(diagnostics = result.diagnostics.joinToString { item -> item.message })
        }
    }

    fun imageToSource(frame: Frame) = source(imageSource(frame))

    /**
     * The image is emitted as a single MATRIX block followed by PRESENT, without FPS or FRAME
     * structure.
     */
    internal fun imageSource(frame: Frame): String = buildString {
        appendLine("OML 1.0")
        append(matrixSource(frame))
        appendLine("PRESENT")
    }

    // Clips with a note or fade are expanded into PRESENT/NOTE/WAIT/FADE steps within the clip's duration.
    internal fun timelineSource(current: ToolsState): String = buildString {
        appendLine("OML 1.0")
        appendLine("FPS ${current.fps}")
        appendLine("BRIGHTNESS ${current.timelineBrightness}")
        if (current.loop) appendLine("LOOP FOREVER")
        current.timeline.forEach { clip ->
            if (clip.fadeMs == 0 && (clip.hz == 0 || clip.noteMs == 0)) {
                appendLine(clip.duration?.let { "FRAME DURATION ${it}ms" } ?: "FRAME")
                append(matrixSource(clip.frame))
                appendLine("END")
            } else {
                // With fps 30 and no duration, total is 1000/30 = 33 ms. Fade takes priority, then
                // the note fills what is left. With duration 1000, fade 200, hz 440 and note 300,
                // the output is NOTE 440 300ms, WAIT 500ms and FADE 0 200ms.
                val total = clip.duration ?: (1000 / current.fps)
                val fade = clip.fadeMs.coerceAtMost(total)
                val note = if (clip.hz == 0) 0 else clip.noteMs.coerceAtMost(total - fade)
                append(matrixSource(clip.frame))
                appendLine("PRESENT")
                if (note > 0) appendLine("NOTE ${clip.hz} ${note}ms")
                val wait = total - note - fade
                if (wait > 0) appendLine("WAIT ${wait}ms")
                if (fade > 0) {
                    appendLine("FADE 0 ${fade}ms")
                    // Every FADE is followed by a BRIGHTNESS line that sets the timeline
                    // brightness again before the next clip.
                    appendLine("BRIGHTNESS ${current.timelineBrightness}")
                }
            }
        }
        if (current.loop) appendLine("END")
    }

    private fun matrixSource(frame: Frame): String = buildString {
        appendLine("MATRIX HEX")
        repeat(HEIGHT) { y ->
            appendLine((0..15).joinToString(" ") {
                // The frame is read row by row at index y*16+x, and each value is written as two
                // hex digits: 10 becomes "0a".
                frame[y * WIDTH + it].toString(16).padStart(2, '0')
            })
        }
        appendLine("END")
    }

    fun editorStream() = startStream()

    /**
     * While the snake game runs, editor frames are not sent, so the game alone drives the stream.
     */
    fun offerEditor(frame: Frame) { if (snakeJob?.isActive != true) stream?.offer(frame.toBytes()) }

    private fun startStream() {
        // isCompleted != false is true when there is no job or the old one has finished, so at
        // most one stream loop runs. Without a lamp nothing starts.
        if (interactive?.isCompleted != false) {
            val client = remote ?: return
            interactive = scope.launch { runStream(client, this@PlatformTools) }
        }
    }

    fun closeInteractive() { interactive?.cancel(); stopSnake() }

    /**
     * foreground is cleared first so that nothing called later restarts the tick or sound loops.
     * The simulation and the demo program are paused at the same moment.
     */
    fun suspendForeground() {
        foreground = false
        closeInteractive()
        val now = SystemClock.elapsedRealtime()
        simulation?.pause(now)
        resumeDemo = demo?.pauseProgram(now) == true
        demoTicks?.cancel(); demoTicks = null; demoSound?.cancel(); demoSound = null
    }

    fun resumeForeground() {
        foreground = true
        demo?.let { client ->
            val now = SystemClock.elapsedRealtime()
            // A program paused by leaving the foreground is resumed. Otherwise a single tick at
            // the current time is applied before the loops restart.
            if (resumeDemo) client.resumeProgram(now) else client.tick(now)
            resumeDemo = false
            scheduleDemoTicks(client); startDemoSound(client)
        }
    }

    fun playSnake(destination: Destination, lampBrightness: Int = 96) {
        // closeInteractive cancels the previous stream and game, and stopSnake pauses the snake,
        // so it is unpaused here. A lamp destination without a lamp returns before any job starts.
        closeInteractive()
        if (destination != Destination.LOCAL && remote == null) return
        snake.pause(false)
        mutable.update { it.copy(snakePaused = false, snakeMode = destination) }
        snakeJob = scope.launch {
            // The cancelled stream job is awaited because startStream launches a new loop only
            // once the old one has completed.
            interactive?.join()
            if (destination != Destination.LOCAL) startStream()
            // Tracks whether the lamp brightness was changed by the defeat animation and must be restored.
            var brightnessOverridden = false
            while (isActive) {
                val now = SystemClock.elapsedRealtime()
                snake.update(now)
                // After a loss, the defeat simulator is made once and ticked on every pass. Its
                // frame and brightness replace the snake's render until snakeReset clears it.
                val animation = if (snake.result == Snake.Result.LOST) {
                    (defeat ?: Simulator(defeatProgram).also { defeat = it }).apply { tick(now) }.getState()
                } else null
                val frame = animation?.frame ?: snake.render()
                if (destination != Destination.LOCAL) {
                    stream?.let { client ->
                        // Once the animation has ended, the lamp gets its brightness back.
                        if (animation != null && defeat?.isRunning() == true) {
                            client.offerBrightness(animation.brightness)
                            brightnessOverridden = true
                        } else if (brightnessOverridden) {
                            client.offerBrightness(lampBrightness)
                            brightnessOverridden = false
                        }
                        client.offer(frame)
                    }
                }
                mutable.update {
                    it.copy(snakeFrame = Frame.fromBytes(frame), snakeBrightness = animation?.brightness ?: 255,
                        snakeScore = snake.score, snakeResult = snake.result, snakePaused = snake.paused)
                }
                // A 25 ms delay gives about 40 frames a second, and the delay is where
                // cancellation takes effect.
                delay(25)
            }
        }
    }

    fun snakePause(lampBrightness: Int = 96) {
        // Without a running loop (before Play, or once leaving the foreground or a failed stream
        // stopped it), Resume plays the game again where the mode chips last sent it.
        if (snakeJob?.isActive != true) return playSnake(state.value.snakeMode, lampBrightness)
        // The defeat animation is paused and resumed together with the game, so it does not run
        // ahead while the game is paused.
        snake.pause(!snake.paused)
        val now = SystemClock.elapsedRealtime()
        defeat?.let { if (snake.paused) it.pause(now) else it.resume(now) }
        mutable.update { it.copy(snakePaused = snake.paused) }
    }

    fun snakeReset() {
        snake.reset()
        // Clearing defeat makes the next loss start the animation from the beginning. The running
        // loop later replaces snakePaused with snake.paused.
        defeat = null
        mutable.update { it.copy(snakeFrame = Frame.fromBytes(snake.render()), snakeBrightness = 255,
            snakeScore = 0, snakeResult = snake.result, snakePaused = true) }
    }

    fun snakeDirection(direction: Direction) = snake.input(direction)
    /**
     * The speed, difficulty and intensity values are passed to Snake without any clamping here.
     */
    fun snakeSpeed(speed: Int) { snake.interval = speed }
    fun snakeDifficulty(value: Int) { snake.difficulty = value }
    fun snakeIntensity(value: Int) { snake.bodyIntensity = value }
    internal fun stopSnake() {
        snakeJob?.cancel(); snakeJob = null; defeat = null; snake.pause(true)
        mutable.update { it.copy(snakePaused = true) }
    }

    /**
     * Only a physical client counts here. With just a demo lamp bound, this throws
     * IllegalStateException.
     */
    internal fun requireRemote() = remote ?: error("No lamp connected")

    internal fun safeId(id: String): String {
        // matches needs the whole id to fit the pattern, so "intro_2" passes and "My Show" fails.
        // Dots and slashes cannot appear, so the file names built from an id are always direct
        // children of files.
        require(id.matches(Regex("[a-z0-9_-]{1,24}"))) {
            "Use 1–24 lowercase letters, digits, hyphens or underscores"
        }
        return id
    }

    private fun work(block: suspend () -> Unit) {
        // A call made while busy is dropped, not queued. The cleared diagnostics hide the previous
        // response until the new job writes its own.
        if (state.value.busy) return
        mutable.update { it.copy(busy = true, diagnostics = "") }
        scope.launch { workBody(block) }
    }
}

private fun checkedInt(item: JSONObject, key: String, range: IntRange): Int {
    // get throws a JSONException when the key is missing. A decimal such as 500.5 or a string such
    // as "500" is not an Int, so it fails the require like an out-of-range number.
    val value = item.get(key)
    require(value is Int && value in range)
    return value
}
