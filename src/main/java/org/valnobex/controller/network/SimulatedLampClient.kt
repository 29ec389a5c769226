/*
 * Keeps the virtual lamp's state in a MutableStateFlow and answers LampClient calls from it,
 * advancing the revision on every real change. While a Simulator is present it owns power,
 * brightness and frame: tick copies its state into the flow and drops it once it becomes inactive.
 * The same tick advances the melody, which is held as a list, an index and the end time of the
 * current note. The caller must keep calling tick while needsTicks is true, with times on the same
 * clock as those given to playProgram and playNotes.
 */
package org.valnobex.controller.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.valnobex.controller.model.DeviceInfo
import org.valnobex.controller.model.Frame
import org.valnobex.controller.model.LampStatus
import org.valnobex.oml.Bytecode
import org.valnobex.simulator.Simulator

/**
 * A virtual lamp that implements the LampClient contract in memory.
 * Programs run in a [Simulator] and melodies play note by note; both
 * advance on [tick].
 */
class SimulatedLampClient(private val simulatedName: String) : LampClient {

    /**
     * A frequency of 0 is a rest; any other value must be 100 to 5000. Durations must be 1 to
     * 60000 ms, so a zero-length note is rejected.
     */
    data class Note(val frequency: Int, val durationMs: Int) {
        init {
            require(frequency == 0 || frequency in 100..5000)
            require(durationMs in 1..60000)
        }
    }

    private val output = MutableStateFlow(
        LampStatus(on = true, brightness = 96, revision = 0, frame = Frame.filled())
    )
    private var runtime: Simulator? = null

    /** The current lamp state, as the views render it. */
    val display: StateFlow<LampStatus> = output.asStateFlow()

    private val frequency = MutableStateFlow(0)

    /** The frequency currently sounding (0 when silent). */
    val tone: StateFlow<Int> = frequency.asStateFlow()

    private var melody: List<Note> = emptyList()
    private var noteIndex = 0
    /**
     * Absolute end time of the current note; each later note's duration is added to it, so one
     * tick can skip several notes.
     */
    private var noteUntil = 0L

    /** True while a program is running or a melody is still playing. */
    val needsTicks: Boolean get() = (runtime?.isRunning() == true) || melody.isNotEmpty()

    override suspend fun info(): DeviceInfo =
        DeviceInfo(id = "000000000001", name = simulatedName, firmwareVersion = "0.2.0")

    override suspend fun status(): LampStatus = output.value

    override suspend fun setPower(on: Boolean): LampStatus {
        // The value is forwarded to the running program; otherwise the next tick would copy the
        // program's old power back over it.
        runtime?.setPower(on)
        return update(output.value.copy(on = on))
    }

    override suspend fun setBrightness(brightness: Int): LampStatus {
        require(brightness in 0..255)
        runtime?.setBrightness(brightness)
        return update(output.value.copy(brightness = brightness))
    }

    override suspend fun sendFrame(frame: Frame): LampStatus {
        // A sent frame replaces any running program.
        stopProgram()
        return update(output.value.copy(frame = frame))
    }

    /** Starts [program] from the current state, replacing any melody. */
    fun playProgram(program: Bytecode.Program, now: Long) {
        val status = output.value
        // The program is seeded with the current frame, brightness and power, so it starts from
        // what is shown.
        runtime = Simulator(program, status.frame.toBytes(), status.brightness, status.on)
        melody = emptyList() // one voice at a time
        // An immediate tick publishes the program's first state.
        tick(now)
    }

    /** Advances the running program and melody to [now]. */
    fun tick(now: Long) {
        val state = runtime?.let { engine ->
            engine.tick(now)
            engine.getState()
        }
        state?.let { state ->
            update(
                output.value.copy(
                    on = state.on,
                    brightness = state.brightness,
                    frame = Frame.fromBytes(state.frame)
                )
            )
            // A finished program is dropped, so needsTicks can become false.
            if (!state.active) runtime = null
        }
        // Example: notes of 200 and 300 ms started at 1000 give noteUntil 1200. tick(1250) moves
        // to index 1 with noteUntil 1500. tick(1600) reaches index 2, which equals the list size,
        // and the melody is then cleared.
        while (noteIndex < melody.size && now >= noteUntil) {
            noteIndex++
            if (noteIndex < melody.size) noteUntil += melody[noteIndex].durationMs
        }
        if (noteIndex >= melody.size && melody.isNotEmpty()) melody = emptyList()
        val current = melody.getOrNull(noteIndex)
        // The melody's note wins over the program's hz. A rest yields 0 rather than the program's
        // tone, because 0 is not null.
        frequency.value = current?.frequency ?: state?.hz ?: 0
    }

    /** Pauses a running program at [now]. Returns whether anything was paused. */
    fun pauseProgram(now: Long): Boolean {
        val engine = runtime ?: return false
        // Returns false when there is no program or it is already paused or finished.
        if (!engine.isRunning()) return false
        engine.pause(now)
        tick(now)
        return true
    }

    fun resumeProgram(now: Long) {
        runtime?.resume(now)
        tick(now)
    }

    fun stopProgram() {
        runtime = null
        // A playing melody keeps its tone; only the program's tone is silenced here.
        if (melody.isEmpty()) frequency.value = 0
    }

    /**
     * Play a melody in real time: each note sounds for its duration, then the
     * next. Silent notes (frequency 0) are rests.
     */
    fun playNotes(notes: List<Note>, now: Long) {
        require(notes.size in 1..32)
        melody = notes.toList()
        noteIndex = 0
        // The first note's end is measured from now; later ends accumulate in tick.
        noteUntil = now + notes.first().durationMs
        frequency.value = notes.first().frequency
    }

    /** Stops the melody and silences a running program. */
    fun stopSound() {
        melody = emptyList()
        runtime?.silence()
        frequency.value = 0
    }

    /** Every actual change advances the revision. */
    private fun update(next: LampStatus): LampStatus {
        val current = output.value
        // next is copied from the current value with the same revision, so equality means nothing
        // changed: no new value is emitted and the revision stays the same.
        if (current != next) output.value = next.copy(revision = current.revision + 1)
        return output.value
    }
}
