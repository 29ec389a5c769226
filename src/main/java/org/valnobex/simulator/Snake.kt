/*
 * Runs a Snake game on a 16x16 grid where every cell is the index y * 16 + x and the body is kept
 * head first. update moves the snake once per period, and the period shortens as the score grows.
 * render draws food, body and head into a 256-byte frame. reset and unpausing re-arm the timer so
 * the next move waits a full period.
 */
package org.valnobex.simulator

import kotlin.random.Random

/** Snake game on the 16x16 matrix. */
class Snake(
    private val random: Random = Random,
    private val initial: List<Int> = listOf(136, 135, 134),
) : MatrixApplication {
    enum class Result { PLAYING, LOST, WON }

    private val body = ArrayDeque<Int>()
    private var direction = Direction.RIGHT
    private var next: Direction? = null
    private var scheduled = 0L
    private var pendingRestart = true

    var food: Int = -1
        private set
    var score: Int = 0
        private set
    var paused: Boolean = true
        private set
    var result: Result = Result.PLAYING
        private set

    /** Base period in milliseconds. */
    var interval: Int = 240
        set(value) {
            require(value in 80..1000)
            field = value
        }
    /** LED intensity of snake body cells. The head is always brighter. */
    var bodyIntensity: Int = 128
        set(value) {
            require(value in 1..240)
            field = value
        }
    /** Speed-up with score: 0 = none, 1 = normal, 2 = intense. */
    var difficulty: Int = 1
        set(value) {
            require(value in 0..2)
            field = value
        }

    init {
        // Starting cells must be distinct indices in 0..255.
        require(initial.isNotEmpty() && initial.distinct().size == initial.size &&
            initial.all { it in 0..255 })
        reset()
    }

    override fun reset() {
        body.clear()
        body.addAll(initial)
        direction = Direction.RIGHT
        next = null
        paused = true
        score = 0
        result = Result.PLAYING
        pendingRestart = true
        placeFood()
    }

    override fun pause(paused: Boolean) {
        this.paused = paused
        if (!paused) pendingRestart = true
    }
    fun input(input: Direction) {
        if (result != Result.PLAYING || next != null) return
        // Only one turn is queued per move, and a turn is dropped if it reverses the current
        // direction or repeats it.
        if (input.dx != -direction.dx || input.dy != -direction.dy) if (input != direction) next = input
    }

    override fun update(timeMs: Long) {
        if (paused || result != Result.PLAYING) return
        // With interval 240, score 10 and difficulty 2, the period is 240 - 80 = 160 ms, and it
        // never drops below 80.
        val period = (interval - score * (difficulty * 4)).coerceAtLeast(80)
        if (pendingRestart) {
            scheduled = timeMs + period
            pendingRestart = false
        }
        if (timeMs < scheduled) return
        // Keeps the cadence from the last deadline but never schedules in the past, so a late call
        // yields one move rather than a burst of moves.
        scheduled = (scheduled + period).coerceAtLeast(timeMs + 1)
        move()
    }

    private fun move() {
        direction = next ?: direction
        next = null
        val head = body.first()
        val x = head % 16 + direction.dx
        val y = head / 16 + direction.dy
        val target = y * 16 + x
        val grows = target == food
        // Entering the tail cell is allowed when the snake is not growing, because the tail leaves
        // that cell on the same move. With the default start, head 136 is at x 8, y 8.
        if (x !in 0..15 || y !in 0..15 || (target in body && (target != body.last() || grows))) {
            result = Result.LOST
            return
        }
        if (!grows) body.removeLast()
        body.addFirst(target)
        if (grows) {
            score++
            placeFood()
        }
    }

    private fun placeFood() {
        // A body that fills all 256 cells leaves no free cell, so the game is won.
        if (body.size == 256) {
            result = Result.WON
            food = -1
            return
        }
        val free = (0..255).filterNot { it in body }
        food = free[random.nextInt(free.size)]
    }

    override fun render(): ByteArray = ByteArray(256).also { frame ->
        if (food in frame.indices) frame[food] = 0xc0.toByte()
        body.forEach { frame[it] = bodyIntensity.toByte() }
        // The head is drawn last, so it overwrites its body value with full brightness.
        frame[body.first()] = 0xff.toByte()
    }
}
