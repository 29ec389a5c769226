/*
 * Stand-in for the lamp device (hardware, not built here): a small server that lets the app's live
 * jobs run on this machine. It answers the lamp's HTTP API under /api/v1 as RestLampClient and
 * PlatformClient call it, and the WebSocket stream at /ws/v1/stream in the Wire protocol as
 * MatrixStreamClient speaks it. Every reply comes from the state it keeps: power, brightness,
 * revision and frame, stored programs, playlists and sounds, the running program, the sound, the
 * Wi-Fi settings and the stream's counters. Requests need "Authorization: Bearer TOKEN" (else
 * 401); uploads are decoded with the project's Bytecode, stream messages with its Wire. Errors are
 * {"error":{"code","message"}}. MockWebServer does the HTTP and WebSocket work.
 *
 * Settings (main's key=value arguments, else system properties lamp.KEY): address (127.0.0.1),
 * port (80), token (64 hex digits, random when unset), id (12 hex digits, random when unset),
 * name, firmware, mounted (true). Tests start it in-process with start(address, port) and close().
 */
package org.valnobex.stubs

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import javax.net.ServerSocketFactory
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.valnobex.controller.model.Frame
import org.valnobex.oml.Bytecode
import org.valnobex.stream.Kind
import org.valnobex.stream.Message
import org.valnobex.stream.Recovery
import org.valnobex.stream.Wire

/** Space the stored programs, playlists and sounds share. */
private const val STORAGE_BYTES = 1 shl 20

class LampServer(
    val token: String,
    val id: String,
    val name: String = "Stand-in lamp",
    val firmware: String = "stand-in-1.0",
    mounted: Boolean = true,
) : Closeable {
    init {
        require(token.matches(Regex("[a-f0-9]{64}"))) { "token: 64 lowercase hex digits" }
        require(id.matches(Regex("[a-f0-9]{12}"))) { "id: 12 lowercase hex digits" }
        require(name.length in 1..32 && firmware.length in 1..32)
    }

    /** A program being run: the stored id ("upload" when sent as a binary) and its playlist. */
    class Running(val program: String, val decoded: Bytecode.Program, val playlist: JSONObject?, var paused: Boolean = false)

    private class Sound(val notes: JSONArray, val startedAt: Long, val durationMs: Long)

    private val server = MockWebServer()
    private val startedAt = System.currentTimeMillis()
    private val pixels = ByteArray(256)
    /** Addresses that have connected, the access point's clients. */
    private val clients = mutableSetOf<InetAddress>()
    private var sound: Sound? = null

    @get:Synchronized var on = true; private set
    @get:Synchronized var brightness = 128; private set
    @get:Synchronized var revision = 0L; private set
    @get:Synchronized var mounted = mounted; private set
    @get:Synchronized var wifiEnabled = true; private set
    @get:Synchronized var ssid: String? = null; private set
    @get:Synchronized var running: Running? = null; private set
    @get:Synchronized var requests = 0; private set
    @get:Synchronized var rejected = 0; private set
    /** The current stream's counters: frames received, applied to the frame, and refused. */
    @get:Synchronized var streamReceived = 0; private set
    @get:Synchronized var streamPresented = 0; private set
    @get:Synchronized var streamDropped = 0; private set
    val programs = sortedMapOf<String, ByteArray>()
    val playlists = sortedMapOf<String, JSONObject>()
    val sounds = sortedMapOf<String, JSONObject>()

    val frame: Frame @Synchronized get() = Frame.fromBytes(pixels)
    var address = ""; private set
    val port: Int get() = server.port
    @get:Synchronized val soundPlaying: Boolean get() = sound?.let { System.currentTimeMillis() < it.startedAt + it.durationMs } == true

    fun start(address: String, port: Int = 80): LampServer {
        // MockWebServer binds an unbound socket from this factory; accept notes each client's address.
        server.serverSocketFactory = object : ServerSocketFactory() {
            override fun createServerSocket() = object : ServerSocket() {
                override fun accept(): Socket = super.accept().also { synchronized(this@LampServer) { clients += it.inetAddress } }
            }
            // Only the unbound form of server socket is made here. The forms that take a port
            // throw UnsupportedOperationException, whereas the JDK's default ServerSocketFactory
            // returns a socket bound to that port.
            override fun createServerSocket(port: Int) = throw UnsupportedOperationException()
            override fun createServerSocket(port: Int, backlog: Int) = throw UnsupportedOperationException()
            override fun createServerSocket(port: Int, backlog: Int, address: InetAddress?) = throw UnsupportedOperationException()
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                synchronized(this@LampServer) { handle(request) }
            } catch (error: JSONException) {
                failure(400, "BAD_REQUEST", error.message)
            } catch (error: IllegalArgumentException) {
                failure(400, "BAD_REQUEST", error.message)
            }
        }
        server.start(InetAddress.getByName(address), port)
        this.address = address
        return this
    }

    override fun close() = server.shutdown()

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        if (path == "/ws/v1/stream") return MockResponse().withWebSocketUpgrade(StreamSession())
        if (!path.startsWith("/api/v1/")) return failure(404, "NOT_FOUND", path)
        requests++
        if (request.getHeader("Authorization") != "Bearer $token") {
            rejected++
            return failure(401, "UNAUTHORIZED", "Wrong or missing token")
        }
        val route = path.removePrefix("/api/v1")
        val body = request.body.readByteArray()
        val json by lazy { JSONObject(body.decodeToString().ifEmpty { "{}" }) }
        return when ("${request.method} $route") {
            "GET /info" -> reply(JSONObject().put("id", id).put("name", name).put("firmwareVersion", firmware).put("apiVersion", 1))
            "GET /status" -> reply(status())
            "PUT /power" -> change { on = json.get("on") as? Boolean ?: throw IllegalArgumentException("on") }
            "PUT /brightness" -> change { brightness = json.getInt("brightness").also { require(it in 0..255) { "brightness" } } }
            "PUT /matrix" -> change { require(body.size == 256) { "256 bytes" }; running = null; body.copyInto(pixels) }
            "GET /capabilities" -> reply(JSONObject().put("apiVersion", 1).put("width", 16).put("height", 16)
                .put("maxProgramBytes", Bytecode.MAX_SIZE).put("storageBytes", STORAGE_BYTES)
                .put("opcodes", JSONArray(Bytecode.Op.entries.map { it.name })).put("stream", JSONArray(Kind.entries.map { it.name })))
            "GET /metrics" -> reply(JSONObject().put("uptimeMs", System.currentTimeMillis() - startedAt).put("requests", requests)
                .put("rejected", rejected).put("revision", revision).put("streamReceived", streamReceived)
                .put("streamPresented", streamPresented).put("streamDropped", streamDropped))
            "GET /wifi" -> reply(wifi())
            "PUT /wifi" -> {
                val network = json.getString("ssid")
                val password = json.optString("password")
                require(network.length in 1..32 && (password.isEmpty() || password.length in 8..63)) { "ssid or password" }
                ssid = network
                reply(wifi())
            }
            "GET /wifi/status" -> reply(wifiStatus())
            "PUT /wifi/enabled" -> { wifiEnabled = json.get("enabled") as? Boolean ?: throw IllegalArgumentException("enabled"); reply(wifiStatus()) }
            "GET /storage" -> reply(storage())
            "POST /storage/init" -> {
                require(json.optBoolean("confirm")) { "confirm" }
                programs.clear(); playlists.clear(); sounds.clear(); mounted = true
                reply(storage())
            }
            "GET /programs" -> stored { reply(JSONObject().put("items", JSONArray(programs.map { (id, binary) ->
                JSONObject().put("id", id).put("size", binary.size).put("instructions", Bytecode.decode(binary).instructions.size)
            }))) }
            "POST /programs/validate" -> reply(runCatching { Bytecode.decode(body) }.fold(
                { JSONObject().put("valid", true).put("size", body.size).put("fps", it.fps).put("instructions", it.instructions.size).put("sound", it.flags == 1) },
                { JSONObject().put("valid", false).put("error", it.message) },
            ))
            "GET /runtime" -> reply(runtime())
            "POST /runtime/execute" -> if (request.getHeader("Content-Type")?.startsWith("application/json") == true) {
                val program = json.getString("id")
                stored { programs[program]?.let { run(program, it, null) } ?: failure(404, "NOT_FOUND", program) }
            } else {
                val decoded = runCatching { Bytecode.decode(body) }.getOrElse { return failure(400, "INVALID_PROGRAM", it.message) }
                running = Running("upload", decoded, null)
                reply(runtime())
            }
            "POST /runtime/play", "POST /playlists/play" -> stored {
                val playlist = if (json.has("items")) json else playlists[json.getString("id")] ?: return failure(404, "NOT_FOUND", json.getString("id"))
                val ids = checkPlaylist(playlist).getJSONArray("items").let { items -> List(items.length()) { items.getJSONObject(it).getString("id") } }
                ids.firstOrNull { it !in programs }?.let { return failure(404, "NOT_FOUND", it) }
                run(ids.first(), programs.getValue(ids.first()), playlist)
            }
            "POST /runtime/pause" -> running?.takeIf { !it.paused }?.let { it.paused = true; reply(runtime()) } ?: failure(409, "NOT_RUNNING", null)
            "POST /runtime/resume" -> running?.takeIf { it.paused }?.let { it.paused = false; reply(runtime()) } ?: failure(409, "NOT_PAUSED", null)
            "POST /runtime/stop", "POST /playlists/stop" -> { running = null; reply(runtime()) }
            "POST /sound/play" -> {
                val notes = checkNotes(json)
                sound = Sound(notes, System.currentTimeMillis(), List(notes.length()) { notes.getJSONObject(it).getLong("ms") }.sum())
                reply(soundState())
            }
            "POST /sound/stop" -> { sound = null; reply(soundState()) }
            else -> item(request.method.orEmpty(), route, body) { json }
        }
    }

    /** /programs/ID, /playlists/ID and /sounds/ID. */
    private fun item(method: String, route: String, body: ByteArray, json: () -> JSONObject): MockResponse {
        val (kind, key) = Regex("/(programs|playlists|sounds)/([a-z0-9_-]{1,24})").matchEntire(route)?.destructured
            ?: return failure(404, "NOT_FOUND", route)
        return stored {
            when ("$method $kind") {
                "GET programs" -> programs[key]?.let { MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(it)) }
                    ?: failure(404, "NOT_FOUND", key)
                "PUT programs" -> {
                    val decoded = runCatching { Bytecode.decode(body) }.getOrElse { return@stored failure(400, "INVALID_PROGRAM", it.message) }
                    if (used() - (programs[key]?.size ?: 0) + body.size > STORAGE_BYTES) return@stored failure(507, "STORAGE_FULL", key)
                    programs[key] = body
                    reply(JSONObject().put("id", key).put("size", body.size).put("fps", decoded.fps).put("instructions", decoded.instructions.size))
                }
                "DELETE programs" -> programs.remove(key)?.let { reply(JSONObject().put("deleted", key)) } ?: failure(404, "NOT_FOUND", key)
                "PUT playlists" -> save(playlists, key, checkPlaylist(json()))
                "PUT sounds" -> save(sounds, key, json().also(::checkNotes))
                else -> failure(405, "METHOD_NOT_ALLOWED", "$method $route")
            }
        }
    }

    private fun change(block: () -> Unit): MockResponse {
        val before = status().toString()
        block()
        // Only a real change advances the revision.
        if (status().toString() != before) revision = (revision + 1) and 0xFFFF_FFFFL
        return reply(status())
    }

    private fun status() = JSONObject().put("on", on).put("brightness", brightness).put("revision", revision)
        .put("pixels", pixels.joinToString("") { "%02x".format(it.toInt() and 0xff) })

    private fun wifi() = JSONObject().put("enabled", wifiEnabled).put("ssid", ssid ?: "").put("configured", ssid != null)

    /** With no router to reach, a configured network is reported as failed, the AP as the fallback. */
    private fun wifiStatus() = JSONObject().put("enabled", wifiEnabled).put("radioOn", wifiEnabled)
        .put("state", if (!wifiEnabled) "OFF" else if (ssid == null) "AP" else "FAILED").put("connected", false)
        .put("connectionError", wifiEnabled && ssid != null).put("ip", "").put("apIp", address)
        .put("clients", if (wifiEnabled) clients.size else 0)

    private fun storage() = JSONObject().put("mounted", mounted).put("totalBytes", STORAGE_BYTES).put("usedBytes", used())
        .put("programs", programs.size).put("playlists", playlists.size).put("sounds", sounds.size)

    private fun used() = programs.values.sumOf { it.size } + (playlists.values + sounds.values).sumOf { it.toString().length }

    private fun runtime() = JSONObject().put("state", running?.let { if (it.paused) "paused" else "running" } ?: "idle")
        .put("program", running?.program).put("fps", running?.decoded?.fps).put("instructions", running?.decoded?.instructions?.size)
        .put("playlist", running?.playlist)

    private fun soundState() = JSONObject().put("playing", soundPlaying).put("notes", sound?.notes?.length() ?: 0)
        .put("durationMs", sound?.durationMs ?: 0)

    private fun run(program: String, binary: ByteArray, playlist: JSONObject?): MockResponse {
        running = Running(program, Bytecode.decode(binary), playlist)
        return reply(runtime())
    }

    private fun save(into: MutableMap<String, JSONObject>, key: String, document: JSONObject): MockResponse {
        if (used() - (into[key]?.toString()?.length ?: 0) + document.toString().length > STORAGE_BYTES) return failure(507, "STORAGE_FULL", key)
        into[key] = document
        return reply(JSONObject().put("id", key).put("saved", true))
    }

    private inline fun stored(block: () -> MockResponse) = if (mounted) block() else failure(409, "NOT_MOUNTED", "Storage not initialised")

    /** A playlist: 1..16 items of a program id and an optional durationMs, repeat 0..255. */
    private fun checkPlaylist(document: JSONObject): JSONObject {
        val items = document.getJSONArray("items")
        require(items.length() in 1..16 && document.optInt("repeat", 1) in 0..255) { "items or repeat" }
        repeat(items.length()) {
            val item = items.getJSONObject(it)
            require(item.getString("id").matches(Regex("[a-z0-9_-]{1,24}")) && item.optInt("durationMs", 0) in 0..3_600_000) { "item $it" }
        }
        return document
    }

    /** Notes: 1..32 of hz 0 (a rest) or 100..5000 and ms 1..60000. */
    private fun checkNotes(document: JSONObject): JSONArray {
        val notes = document.getJSONArray("notes")
        require(notes.length() in 1..32) { "notes" }
        repeat(notes.length()) {
            val note = notes.getJSONObject(it)
            val hz = note.getInt("hz")
            require((hz == 0 || hz in 100..5_000) && note.getInt("ms") in 1..60_000) { "note $it" }
        }
        return notes
    }

    /** One stream connection: AUTH, then START, then frames, brightness, pings and status until STOP. */
    private inner class StreamSession : WebSocketListener() {
        private var authenticated = false
        private var started = false
        private var recovery = Recovery.HOLD
        private var fps = 0
        /** Sequence of the last frame applied, the base that a DELTA must name. */
        private var base: Int? = null
        private var before: Pair<ByteArray, Int>? = null

        override fun onMessage(webSocket: WebSocket, bytes: ByteString): Unit = synchronized(this@LampServer) {
            val message = runCatching { Wire.decode(bytes.toByteArray()) }.getOrElse { return error(webSocket, 0, 2) }
            if (!authenticated) {
                if (message.kind != Kind.AUTH || message.payload.decodeToString() != token) {
                    rejected++
                    error(webSocket, message.sequence, 1)
                    webSocket.close(1008, "Unauthorized")
                    return
                }
                authenticated = true
                return acknowledge(webSocket, message)
            }
            when (message.kind) {
                Kind.START -> {
                    val payload = message.payload
                    if (payload.size != 2 || payload[0].toInt() !in 1..30 || payload[1].toInt() !in Recovery.entries.indices) return error(webSocket, message.sequence, 2)
                    fps = payload[0].toInt()
                    recovery = Recovery.entries[payload[1].toInt()]
                    before = pixels.copyOf() to brightness
                    started = true
                    base = null
                    running = null
                    streamReceived = 0; streamPresented = 0; streamDropped = 0
                    acknowledge(webSocket, message)
                }
                Kind.RAW, Kind.MONO, Kind.DELTA -> if (!started) error(webSocket, message.sequence, 3) else present(webSocket, message)
                Kind.BRIGHTNESS -> if (message.payload.size == 1) change { brightness = message.payload[0].toInt() and 0xff }
                    else error(webSocket, message.sequence, 2)
                Kind.PING -> send(webSocket, Message(Kind.PONG, message.sequence, message.payload))
                Kind.STATUS -> send(webSocket, Message(Kind.STATUS, message.sequence, ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(streamReceived).putInt(streamPresented).putInt(streamDropped).putInt(base ?: 0)
                    .putInt(brightness).putInt(fps).array()))
                Kind.STOP -> { started = false; acknowledge(webSocket, message) }
                else -> error(webSocket, message.sequence, 2)
            }
        }

        /** Applies a frame; a DELTA on no base (5) or another base (4) is refused, which asks for a keyframe. */
        private fun present(webSocket: WebSocket, message: Message) {
            streamReceived++
            val payload = message.payload
            val next = when (message.kind) {
                Kind.RAW -> payload.takeIf { it.size == 256 }
                Kind.MONO -> payload.takeIf { it.size == 32 }?.let { bits ->
                    ByteArray(256) { if ((bits[it / 8].toInt() shr (7 - it % 8)) and 1 == 1) -1 else 0 }
                }
                else -> {
                    val input = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
                    val from = if (payload.size >= 6) input.int else null
                    val count = if (payload.size >= 6) input.short.toInt() and 0xffff else 0
                    when {
                        from == null || payload.size != 6 + count * 2 -> null
                        base == null -> { streamDropped++; return error(webSocket, message.sequence, 5) }
                        from != base -> { streamDropped++; return error(webSocket, message.sequence, 4) }
                        else -> pixels.copyOf().also { frame -> repeat(count) { frame[input.get().toInt() and 0xff] = input.get() } }
                    }
                }
            }
            if (next == null) { streamDropped++; return error(webSocket, message.sequence, 2) }
            change { next.copyInto(pixels) }
            base = message.sequence
            streamPresented++
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            end()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = end()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = end()

        /** A stream lost without STOP leaves the frame as its recovery mode says (HOLD and WAITING keep it). */
        private fun end(): Unit = synchronized(this@LampServer) {
            if (!started) return
            started = false
            when (recovery) {
                Recovery.RESTORE -> before?.let { (frame, level) -> change { frame.copyInto(pixels); brightness = level } }
                Recovery.BLANK -> change { pixels.fill(0) }
                else -> Unit
            }
        }

        private fun acknowledge(webSocket: WebSocket, message: Message) =
            send(webSocket, Message(Kind.ACK, message.sequence, byteArrayOf(message.kind.id.toByte())))

        private fun error(webSocket: WebSocket, sequence: Int, code: Int) = send(webSocket, Message(Kind.ERROR, sequence, byteArrayOf(code.toByte())))

        private fun send(webSocket: WebSocket, message: Message) {
            webSocket.send(Wire.encode(message).toByteString())
        }
    }
}

private fun reply(json: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString())

private fun failure(status: Int, code: String, message: String?) = reply(
    JSONObject().put("error", JSONObject().put("code", code).put("message", message ?: code)),
).setResponseCode(status)

private fun randomHex(bytes: Int) = ByteArray(bytes).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }

/** Starts the stand-in with the settings (key=value arguments, else lamp.KEY properties) and prints where it serves. */
fun main(args: Array<String>) {
    val options = args.associate { it.substringBefore('=') to it.substringAfter('=') }
    fun setting(key: String): String? = options[key] ?: System.getProperty("lamp.$key")
    val lamp = LampServer(
        token = setting("token") ?: randomHex(32),
        id = setting("id") ?: randomHex(6),
        name = setting("name") ?: "Stand-in lamp",
        firmware = setting("firmware") ?: "stand-in-1.0",
        mounted = setting("mounted")?.toBooleanStrict() ?: true,
    ).start(setting("address") ?: "127.0.0.1", setting("port")?.toInt() ?: 80)
    Runtime.getRuntime().addShutdownHook(Thread(lamp::close))
    val host = if (lamp.port == 80) lamp.address else "${lamp.address}:${lamp.port}"
    println("Lamp stand-in serving http://$host/api/v1 and ws://$host/ws/v1/stream")
    println("id ${lamp.id}, token ${lamp.token}")
}
