/*
 * The Snake page as a user plays it from MainActivity, connected to the lamp stand-in: speed and
 * intensity, turns to the food, pause, the game on both (the stand-in's frame follows it through
 * the stream), a wall, the defeat animation, the brightness put back after it, and the stream
 * closed when the app leaves the foreground and opened again by Resume.
 */
package org.valnobex.controller

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.valnobex.controller.ui.LampViewModel
import org.valnobex.simulator.Direction
import org.valnobex.simulator.Snake
import org.valnobex.stubs.AndroidKeyStoreProvider
import org.valnobex.stubs.LampNetworkShadow
import org.valnobex.stubs.LampServer

@RunWith(AndroidJUnit4::class)
@Config(shadows = [LampNetworkShadow::class])
class SnakeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = LampServer("ab".repeat(32), "0123456789ab")

    @After fun stop() = server.close()

    private fun click(text: String) {
        compose.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** Waits in real time for the other threads, running what they hand the main thread, until [done]. */
    private fun until(done: () -> Boolean) {
        repeat(2000) { if (!done()) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() } }
        assertTrue(done())
        compose.waitForIdle()
    }

    /** Lets [ms] of the app's clock pass in 25 ms steps, with real time for the stream's threads. */
    private fun advance(ms: Int) {
        repeat(ms / 25) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25)); Thread.sleep(5) }
        compose.waitForIdle()
    }

    /** Sets the page's sliders: 0 speed, 1 difficulty, 2 intensity. */
    private fun slide(index: Int, value: Float) {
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
            fun head() = (0..255).first { frame()[it] == 255 }
            compose.onAllNodesWithText("Address")[0].performTextReplacement(lampAddress)
            compose.onAllNodesWithText("Token")[0].performTextReplacement(server.token)
            click("Connect")
            until { model.state.value.info != null && !model.state.value.busy }
            click("Snake")
            slide(0, 500f); slide(2, 40f)
            click("Play")
            advance(450)
            assertEquals(136, head())
            advance(100)
            assertEquals(listOf(255, 40, 40), listOf(137, 136, 135).map { frame()[it] })

            slide(0, 80f)
            click("Both")
            until { game.value.streamActive }
            var direction = Direction.RIGHT
            repeat(200) {
                if (game.value.snakeScore > 0) return@repeat
                val food = (0..255).first { frame()[it] == 0xc0 }
                val (hx, hy, fx, fy) = listOf(head() % 16, head() / 16, food % 16, food / 16)
                var turn = if (fx != hx) (if (fx < hx) Direction.LEFT else Direction.RIGHT) else if (fy < hy) Direction.UP else Direction.DOWN
                if (turn.dx == -direction.dx && turn.dy == -direction.dy) turn = if (hy > 0) Direction.UP else Direction.DOWN
                if (turn != direction) click(turn.name.lowercase().replaceFirstChar(Char::uppercase))
                direction = turn
                advance(75)
            }
            compose.onNodeWithText("Score 1").assertExists()
            click("Pause")
            val paused = frame()
            repeat(200) { if (server.frame != paused) advance(25) }
            assertEquals(paused, frame())
            assertEquals(paused, server.frame)

            click("Resume")
            repeat(40) { if (game.value.snakeResult == Snake.Result.PLAYING) advance(100) }
            compose.onNodeWithText("Game over").assertExists()
            repeat(200) { if (server.brightness == 128) advance(25) }
            assertNotEquals(128, server.brightness)
            advance(3000)
            // The last frame of game_over: the X in a 128 border, dimmed to 32; then the lamp's
            // brightness comes back.
            assertEquals(listOf(128, 255, 255), listOf(0, 17, 30).map { frame()[it] })
            assertEquals(32, game.value.snakeBrightness)
            repeat(200) { if (server.brightness != 128) advance(25) }
            assertEquals(128, server.brightness)
            assertEquals(frame(), server.frame)
            click("Restart")
            compose.onNodeWithText("Score 0").assertExists()

            scenario.moveToState(Lifecycle.State.CREATED)
            advance(500)
            assertFalse(game.value.streamActive)
            scenario.moveToState(Lifecycle.State.RESUMED)
            click("Resume")
            until { game.value.streamActive }
        }
    }
}
