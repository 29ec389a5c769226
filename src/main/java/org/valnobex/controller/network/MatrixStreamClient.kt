/*
 * Streams 256-byte frames and brightness values to a device over a WebSocket bound to one Android
 * network, and publishes delivery statistics through a StateFlow. connect opens the socket, sends
 * the token when it opens, answers the first acknowledgement with a start message and suspends
 * until the second acknowledgement arrives. After that, run paces frames, pings, status requests
 * and brightness changes at a fixed period until the listener records a failure. offer and
 * offerBrightness only replace the newest pending value, so run always sends the latest one, and
 * listener callbacks share state with run through atomics. release sends a stop message and waits
 * briefly before close tears down the client.
 */
package org.valnobex.controller.network

import android.net.Network
import android.os.SystemClock
import java.io.Closeable
import java.io.IOException
import java.net.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.valnobex.controller.model.PIXELS
import org.valnobex.stream.Kind
import org.valnobex.stream.Message
import org.valnobex.stream.Recovery
import org.valnobex.stream.Wire

class MatrixStreamClient(network: Network, address: String, private val token: String): Closeable {
    /**
     * The client uses the given network's socket factory, no proxy and no redirects, so traffic
     * goes only to the given address on that network.
     */
    private val client = OkHttpClient.Builder()
        .socketFactory(network.socketFactory)
        .proxy(Proxy.NO_PROXY)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(3, TimeUnit.SECONDS)
        .build()
    private val request = Request.Builder().url("ws://$address/ws/v1/stream").build()
    private var socket: WebSocket? = null
    /**
     * Holds the newest frame not yet sent; replacing one before run takes it counts as a local
     * drop.
     */
    private val latest = AtomicReference<ByteArray?>(null)
    private val latestBrightness = AtomicReference<Int?>(null)
    private val localDropped = AtomicLong()
    private val sent = AtomicLong()
    private val byteCount = AtomicLong()
    /**
     * Starts true, so the first frame goes out with no delta base; error codes 4 and 5 set it
     * again.
     */
    private val forceKeyframe = AtomicBoolean(true)
    private val mutable = MutableStateFlow(Statistics())
    val stats: StateFlow<Statistics> = mutable.asStateFlow()
    private val started = CompletableDeferred<Unit>()
    private val stopped = CompletableDeferred<Unit>()
    /**
     * When set, run throws it as an IOException on its next tick, and release skips the stop
     * exchange.
     */
    private val failure = AtomicReference<String?>()
    /**
     * pingAt and pingSequence describe the last ping; pongAt is the last matching pong and drives
     * the heartbeat check in run.
     */
    private val pingAt = AtomicLong()
    private val pongAt = AtomicLong()
    private val pingSequence = AtomicLong()
    private var startedAt = 0L
    /**
     * Starts above 0 and 1, the sequences that connect's acknowledgements are matched against;
     * every later message takes the next value.
     */
    private var sequence = 2
    /**
     * Sequence and contents of the last frame sent; it is the delta reference and is resent when a
     * keyframe is forced with no new frame.
     */
    private var base: Pair<Int, ByteArray>? = null
    /**
     * Deadline after which the next frame must be a keyframe; it is pushed 1 s ahead whenever a
     * non-delta packet goes out.
     */
    private var keyframeAt = 0L
    private var lastSentAt = 0L
    private var jitter = 0.0

    data class Statistics(
        val sent: Long = 0,
        val dropped: Long = 0,
        val bytes: Long = 0,
        val rttMs: Long? = null,
        val received: Long = 0,
        val presented: Long = 0,
        val remoteDropped: Long = 0,
        val elapsedMs: Long = 0,
        val jitterMs: Double = 0.0,
        val failures: Int = 0,
        val buttonEvents: Int = 0
    )

    suspend fun connect(fps: Int, recovery: Recovery) {
        val begin = Wire.start(1, fps, recovery)
        socket = client.newWebSocket(request, object: WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (!webSocket.send(Wire.encode(Wire.authenticate(token)).toByteString()))
                    abort("WebSocket send failed")
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Responses over 528 bytes are rejected before they are decoded.
                if (bytes.size > 528) {
                    abort("Oversized response")
                    return
                }
                val message = runCatching { Wire.decode(bytes.toByteArray()) }.getOrElse {
                    abort("Invalid stream response")
                    return
                }
                when (message.kind) {
                    Kind.ACK -> {
                        // The handshake is sequence 0 with payload 16, which triggers the start
                        // message, then sequence 1 with payload 1, which lets connect return.
                        if (message.sequence == 0 && message.payload.contentEquals(byteArrayOf(16)))
                            if (!webSocket.send(Wire.encode(begin).toByteString()))
                                abort("WebSocket start failed")
                        if (message.sequence == 1 && message.payload.contentEquals(byteArrayOf(1)))
                            started.complete(Unit)
                        // A stop acknowledgement is accepted with any sequence.
                        if (message.payload.contentEquals(byteArrayOf(2)))
                            stopped.complete(Unit)
                    }
                    Kind.ERROR -> {
                        // Codes 4 and 5 only force a keyframe; any other code, or a payload that
                        // is not exactly one byte (reported as 0), ends the stream.
                        val code = message.payload.singleOrNull()?.toInt()
                        if (code == 4 || code == 5)
                            forceKeyframe.set(true)
                        else
                            abort("Stream error ${code ?: 0}")
                    }
                    // Only a pong for the most recent ping counts, so a late pong for an older
                    // ping neither refreshes the heartbeat nor skews the RTT.
                    Kind.PONG -> if (message.sequence.toLong() == pingSequence.get()) {
                        val now = SystemClock.elapsedRealtime()
                        pongAt.set(now)
                        update { it.copy(rttMs = now - pingAt.get()) }
                    }
                    Kind.INPUT -> update { it.copy(buttonEvents = it.buttonEvents + 1) }
                    Kind.STATUS -> {
                        // Only the first 12 of the 24 bytes are read, as three little-endian
                        // counters; masking keeps them unsigned, so a raw -1 becomes 4294967295.
                        if (message.payload.size != 24) {
                            abort("Invalid stream status")
                            return
                        }
                        val status = ByteBuffer.wrap(message.payload).order(ByteOrder.LITTLE_ENDIAN)
                        update {
                            it.copy(
                                received = status.getInt(0).toLong() and 0xFFFF_FFFFL,
                                presented = status.getInt(4).toLong() and 0xFFFF_FFFFL,
                                remoteDropped = status.getInt(8).toLong() and 0xFFFF_FFFFL
                            )
                        }
                    }
                    else -> Unit
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = abort("WebSocket disconnected")
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // The close code is echoed back before the stream is marked failed.
                webSocket.close(code, null)
                abort("WebSocket closed")
            }
        })
        /**
         * An abort completes started exceptionally, so this throws an IOException early instead of
         * waiting out the 3.5 s timeout.
         */
        withTimeout(3_500) { started.await() }
        startedAt = SystemClock.elapsedRealtime()
        /**
         * Seeding pongAt starts the 3.5 s heartbeat window at connection time.
         */
        pongAt.set(startedAt)
    }

    fun offer(frame: ByteArray) {
        require(frame.size == PIXELS)
        // The copy lets the caller reuse its buffer.
        if (latest.getAndSet(frame.copyOf()) != null) localDropped.incrementAndGet()
    }

    fun offerBrightness(brightness: Int) {
        require(brightness in 0..255)
        latestBrightness.set(brightness)
    }

    suspend fun run(fps: Int) {
        require(fps in 1..30)
        // Rounds up: 30 fps gives (1000 + 29) / 30 = 34 ms, and 1 fps gives 1000 ms.
        val period = (1_000 + fps - 1) / fps
        var next = SystemClock.elapsedRealtime()
        var lastPing = 0L
        var lastStatus = 0L
        var sentBrightness: Int? = null
        while (true) {
            failure.get()?.let { throw IOException(it) }
            val now = SystemClock.elapsedRealtime()
            if (now - pongAt.get() > 3_500) throw IOException("Stream heartbeat expired")
            // While more than 266 bytes are queued, nothing is sent this tick. Statistics still
            // update, and the pending frame waits in latest.
            if ((socket?.queueSize() ?: 0L) <= 266L) {
                if (now - lastPing >= 1_000) {
                    val value = sequence++
                    pingSequence.set(value.toLong())
                    pingAt.set(now)
                    send(Message(Kind.PING, value))
                    lastPing = now
                }
                if (now - lastStatus >= 1_500) {
                    send(Message(Kind.STATUS, sequence++))
                    lastStatus = now
                }
                latestBrightness.getAndSet(null)?.let { brightness ->
                    if (brightness != sentBrightness) {
                        send(Message(Kind.BRIGHTNESS, sequence++, byteArrayOf(brightness.toByte())))
                        sentBrightness = brightness
                    }
                }
                // With no new frame, a forced keyframe resends base's contents.
                val frame = latest.getAndSet(null) ?: if (forceKeyframe.get()) base?.second else null
                if (frame != null) {
                    val previous = base
                    val requested = forceKeyframe.getAndSet(false)
                    val keyframe = requested || now >= keyframeAt
                    // A frame identical to base is skipped unless a keyframe is due.
                    if (previous == null || keyframe || !frame.contentEquals(previous.second)) {
                        // The base is passed only for non-key frames. Wire.frame's kind decides
                        // whether the keyframe deadline moves.
                        val packet = Wire.frame(sequence++, frame, previous.takeUnless { keyframe })
                        send(packet)
                        if (packet.kind != Kind.DELTA) keyframeAt = now + 1_000
                        base = packet.sequence to frame
                        if (lastSentAt != 0L) {
                            // For example, with a 34 ms period and a 40 ms gap the error is 6, so
                            // a jitter of 0 becomes 1.2.
                            val error = abs((now - lastSentAt) - period).toDouble()
                            jitter = jitter * 0.8 + error * 0.2
                        }
                        lastSentAt = now
                        sent.incrementAndGet()
                    }
                }
            }
            update { it.copy(sent = sent.get(), dropped = localDropped.get(), bytes = byteCount.get(), elapsedMs = now - startedAt, jitterMs = jitter) }
            next += period
            // When the loop has fallen behind, the schedule restarts from now instead of sending a
            // burst to catch up.
            if (next < now) next = now + period
            delay((next - SystemClock.elapsedRealtime()).coerceAtLeast(1))
        }
    }

    suspend fun release() {
        // The stop is attempted only after a successful start with no failure; runCatching
        // swallows send errors and timeouts so close always runs.
        if (started.isCompleted && failure.get() == null) runCatching {
            send(Message(Kind.STOP, sequence++))
            withTimeout(600) { stopped.await() }
        }
        close()
    }

    private fun send(message: Message) {
        val bytes = Wire.encode(message)
        // OkHttp's send returns false when the socket is closing or its queue is full, and the
        // missing socket case also lands here; either way run ends.
        if (socket?.send(bytes.toByteString()) != true) throw IOException("WebSocket unavailable")
        byteCount.addAndGet(bytes.size.toLong())
    }

    private fun abort(reason: String) {
        // Completing started exceptionally has no effect once it has already completed normally.
        failure.set(reason)
        started.completeExceptionally(IOException(reason))
        update { it.copy(failures = it.failures + 1) }
    }

    private fun update(block: (Statistics) -> Statistics) = mutable.update(block)

    override fun close() {
        // After this the client's dispatcher is shut down, so the instance cannot connect again.
        socket?.cancel()
        socket = null
        client.connectionPool.evictAll()
        client.dispatcher.executorService.shutdown()
    }
}
