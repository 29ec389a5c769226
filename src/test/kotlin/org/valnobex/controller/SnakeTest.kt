/*
 * The Snake page as a user plays it from MainActivity, connected to the lamp stand-in: speed and
 * intensity, turns to the food, pause, the game on both (the stand-in's frame follows it through
 * the stream), a wall, the defeat animation, the brightness put back after it, and the stream
 * closed when the app leaves the foreground and opened again by Resume.
 */
package org.valnobex.controller

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.valnobex.controller.ui.LampViewModel
import org.valnobex.simulator.Direction
import org.valnobex.simulator.Snake
import org.valnobex.stubs.AndroidKeyStoreProvider
import org.valnobex.stubs.LampNetworkShadow
import org.valnobex.stubs.LampServer

/**
 * Plays Snake from MainActivity while connected to a local LampServer, and reads the game from
 * model.tools.state. The head is the only cell at 255 and the food is at 0xc0. Time is advanced in
 * 25 ms steps so the game loop moves. A greedy loop steers the head to the food until the score is
 * 1. Pausing and losing check that the server's streamed frame and brightness follow the game.
 * Stopping the activity closes the stream, and Resume reopens it.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [LampNetworkShadow::class])
class SnakeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = LampServer("ab".repeat(32), "0123456789ab")

    @After fun stop() = server.close()

    /** Sets the page's sliders: 0 speed, 1 difficulty, 2 intensity. */
    private fun slide(index: Int, value: Float) {
        // Index 0 is speed, 1 is difficulty and 2 is intensity.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[index]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
    }

    @Test
    fun playsOnTheScreenAndTheLamp() {
        AndroidKeyStoreProvider.install()
        server.start(lampAddress)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var model: LampViewModel
            scenario.onActivity { announceLampNetwork(it); model = ViewModelProvider(it)[LampViewModel::class.java] }
            val game = model.tools.state
            fun frame() = game.value.snakeFrame
            // The first cell at 255 is the head.
            fun head() = (0..255).first { frame()[it] == 255 }
            compose.onAllNodesWithText("Address")[0].performTextReplacement(lampAddress)
            compose.onAllNodesWithText("Token")[0].performTextReplacement(server.token)
            compose.click("Connect")
            compose.settle { model.state.value.info != null && !model.state.value.busy }
            compose.click("Snake")
            slide(0, 500f); slide(2, 40f)
            compose.click("Play")
            compose.advance(450)
            // Index 136 is (8, 8) on the 16-wide grid.
            assertEquals(136, head())
            compose.advance(100)
            // After 100 ms more the head is at 137, one step right, and the two body cells behind
            // it show the intensity of 40.
            assertEquals(listOf(255, 40, 40), listOf(137, 136, 135).map { frame()[it] })

            slide(0, 80f)
            // Both mirrors the game on the lamp through the stream.
            compose.click("Both")
            compose.settle { game.value.streamActive }
            var direction = Direction.RIGHT
            repeat(200) {
                // Stops steering once the food is eaten.
                if (game.value.snakeScore > 0) return@repeat
                val food = (0..255).first { frame()[it] == 0xc0 }
                val (hx, hy, fx, fy) = listOf(head() % 16, head() / 16, food % 16, food / 16)
                // Steers horizontally first, then vertically.
                var turn = if (fx != hx) (if (fx < hx) Direction.LEFT else Direction.RIGHT) else if (fy < hy) Direction.UP else Direction.DOWN
                // A direct reversal is never chosen; the snake goes up instead, or down on the top
                // row.
                if (turn.dx == -direction.dx && turn.dy == -direction.dy) turn = if (hy > 0) Direction.UP else Direction.DOWN
                // The button label is the direction in title case, for example LEFT becomes
                // "Left".
                if (turn != direction) compose.click(turn.name.lowercase().replaceFirstChar(Char::uppercase))
                direction = turn
                // One move a turn: a second turn within the same move would be dropped.
                val moved = head()
                // Advances up to 200 ms until the head has moved, so that only one turn happens
                // per move.
                repeat(8) { if (head() == moved) compose.advance(25) }
            }
            compose.onNodeWithText("Score 1").assertExists()
            compose.click("Pause")
            val paused = frame()
            // Waits up to 5 s for the server to receive the paused frame; the game's frame must
            // not change meanwhile.
            repeat(200) { if (server.frame != paused) compose.advance(25) }
            assertEquals(paused, frame())
            assertEquals(paused, server.frame)

            compose.click("Resume")
            // With no more steering the snake runs until the game ends, for at most 4 s.
            repeat(40) { if (game.value.snakeResult == Snake.Result.PLAYING) compose.advance(100) }
            compose.onNodeWithText("Game over").assertExists()
            // The defeat animation changes the lamp's brightness away from 128.
            repeat(200) { if (server.brightness == 128) compose.advance(25) }
            assertNotEquals(128, server.brightness)
            compose.advance(3000)
            // The last frame of game_over: the X in a 128 border, dimmed to 32; then the lamp's
            // brightness comes back.
            assertEquals(listOf(128, 255, 255), listOf(0, 17, 30).map { frame()[it] })
            // The game's brightness is dimmed to 32.
            assertEquals(32, game.value.snakeBrightness)
            // After the animation the server's brightness returns to 128.
            repeat(200) { if (server.brightness != 128) compose.advance(25) }
            assertEquals(128, server.brightness)
            assertEquals(frame(), server.frame)
            compose.click("Restart")
            compose.onNodeWithText("Score 0").assertExists()

            scenario.moveToState(Lifecycle.State.CREATED)
            // 500 ms after stopping, the stream must be closed.
            compose.advance(500)
            assertFalse(game.value.streamActive)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.click("Resume")
            compose.settle { game.value.streamActive }
        }
    }
}
