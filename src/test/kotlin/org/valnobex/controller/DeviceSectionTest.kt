/*
 * The Studio's Device section as a user drives it from MainActivity: on the demo lamp a note and
 * a melody reach the AudioTrack as square waves at their pitch and the melody is saved locally;
 * on the lamp stand-in the tool buttons show its answers, the router settings reach it, the Wi-Fi
 * status refreshes, a note and the melody play and the melody is uploaded, and disabling Wi-Fi
 * (after its dialog) ends the connection with its notice.
 */
package org.valnobex.controller

import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.valnobex.controller.ui.LampViewModel
import org.valnobex.controller.ui.PlatformTools
import org.valnobex.stubs.AndroidKeyStoreProvider
import org.valnobex.stubs.LampNetworkShadow
import org.valnobex.stubs.LampServer

@RunWith(AndroidJUnit4::class)
@Config(shadows = [LampNetworkShadow::class])
class DeviceSectionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var model: LampViewModel
    private lateinit var tools: PlatformTools

    /**
     * Each poll first drains Robolectric's paused main looper, so work posted to the main thread
     * runs before the condition is read; waitUntil gives up after 10 000 ms.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * The index picks among nodes with the same text, as "Play" and "Stop" appear more than once.
     * performScrollTo fails outside a scrollable container, so runCatching ignores that. The wait
     * on both busy flags lets the next step see the reply.
     */
    private fun click(text: String, index: Int = 0) {
        compose.onAllNodesWithText(text)[index].apply { runCatching { performScrollTo() } }.performClick()
        until { !tools.state.value.busy && !model.state.value.busy }
    }

    /**
     * onNodeWithText needs exactly one match, so each label must be unique on the page, and the
     * field's whole text is replaced.
     */
    private fun type(label: String, value: String) = compose.onNodeWithText(label).performTextReplacement(value)

    @Test
    fun deviceSectionOnTheDemoLampAndTheStandIn() {
        AndroidKeyStoreProvider.install()
        // The server is started before the activity so the later Connect reaches it, and
        // lamp.close in finally frees it even when an assertion fails.
        val lamp = LampServer("b2".repeat(32), "00aa11bb22cc").start(lampAddress)
        // Half-periods of each 20 ms chunk whose samples are all ±6000: 17 at 440 Hz, 35 at 880 Hz.
        val heard = Collections.synchronizedList(mutableListOf<Int>())
        // Rebuilds each little-endian 16-bit sample. The low byte is masked to 0..255 and the
        // signed high byte carries the sign, e.g. -6000: 0x90 gives 144, 0xE8 shl 8 gives -6144,
        // and their or gives -6000. Chunks with any other value are skipped, and each counted
        // chunk adds its number of level changes.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ ->
            val samples = List(bytes.size / 2) { (bytes[it * 2].toInt() and 0xff) or (bytes[it * 2 + 1].toInt() shl 8) }
            // A chunk has 441 samples, so 440 neighbour pairs. At 880 Hz the wave flips every
            // 22050 / 880 ≈ 25 samples, giving 17 or 18 flips by phase; at 1760 Hz it gives 35 or
            // 36.
            if (samples.all { it == 6000 || it == -6000 }) heard += samples.zipWithNext().count { (a, b) -> a != b }
        }
        // The listener is registered on ShadowAudioTrack itself rather than on one track, so it is
        // removed in finally to keep it out of later tests.
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                scenario.onActivity {
                    announceLampNetwork(it)
                    // ViewModelProvider over the activity returns the instance the screen uses, so
                    // the test reads the same state the buttons change.
                    model = ViewModelProvider(it)[LampViewModel::class.java]; tools = model.tools
                }
                // The first half runs on the demo lamp, whose sound goes through the AudioTrack.
                click("Try without a lamp"); click("Studio"); click("Device")
                click("Play")
                until { 17 in heard }
                // The second Stop is the sound's; stopping keeps the note's chunks from mixing
                // into the melody's count.
                click("Stop", 1)
                type("Melody notes (hz:ms,hz:ms)", "880:2000,0:50")
                // Index 1 is the melody's Play, after the note's.
                click("Play", 1)
                until { 35 in heard }
                click("Stop", 1)
                click("Save locally")
                // No melody id is typed, so the melody is saved under the field's initial value.
                assertEquals(listOf("tono"), tools.state.value.localSounds)

                click("Devices")
                type("Address", lampAddress); type("Token", lamp.token)
                click("Connect")
                until { tools.state.value.connected }
                click("Studio"); click("Device")
                click("Capabilities")
                compose.onNodeWithText("\"storageBytes\": 1048576", substring = true).assertExists()
                click("Pause")
                compose.onNodeWithText("NOT_RUNNING").assertExists()
                compose.onNodeWithText("Access point active").assertExists()
                type("Network name (SSID)", "home"); type("Password", "secret-123")
                click("Connect to router")
                assertEquals("home", lamp.ssid)
                click("Refresh Wi-Fi status")
                compose.onNodeWithText("Router connection failed; access point active").assertExists()
                // A 5000 ms note keeps the lamp playing while soundPlaying is checked; an empty
                // field would be sent as 0.
                type("Note ms", "5000"); type("Melody notes (hz:ms,hz:ms)", "880:2000,0:50")
                click("Play")
                assertTrue(lamp.soundPlaying)
                click("Stop", 1)
                assertFalse(lamp.soundPlaying)
                click("Play", 1)
                assertTrue(lamp.soundPlaying)
                click("Save on lamp")
                assertEquals(880, lamp.sounds.getValue("tono").getJSONArray("notes").getJSONObject(0).getInt("hz"))

                // The first click only opens the confirmation dialog, so the lamp's Wi-Fi stays
                // enabled until Confirm.
                click("Disable Wi-Fi")
                assertTrue(lamp.wifiEnabled)
                // The ancestor matcher takes the dialog's Confirm, not another node with the same
                // text.
                compose.onNode(hasText("Confirm") and hasAnyAncestor(isDialog())).performClick()
                until { !tools.state.value.connected }
                assertFalse(lamp.wifiEnabled)
                compose.onNodeWithText("Wi-Fi disabled on the lamp; connection ended").assertExists()
            }
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
            lamp.close()
        }
    }
}
