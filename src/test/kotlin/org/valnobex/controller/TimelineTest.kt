/*
 * The Studio's Timeline section as a user drives it from MainActivity on the demo lamp: clips of
 * editor frames added, duplicated, moved, edited, timed, given a note and a fade, previewed,
 * played on the lamp and turned into source that compiles; cleared, exported and imported back.
 */
package org.valnobex.controller

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.valnobex.controller.model.Frame
import org.valnobex.controller.ui.Clip
import org.valnobex.simulator.Simulator
import org.valnobex.stubs.LampNetworkShadow
import org.valnobex.stubs.LampServer

/**
 * Runs with the same Network shadow, so playsOnStandIn reaches the LampServer started in the test.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [LampNetworkShadow::class])
class TimelineTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun clipsPlayAndBecomeSource() = compose.app {
        val white = Frame.filled(255)
        val black = Frame.filled()
        click("Try without a lamp")
        // Inverting the fresh editor frame gives white and inverting again gives black, so the two
        // Adds give white then black.
        invertEditor(); click("Add")
        invertEditor(); click("Add")
        // Previous selects white at index 0, Duplicate adds a copy of it, and Down moves the
        // selected clip past black. The asserts below require the result white, black, white, with
        // index 2 selected.
        click("Previous"); click("Duplicate"); click("Down")
        assertEquals(listOf(white, black, white), tools.state.value.timeline.map { it.frame })
        assertEquals(2, tools.state.value.index)
        click("Edit in editor")
        // The editor starts from the selected white clip, so one inversion turns clip 2 black.
        invertEditor(); click("Use editor frame")
        type("Duration ms", "500"); click("Apply duration")
        type("Note Hz", "440"); type("Note ms", "200"); type("Fade ms", "100"); click("Apply effects")
        // Clip holds frame, duration in ms, note Hz, note ms and fade ms in that order, matching
        // the values typed above.
        assertEquals(Clip(black, 500, 440, 200, 100), tools.state.value.timeline[2])

        click("Preview")
        assertTrue(tools.state.value.preview!!.active)
        click("Play on Lamp")
        assertEquals(white, model.state.value.status!!.frame)
        // After 300 ms the lamp has moved on to the second clip, which is black.
        advance(300)
        assertEquals(black, model.state.value.status!!.frame)

        click("Replace")
        // More than one node reads "Replace source" here, so onLast picks one directly. settle is
        // called by hand because this click bypasses AppDriver.click.
        compose.onAllNodesWithText("Replace source").onLast().performClick(); settle()
        // The 440 Hz note of 200 ms becomes a NOTE, a WAIT of the same length, then a FADE of 100
        // ms.
        assertTrue(tools.state.value.source.contains("NOTE 440 200ms\nWAIT 200ms\nFADE 0 100ms"))
        click("Compile")
        assertTrue(tools.state.value.compilation!!.binary != null)
    }

    @Test
    fun clearExportImport() = compose.app {
        click("Try without a lamp")
        click("Studio"); click("Timeline")
        click("Import animation")
        // Before any export there is no animation.json, so the import reports that file and leaves
        // the timeline empty.
        assertTrue(screen().any { it.contains("animation.json") } && tools.state.value.timeline.isEmpty())
        click("Add"); type("Duration ms", "500"); click("Apply duration")
        invertEditor(); click("Add"); type("Duration ms", "700"); click("Apply duration")
        val clips = tools.state.value.timeline
        click("Export animation")
        click("Clear")
        assertTrue(tools.state.value.timeline.isEmpty())
        click("Import animation")
        assertEquals(listOf(500, 700), tools.state.value.timeline.map { it.duration })
        assertEquals(clips, tools.state.value.timeline)
        // This JSON is valid, but clips is a number rather than a list. The import is refused with
        // an error naming clips, and the timeline keeps the clips imported before.
        File(tools.files, "animation.json").writeText("{\"clips\": 3}")
        click("Import animation")
        assertTrue(screen().any { it.contains("clips") } && tools.state.value.timeline == clips)
    }

    @Test
    fun playsOnStandIn() {
        val token = "c3".repeat(32)
        LampServer(token, "ba9876543210").start(lampAddress).use { lamp ->
            compose.app {
                connect(token)
                invertEditor(); click("Add"); click("Play on Lamp")
                // The server only holds the decoded program. Running it in the Simulator at tick 0
                // yields its first frame, white from the inverted editor.
                assertEquals(Frame.filled(255), Frame.fromBytes(Simulator(lamp.running!!.decoded).apply { tick(0) }.getState().frame))
            }
        }
    }

    /**
     * Ends on the Timeline tab, where Add and Play on Lamp are found.
     */
    private fun AppDriver.invertEditor() { click("Editor"); click("Geometry"); click("Invert"); click("Studio"); click("Timeline") }
}
