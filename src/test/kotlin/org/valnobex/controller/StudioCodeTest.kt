/*
 * The Studio's OML section as a user drives it from MainActivity: compile with and without the
 * optimizer, diagnostics, help and its example, validate, the simulator preview's controls,
 * execute, and .oml / .omb files in and out; format, minify and disassemble; on the demo lamp and
 * on the stand-in.
 */
package org.valnobex.controller

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.valnobex.controller.ui.LampViewModel
import org.valnobex.oml.Bytecode
import org.valnobex.oml.OmlCompiler
import org.valnobex.stubs.AndroidKeyStoreProvider
import org.valnobex.stubs.LampNetworkShadow
import org.valnobex.stubs.LampServer

/** Two frames, a striped matrix (the optimizer packs it) and its inverse, 1 s each, forever. */
private val STRIPES = "OML 1.0\nLOOP FOREVER\nFRAME DURATION 1s\nMATRIX BIN\n" +
    "1 0 1 0 1 0 1 0 1 0 1 0 1 0 1 0\n".repeat(16) + "END\nEND\nFRAME DURATION 1s\nINVERT\nEND\nEND\n"

/**
 * Runs under Robolectric. The Network shadow named here lets the app's HTTP calls in standIn reach
 * the LampServer started in-process on lampAddress.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [LampNetworkShadow::class])
class StudioCodeTest {
    /**
     * The rule launches no activity itself. Each test's app call starts MainActivity through
     * ActivityScenario, and the rule then finds that activity's compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * One continuous session on the demo lamp, so each section relies on what the one before left:
     * the optimizer toggle clicked twice, STRIPES as the source from Play through the exports, and
     * the demo lamp for Run on lamp.
     */
    @Test
    fun demoLamp() = compose.app {
        click("Try without a lamp"); click("Studio")
        // onNode demands exactly one match, so this fails if the Studio ever shows a second
        // editable text field.
        val source = compose.onNode(hasSetTextAction())
        // Reads the size from the first screen text that matches "binary N bytes". firstNotNullOf
        // throws when no text matches, so a failed compilation must still show a line such as
        // "binary 0 bytes" for the check at 71.
        fun compile(): Int {
            click("Compile")
            return screen().firstNotNullOf { Regex("binary (\\d+) bytes").find(it) }.groupValues[1].toInt()
        }
        source.performTextReplacement(STRIPES)
        // The check at 69 holds only if this first click turns the optimizer off and the second
        // click turns it back on.
        compose.onNode(isToggleable()).performClick()
        val plain = compile()
        compose.onNode(isToggleable()).performClick()
        assertTrue(compile() < plain)
        source.performTextReplacement("OML 1.0\nCIRCLE 7 7 99 255\n")
        assertEquals(0, compile())
        assertTrue(screen().any { it.startsWith("2:12 range") })
        click("Help")
        assertTrue(screen().any { it.startsWith("Start with OML 1.0;") })
        click("Example")
        // Example both loads its source and compiles it: the binary is present without a click on
        // Compile.
        assertTrue(tools.state.value.source.contains("FILL_CIRCLE 7 7 3 128") && tools.state.value.compilation?.binary != null)
        click("Validate")
        assertTrue(screen().any { it.contains("\"valid\": true") })

        source.performTextReplacement(STRIPES)
        click("Play")
        // Each frame lasts 1 s, so frames begin at 0, 1000 and 2000 ms, and 2500 ms of looper time
        // shows at least three of them.
        advance(2500)
        assertTrue(tools.state.value.preview!!.frames >= 3)
        click("Pause")
        val frames = tools.state.value.preview!!.frames
        // Time passing while paused must not change the count; only Step below may add a frame,
        // and exactly one.
        advance(500)
        click("Step")
        assertEquals(frames + 1, tools.state.value.preview!!.frames)
        click("Resume")
        // The speed slider is the only node with a SetProgress action. The value 20 is taken as
        // frames per second, which the text "at 20 fps" confirms.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        advance(20)
        assertTrue(screen().any { it.contains("at 20 fps") })
        click("Stop")
        assertTrue(!tools.state.value.preview!!.active)

        click("Run on lamp")
        click("Lamp")
        // The first pixel is set in the striped matrix, so the lamp shows 255 there, then 0 once
        // the 1 s INVERT frame takes over.
        assertEquals(255, model.state.value.status!!.frame[0])
        advance(1000)
        assertEquals(0, model.state.value.status!!.frame[0])

        val oml = File.createTempFile("prog", ".oml")
        val omb = File.createTempFile("prog", ".omb")
        click("Studio")
        // Export writes the editor text unchanged to the .oml file and the compiled program to the
        // .omb file. With the optimizer back on, STRIPES decodes to 7 instructions.
        pick("Export .oml", oml)
        pick("Export .omb", omb)
        assertEquals(STRIPES, oml.readText())
        assertEquals(7, Bytecode.decode(omb.readBytes()).instructions.size)
        // Emptying the editor first shows that the import, and not leftover text, restores
        // STRIPES.
        source.performTextReplacement("")
        pick("Import .oml", oml)
        assertEquals(STRIPES, tools.state.value.source)
        // Importing a binary starts the preview at once, with no click on Play.
        pick("Import .omb", omb)
        assertTrue(tools.state.value.preview!!.active)
    }

    @Test
    fun standIn() {
        // LampServer accepts only 64 lowercase hex digits as the token and 12 as the id. use shuts
        // the server down after the app's scenario has closed.
        val token = "5a".repeat(32)
        LampServer(token, "0123456789ab").start(lampAddress).use { lamp ->
            compose.app {
                connect(token)
                click("Studio")
                click("Validate")
                // LampServer's validate reply carries valid, size, fps, instructions and sound, so
                // "size" on screen shows that the reply reached the Studio.
                assertTrue(screen().any { it.contains("\"size\"") })
                click("Run on lamp")
                // The instruction count the app compiled must equal the count of the program the
                // server decoded and now holds as running.
                assertEquals(model.tools.state.value.compilation!!.instructions, lamp.running!!.decoded.instructions.size)
            }
        }
    }

    /**
     * Format and Minify may only change layout: each result is compared as text and must compile
     * to the same bytes as the messy original.
     */
    @Test
    fun formatMinifyDisassemble() = compose.app {
        click("Studio")
        // The source mixes a full-line comment, odd indentation, lowercase keywords and a trailing
        // comment. It also has a string holding a '#' and an escaped quote, and that string must
        // not be read as a comment.
        val messy = "OML 1.0\n# note\n  FPS 5\nloop 2   # twice\nframe duration 100ms\n   TEXT 0 0 \"a#b \\\"c\" 255\n      end\n\nEND\n"
        val bytes = OmlCompiler.compile(messy).binary!!
        compose.onNode(hasSetTextAction()).performTextReplacement(messy)
        click("Format")
        // Format indents four spaces per open block (the frame inside the loop, the text inside
        // the frame). It keeps comments, blank lines, keyword case and trailing comments as
        // written.
        assertEquals("OML 1.0\n# note\nFPS 5\nloop 2   # twice\n    frame duration 100ms\n        TEXT 0 0 \"a#b \\\"c\" 255\n    end\n\nEND\n", tools.state.value.source)
        assertArrayEquals(bytes, OmlCompiler.compile(tools.state.value.source).binary)
        click("Minify")
        // Minify drops comments, blank lines and indentation, but leaves the string untouched.
        assertEquals("OML 1.0\nFPS 5\nloop 2\nframe duration 100ms\nTEXT 0 0 \"a#b \\\"c\" 255\nend\nEND\n", tools.state.value.source)
        assertArrayEquals(bytes, OmlCompiler.compile(tools.state.value.source).binary)

        // Disassemble needs a compilation, so it stays disabled until Compile has run.
        compose.onNodeWithText("Disassemble").assertIsNotEnabled()
        click("Compile")
        click("Disassemble")
        // Instructions are numbered from 1, and the listing ends with a STOP that the source never
        // wrote.
        assertTrue(screen().contains("OMB 1, FPS 10, 6 instructions\n1 FPS\n2 LOOP\n3 TEXT\n4 FRAME\n5 END\n6 STOP"))
        // A binary imported after compiling replaces what Disassemble lists: STRIPES gives 7
        // instructions beginning with LOOP.
        pick("Import .omb", File.createTempFile("prog", ".omb").apply { writeBytes(OmlCompiler.compile(STRIPES).binary!!) })
        click("Disassemble")
        assertTrue(screen().any { it.startsWith("OMB 1, FPS 10, 7 instructions\n1 LOOP") })
    }

    /**
     * Neither Try without a lamp nor Connect is clicked, so Run on lamp can only report that no
     * lamp is connected.
     */
    @Test
    fun failuresShowTheirReason() = compose.app {
        click("Studio")
        click("Run on lamp")
        assertTrue(screen().contains("No lamp connected"))
        // The file holds source text rather than OMB bytes, so decoding fails on its header and no
        // preview starts.
        pick("Import .omb", File.createTempFile("damaged", ".omb").apply { writeText(STRIPES) })
        assertTrue(screen().contains("OMB version or magic") && tools.state.value.preview == null)
    }
}

/** Drives MainActivity as a user does; each step waits until the app and its tools are idle. */
class AppDriver(private val compose: ComposeTestRule, val activity: MainActivity) {
    /**
     * The provider keyed to the activity returns the LampViewModel kept in that activity's store,
     * creating one if none exists. Assertions read state through this field and tools.
     */
    val model = ViewModelProvider(activity)[LampViewModel::class.java]
    val tools = model.tools

    /**
     * Every root is read, so text in dialogs and popups, which form roots of their own, is
     * searched too.
     */
    fun screen() = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { it.texts() }
    fun type(label: String, value: String) = compose.onAllNodesWithText(label)[0].performTextReplacement(value)
    fun click(text: String) {
        // Only the first node with the text is clicked, so where a label appears twice a test must
        // pick the node itself, as TimelineTest does with onLast. performScrollTo throws for a
        // node outside a scrollable container, hence runCatching.
        compose.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
        settle()
    }

    fun connect(token: String) {
        announceLampNetwork(activity)
        // The Address and Token fields are found by their label text and filled before the click
        // on Connect.
        type("Address", lampAddress); type("Token", token); click("Connect")
    }

    fun settle() {
        // Polls at least once, in 20 ms steps, until neither the lamp model nor the tools report
        // busy. After 10 s it returns without failing, so a stuck job shows up as a failed
        // assertion afterwards.
        val end = System.currentTimeMillis() + 10_000
        do { Thread.sleep(20); compose.waitForIdle() } while ((model.state.value.busy || tools.state.value.busy) && System.currentTimeMillis() < end)
    }

    /** Moves the host's clock on by [ms], running what falls due. */
    fun advance(ms: Long) {
        // Robolectric's paused main looper runs the tasks due within ms on its own clock, with no
        // real waiting; waitForIdle then lets Compose catch up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); compose.waitForIdle()
    }

    /** Answers the file picker that [button] opens with [file]. */
    fun pick(button: String, file: File) {
        click(button)
        // The click opened the file picker through startActivityForResult. Robolectric records
        // that request, and the result is sent back as if the user had chosen the file.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
    }
}

/** Starts MainActivity (the app's start) and runs [block] on it. */
fun ComposeTestRule.app(block: AppDriver.() -> Unit) {
    // Registers the in-memory AndroidKeyStore before the app starts. install skips the
    // registration when a provider of that name is already present, so repeated tests in one JVM
    // add it once.
    AndroidKeyStoreProvider.install()
    ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        lateinit var activity: MainActivity
        // onActivity runs its callback before returning, so activity is set before block runs. use
        // closes the scenario, destroying the activity, once block ends.
        scenario.onActivity { activity = it }
        AppDriver(this, activity).block()
    }
}
