/*
 * The Editor page (job A8) as a user drives it from MainActivity: strokes with the brush and the
 * eraser on the grid, undo, redo, clear, loading the lamp's frame and writing the editor frame to
 * the stand-in and to the demo lamp. Also the drive helpers that ImageToolsTest shares.
 */
package org.valnobex.controller

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.valnobex.controller.model.Frame
import org.valnobex.controller.model.MatrixEditor
import org.valnobex.controller.ui.LampViewModel
import org.valnobex.stubs.AndroidKeyStoreProvider
import org.valnobex.stubs.LampNetworkShadow
import org.valnobex.stubs.LampServer

fun ComposeTestRule.click(text: String) {
    onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

/** Lets the app's clock run in 10 ms steps beside 5 ms of real time (for the network threads) until [done], for at most [ms] real ms. */
fun ComposeTestRule.until(ms: Long = 10_000, done: () -> Boolean) {
    // The limit is real time, not the app's clock, which advances 10 ms per 5 ms of sleep.
    val end = System.currentTimeMillis() + ms
    while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(5) }
    waitForIdle()
}

/** Connects to [server] from the Devices page, as a user types its address and token. */
fun ComposeTestRule.connect(scenario: ActivityScenario<MainActivity>, server: LampServer): LampViewModel {
    lateinit var model: LampViewModel
    scenario.onActivity { announceLampNetwork(it); model = ViewModelProvider(it)[LampViewModel::class.java] }
    onAllNodesWithText("Address")[0].performTextReplacement(lampAddress)
    onAllNodesWithText("Token")[0].performTextReplacement(server.token)
    click("Connect")
    // info being set and busy being false marks the end of the connect request.
    until { model.state.value.info != null && !model.state.value.busy }
    return model
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [LampNetworkShadow::class])
class EditorTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** A drag over the grid from cell [from] to cell [to] (x, y). */
    private fun drag(from: Pair<Int, Int>, to: Pair<Int, Int>) {
        compose.onNodeWithContentDescription("Editable matrix").performScrollTo().performTouchInput {
            // The grid is taken as inset by 14 dp on each side. A 300 px wide grid with a 28 px
            // inset gives cells of (300 - 56) / 16 = 15.25 px, and each point aims at a cell's
            // centre.
            val pad = 14.dp.toPx()
            val cell = (width - 2 * pad) / 16
            fun at(x: Int, y: Int) = Offset(pad + (x + 0.5f) * cell, pad + (y + 0.5f) * cell)
            // A press on one cell is a click, because a swipe from a point to the same point does
            // not move.
            if (from == to) click(at(from.first, from.second)) else swipe(at(from.first, from.second), at(to.first, to.second))
        }
        compose.waitForIdle()
    }

    @Test
    fun drawsUndoesAndWritesToTheStandInAndTheDemoLamp() {
        AndroidKeyStoreProvider.install()
        LampServer("cd".repeat(32), "0123456789ab").start(lampAddress).use { server ->
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                val model = compose.connect(scenario, server)
                val editor = { model.state.value.editor.frame }
                compose.click("Editor")
                // Row 2 is drawn at the brush's starting level, 255.
                drag(0 to 2, 15 to 2)
                // Sets the first node with a progress action to 100, so the column that follows is
                // drawn at 100.
                compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
                    .performSemanticsAction(SemanticsActions.SetProgress) { it(100f) }
                drag(3 to 0, 3 to 15)
                compose.click("Erase")
                drag(5 to 2, 5 to 2)
                // Column 3 is checked first and wins where it crosses row 2. Index 35, cell (3,
                // 2), is 100; 37, cell (5, 2), was erased to 0; and 34 stays 255.
                val drawn = List(256) { i -> if (i % 16 == 3) 100 else if (i / 16 == 2 && i != 37) 255 else 0 }
                assertEquals(drawn, List(256) { editor()[it] })
                compose.click("Undo")
                // A single Undo brings back 255 at index 37, so the one-cell erase was one history
                // step.
                assertEquals(255, editor()[37])
                compose.click("Redo")
                assertEquals(drawn, List(256) { editor()[it] })
                compose.click("Write to lamp")
                // The write goes over the network, so the clock runs until the server holds the
                // frame and the request has ended.
                compose.until { server.frame == editor() && !model.state.value.busy }
                assertEquals(editor(), server.frame)
                compose.click("Clear")
                assertEquals(Frame.filled(), editor())
                compose.click("Load lamp frame")
                assertEquals(server.frame, editor())

                compose.click("Devices")
                compose.click("Try without a lamp")
                compose.until { model.state.value.demo }
                // The demo frame must differ first, or the later equality would not prove that the
                // write reached it.
                assertFalse(model.state.value.status?.frame == editor())
                compose.click("Editor")
                compose.click("Write to lamp")
                compose.until { model.state.value.status?.frame == editor() }
                assertEquals(editor(), model.state.value.status?.frame)
            }
        }
    }

    @Test
    fun historyKeepsThirtyTwoStepsSkipsStillStrokesAndANewEditDropsRedo() {
        val editor = MatrixEditor()
        // Thirty-three strokes set cells 0 to 32 to 9; the next stroke sets cell 0 to 9 again,
        // changes nothing and adds no step.
        repeat(33) { editor.beginStroke(it, 9); editor.endStroke() }
        editor.beginStroke(0, 9); editor.endStroke()
        repeat(33) { editor.undo() }
        // Only 32 steps are kept, so of the 33 undos the last finds nothing. Cell 0 keeps its
        // first stroke while cell 1 is back to 0.
        assertEquals(listOf(9, 0), listOf(editor.frame[0], editor.frame[1]))
        editor.redo()
        // One redo of 32 leaves 31 to redo.
        assertTrue(editor.canRedo)
        editor.replace(Frame.filled(1))
        assertFalse(editor.canRedo)
    }
}
