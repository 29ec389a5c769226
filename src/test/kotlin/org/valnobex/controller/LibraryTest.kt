/*
 * The Studio's Library section as a user drives it from MainActivity: on the demo lamp a local
 * program saved and loaded back; on the lamp stand-in a local playlist saved, exported, imported
 * (a wrong file refused with its message), played and deleted, a sound imported and played, and the
 * lamp's storage: upload, run, preview, download to a file that `oml inspect` reads, delete, a
 * playlist saved on the lamp, and initialisation only after its confirmation.
 */
package org.valnobex.controller

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.valnobex.controller.ui.LampViewModel
import org.valnobex.controller.ui.PlatformTools
import org.valnobex.oml.Bytecode
import org.valnobex.simulator.Simulator
import org.valnobex.stubs.AndroidKeyStoreProvider
import org.valnobex.stubs.LampNetworkShadow
import org.valnobex.stubs.LampServer

/**
 * Drives the Studio's Library from MainActivity, first on the demo lamp, then connected to a local
 * LampServer. The test covers saving and loading a local program, then the lamp's run, download,
 * preview and delete. It also covers playlists (local save, export and import, a refused file,
 * play and delete), a sound, saving on the lamp, and an initialisation that waits for its dialog.
 * The click and pick helpers both wait until tools.state is no longer busy, so each step's request
 * finishes before the next assertion. Files written by the app land in target/library, which is
 * emptied at the start.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [LampNetworkShadow::class])
class LibraryTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var activity: Activity
    /**
     * The same activity-scoped view model the screen uses, so its state shows what the clicks did.
     */
    private lateinit var tools: PlatformTools

    private fun click(text: String, index: Int = 0) {
        // Scrolling fails for nodes outside a scroll container, so runCatching ignores that; index
        // picks among nodes with the same text.
        compose.onAllNodesWithText(text)[index].apply { runCatching { performScrollTo() } }.performClick()
        until { !tools.state.value.busy }
    }

    /** Waits for [condition], running what the other threads posted to the main looper. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** Answers the file picker just opened with [file]. */
    private fun pick(file: File) {
        // The intent is the picker the last click started; the result returns the file's URI.
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        until { !tools.state.value.busy }
    }

    @Test
    fun libraryOnTheDemoLampAndTheStandIn() {
        AndroidKeyStoreProvider.install()
        // Closed in the finally block, whether the activity run succeeds or not.
        val lamp = LampServer("a1".repeat(32), "0123456789ab").start(lampAddress)
        // Emptied first, so the read-back files come from this run only.
        val dir = File("target/library").apply { deleteRecursively(); mkdirs() }
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                scenario.onActivity { activity = it; announceLampNetwork(it) }
                tools = ViewModelProvider(activity as MainActivity)[LampViewModel::class.java].tools
                click("Try without a lamp"); click("Studio"); click("Library")
                val sample = tools.state.value.source
                click("Save locally")
                // Replaces the source with a bare header, so loading it back must restore the
                // sample.
                click("OML"); compose.onNode(hasSetTextAction()).performTextReplacement("OML 1.0\n"); click("Library")
                click("Cargar")
                assertEquals(listOf("animacion"), tools.state.value.local)
                assertEquals(sample, tools.state.value.source)

                click("Devices")
                compose.onNodeWithText("Address").performTextReplacement(lampAddress)
                compose.onNodeWithText("Token").performTextReplacement(lamp.token)
                click("Connect")
                until { tools.state.value.connected }
                click("Studio"); click("Library")

                click("Enviar")
                click("RUN")
                // RUN must start the program that Enviar uploaded.
                assertEquals("animacion", lamp.running?.program)
                click("DOWNLOAD"); pick(File(dir, "animacion.omb"))
                val downloaded = File(dir, "animacion.omb").readBytes()
                // The downloaded file must match the server's stored bytes and decode to
                // instructions.
                assertArrayEquals(lamp.programs["animacion"], downloaded)
                assertTrue(Bytecode.decode(downloaded).instructions.isNotEmpty())
                // The last clickable node with that text opens the preview.
                compose.onAllNodes(hasText("animacion") and hasClickAction()).onLast().performClick()
                until { !tools.state.value.busy }
                // The first tick of a local simulation must equal the preview's frame.
                val first = Simulator(Bytecode.decode(downloaded)).apply { tick(0) }.getState().frame
                assertTrue(tools.state.value.preview!!.active && first.contentEquals(tools.state.value.preview!!.frame))

                compose.onNodeWithText("Elementos").performTextReplacement("animacion, 500")
                // Index 1 is the playlist's save button, as the first one saves the program.
                click("Save locally", 1)
                click("EXPORT"); pick(File(dir, "list.json"))
                // The name is changed before importing, so the import adds a second list instead
                // of replacing the first.
                compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("copia")
                click("Import playlist"); pick(File(dir, "list.json"))
                assertEquals(listOf("animacion", "copia"), tools.state.value.localLists)
                // This file's id is refused, and its message stays on screen.
                click("Import playlist"); pick(File(dir, "bad.json").apply { writeText("""{"items":[{"id":"My Show"}]}""") })
                compose.onNodeWithText("Use 1–24", substring = true).assertExists()
                click("PLAY", 1)
                // Playing sends a playlist with repeat set to 1.
                until { lamp.running?.playlist?.getInt("repeat") == 1 }
                // Delete removes "animacion" and leaves the imported "copia".
                click("Delete")
                assertEquals(listOf("copia"), tools.state.value.localLists)

                // One note of 440 Hz lasting 5000 ms.
                click("Import sound"); pick(File(dir, "tone.json").apply { writeText("""{"notes":[{"hz":440,"ms":5000}]}""") })
                click("PLAY", 1)
                until { lamp.soundPlaying }

                click("Save on lamp")
                assertTrue("copia" in lamp.playlists)
                click("Stop")
                assertNull(lamp.running)
                click("Play saved playlist")
                assertEquals(500, lamp.running?.playlist?.getJSONArray("items")?.getJSONObject(0)?.getInt("durationMs"))
                click("DELETE")
                assertTrue(lamp.programs.isEmpty() && tools.state.value.remote.isEmpty())
                click("Inicializar")
                // Pressing Inicializar alone only opens the dialog; the playlists stay until the
                // dialog's own button confirms.
                assertTrue("copia" in lamp.playlists)
                compose.onNode(hasText("Inicializar") and hasAnyAncestor(isDialog())).performClick()
                until { lamp.playlists.isEmpty() }
            }
        } finally {
            lamp.close()
        }
    }
}
