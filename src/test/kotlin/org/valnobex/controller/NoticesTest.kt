/*
 * What holds on every page, driven from MainActivity: a failure's notice and its Dismiss, a busy
 * request that drops a second one, and leaving the app (onStop), which pauses the demo lamp's
 * program and its sound until the app comes back (onStart).
 */
package org.valnobex.controller

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.atomic.AtomicLong
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.valnobex.controller.network.SimulatedLampClient
import org.valnobex.controller.ui.LampViewModel
import org.valnobex.stubs.AndroidKeyStoreProvider
import org.valnobex.stubs.LampNetworkShadow
import org.valnobex.stubs.LampServer

/**
 * Checks behaviour shared by all pages through MainActivity and a LampViewModel taken from the
 * same activity. An invalid address shows a notice that Dismiss removes. A second brightness
 * request sent while the first is busy has no effect on the server. Stopping the activity pauses
 * the demo lamp's tone and its audio until it resumes. Audio output is measured by a listener on
 * Robolectric's ShadowAudioTrack that counts the bytes written.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [LampNetworkShadow::class])
class NoticesTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Created with the test instance, started in the test and closed in stop.
     */
    private val server = LampServer("cd".repeat(32), "0123456789cd")

    private val written = AtomicLong()
    /**
     * Adds the size of each audio write to written, so a growing total shows that sound is
     * playing.
     */
    private val audio = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> written.addAndGet(data.size.toLong()) }

    /**
     * The audio listener is registered statically, so it is removed after each test.
     */
    @After fun stop() { server.close(); ShadowAudioTrack.removeAudioDataListener(audio) }

    @Test
    fun noticeBusyAndForeground() {
        AndroidKeyStoreProvider.install()
        ShadowAudioTrack.addAudioDataListener(audio)
        server.start(lampAddress)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var model: LampViewModel
            scenario.onActivity { announceLampNetwork(it); model = ViewModelProvider(it)[LampViewModel::class.java] }
            // The octet 300 is out of range, so Connect must show the validation notice.
            compose.onAllNodesWithText("Address")[0].performTextReplacement("10.77.300.1")
            compose.click("Connect")
            compose.onNodeWithText("Enter a valid IPv4 address").assertExists()
            compose.click("Dismiss")
            compose.onNodeWithText("Enter a valid IPv4 address").assertDoesNotExist()

            compose.onAllNodesWithText("Address")[0].performTextReplacement(lampAddress)
            compose.onAllNodesWithText("Token")[0].performTextReplacement(server.token)
            compose.click("Connect")
            compose.settle { model.state.value.info != null && !model.state.value.busy }
            model.setBrightness(10)
            // Sent while the first request is still busy, so the server must end at 10.
            model.setBrightness(20)
            compose.settle { !model.state.value.busy }
            assertEquals(10, server.brightness)

            compose.click("Devices")
            compose.click("Try without a lamp")
            compose.click("Studio")
            compose.onNode(hasSetTextAction()).performTextReplacement("OML 1.0\nNOTE 440 1s\nNOTE 880 1s\n")
            compose.click("Run on lamp")
            // The cast holds because "Try without a lamp" switched the model to the demo client.
            val demo = model.client as SimulatedLampClient
            compose.settle { demo.tone.value == 440 }
            // 500 ms into the first one-second note.
            compose.advance(500)
            // CREATED stops the activity (onStop), which must silence the tone.
            scenario.moveToState(Lifecycle.State.CREATED)
            assertEquals(0, demo.tone.value)
            // 3000 ms pass while stopped; the note must not advance, and the byte count is taken
            // after.
            compose.advance(3000)
            val silent = written.get()
            scenario.moveToState(Lifecycle.State.RESUMED)
            assertEquals(440, demo.tone.value)
            compose.settle { written.get() > silent }
            // Another 600 ms makes 1100 ms of playing time, past the first note, so the tone is
            // now 880; the stopped time was not counted.
            compose.advance(600)
            assertEquals(880, demo.tone.value)
        }
    }
}
