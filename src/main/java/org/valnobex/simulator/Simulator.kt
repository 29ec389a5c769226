/*
 * Interprets an VALNOBEX bytecode program on an in-memory canvas, driven by timestamps passed to
 * tick or step. Instructions run until one sets a future deadline in due, and a running fade holds
 * them back until it ends. Drawing stays on the canvas until PRESENT or FRAME copies it to visible
 * and counts it in displayed.
 */
package org.valnobex.simulator

import org.valnobex.oml.Bytecode

/** In-memory VALNOBEX simulator. */
class Simulator(
    private val program: Bytecode.Program,
    initial: ByteArray = ByteArray(256),
    initialBrightness: Int = 96,
    initialOn: Boolean = true,
) {
    data class State(
        val frame: ByteArray,
        val on: Boolean,
        val brightness: Int,
        val hz: Int,
        val frames: Int,
        val active: Boolean,
        val paused: Boolean,
        val fps: Int,
    )

    private val canvas = Graphics(initial)
    private val loops = ArrayDeque<Loop>()
    private var index = 0; private var due: Long? = null; private var hz = 0
    private var visible = initial.copyOf(); private var displayed = 0
    private var light = initialBrightness; private var on = initialOn; private var fade: Fade? = null
    private var active = true; private var pausedAt: Long? = null; private var fps = program.fps
    fun getState(): State = State(
        visible.copyOf(), on, light, if (pausedAt == null) hz else 0, displayed, active, pausedAt != null, fps
    )
    fun isRunning(): Boolean = active && pausedAt == null

    fun pause(now: Long) { if (active && pausedAt == null) pausedAt = now }
    /**
     * Shifts due and the fade start by the paused span so waits keep their full length; for
     * example, paused at 1000 and resumed at 1500 turns due 1040 into 1540.
     */
    fun resume(now: Long) {
        pausedAt?.let {
            val delay = (now - it).coerceAtLeast(0)
            due = due?.plus(delay)
            fade = fade?.let { value -> value.copy(start = value.start + delay) }
            pausedAt = null
        }
    }
    fun changeFps(value: Int) { require(value in 1..30); fps = value }

    fun setPower(value: Boolean) { on = value }
    fun setBrightness(value: Int) { require(value in 0..255); light = value }
    fun silence() { hz = 0 }
    fun stop() { active = false; hz = 0; fade = null; pausedAt = null }

    /**
     * Advances exactly one frame while paused. A virtual clock jumps to each deadline for up to 64
     * ticks until displayed changes, then due and the fade are shifted back by the jump so they
     * stay relative to the real now.
     */
    fun step(now: Long) {
        resume(now)
        val before = displayed; var clock = now
        repeat(64) {
            if (!active || displayed != before) return@repeat
            clock = maxOf(clock, due ?: clock)
            tick(clock, stopAfterFrame = true)
        }
        val advanced = clock - now
        due = due?.minus(advanced); fade = fade?.let { it.copy(start = it.start - advanced) }
        pause(now)
    }

    /**
     * Brightness is interpolated linearly: 0 to 200 over 1000 ms gives 50 at 250 ms. No
     * instruction runs until the fade completes, and after that at most 48 instructions run per
     * call.
     */
    fun tick(now: Long, stopAfterFrame: Boolean = false) {
        if (!active || pausedAt != null) return
        fade?.let {
            val progress = (now - it.start).coerceIn(0, it.time.toLong())
            light = it.from + ((it.to - it.from) * progress / it.time).toInt()
            if (progress < it.time) return; fade = null
        }
        // hz is cleared once the deadline passes, so a tone lasts only for its NOTE's duration.
        if (now < (due ?: now)) return; hz = 0; val frame = displayed
        repeat(48) {
            if (!active || now < (due ?: now) || stopAfterFrame && frame != displayed) return
            apply(program.instructions[index++], now)
        }
    }

    /**
     * Adds ms to the previous deadline for a steady cadence, but resyncs from now after falling a
     * full period behind: with due 1000 and ms 40, now 1030 gives 1040 while now 1100 gives 1140.
     */
    private fun schedule(now: Long, ms: Int) { val last = due ?: now; due = if (now - last >= ms) now + ms else last + ms }
    private fun present() { visible = canvas.frame(); displayed++ }

    private fun apply(value: Bytecode.Instruction, now: Long) {
        fun u(i: Int) = value.u(i)
        fun s(i: Int) = value.s(i)
        when (value.op) {
            Bytecode.Op.CLEAR -> canvas.fill(0)
            Bytecode.Op.FILL -> canvas.fill(u(0))
            Bytecode.Op.PIXEL -> canvas.pixel(u(0), u(1), u(2))
            Bytecode.Op.RAW -> canvas.load(value.data)
            Bytecode.Op.BRIGHTNESS -> light = u(0)
            Bytecode.Op.FPS -> fps = u(0)
            Bytecode.Op.WAIT -> schedule(now, value.time())
            Bytecode.Op.PRESENT -> present()
            Bytecode.Op.NOTE -> { hz = value.word(); schedule(now, value.time(2)) }
            Bytecode.Op.LOOP -> loops += Loop(index, value.word())
            Bytecode.Op.END -> {
                // A count of zero repeats forever
                val loop = loops.last(); if (loop.count == 0 || --loop.count > 0) index = loop.address else loops.removeLast()
            }
            Bytecode.Op.STOP -> stop()
            Bytecode.Op.LINE -> canvas.line(s(0), s(1), s(2), s(3), u(4))
            Bytecode.Op.RECT, Bytecode.Op.FILL_RECT -> canvas.rect(s(0), s(1), u(2), u(3), u(4), value.op == Bytecode.Op.FILL_RECT)
            Bytecode.Op.CIRCLE, Bytecode.Op.FILL_CIRCLE -> canvas.circle(s(0), s(1), u(2), u(3), value.op == Bytecode.Op.FILL_CIRCLE)
            Bytecode.Op.SHIFT -> canvas.shift(s(0), s(1))
            Bytecode.Op.ROTATE -> canvas.rotate(u(0))
            Bytecode.Op.INVERT -> canvas.invert()
            Bytecode.Op.FADE -> { fade = Fade(now, value.time(1), light, u(0)); due = now + value.time(1) }
            Bytecode.Op.MONO -> {
                // One bit per pixel, most significant bit first
                canvas.load(ByteArray(256) { (if (u(it / 8) and (0x80 shr (it % 8)) != 0) -1 else 0).toByte() })
            }
            // u(0) counts the pairs, and each pair is a cell p followed by its value, drawn at x =
            // p % 16, y = p / 16.
            Bytecode.Op.DELTA -> for (k in 0 until u(0)) { val p = u(k * 2 + 1); canvas.pixel(p % 16, p / 16, u(k * 2 + 2)) }
            Bytecode.Op.TEXT -> canvas.text(s(0), s(1), value.data.decodeToString(4), u(2))
            Bytecode.Op.POWER -> on = u(0) != 0
            Bytecode.Op.SOUND_STOP -> hz = 0
            Bytecode.Op.SILENCE -> { hz = 0; schedule(now, value.time()) }
            Bytecode.Op.FLIP -> canvas.flip(u(0) != 0)
            // A zero time falls back to 1000 / fps, which is 40 ms at 25 fps.
            Bytecode.Op.FRAME -> { present(); schedule(now, value.time().takeIf { it > 0 } ?: (1000 / fps)) }
        }
    }
    private data class Loop(val address: Int, var count: Int)
    private data class Fade(val start: Long, val time: Int, val from: Int, val to: Int)
}
