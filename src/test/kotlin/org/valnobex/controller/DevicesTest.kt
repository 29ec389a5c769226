/*
 * The Devices page (jobs A1 to A6) as a user drives it from MainActivity against the lamp
 * stand-in: connecting by address and token with each notice, the known device connected again
 * from its sealed token, another device at its address, Forget, Disconnect, the demo lamp, the
 * light theme across a restart and the Wi-Fi settings button. Also the drive helpers that
 * LampPageTest shares.
 */
package org.valnobex.controller

import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.valnobex.controller.storage.PairingKeys
import org.valnobex.controller.storage.devicePreferences
import org.valnobex.controller.ui.LampViewModel
import org.valnobex.stubs.AndroidKeyStoreProvider
import org.valnobex.stubs.LampNetworkShadow
import org.valnobex.stubs.LampServer

/**
 * fetchSemanticsNodes returns an empty list instead of failing, so this can serve as a polling
 * condition.
 */
fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** Whether the busy bar shows (a request is running, so the page's buttons are disabled). */
fun ComposeTestRule.busy() = onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isNotEmpty()

/**
 * performScrollTo fails on nodes outside a scrollable container, hence runCatching. index chooses
 * among equal texts.
 */
fun ComposeTestRule.tap(text: String, index: Int = 0) {
    onAllNodesWithText(text)[index].apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

/** Lets the app's clock run in 25 ms steps, and real time for the network threads, until [done]. */
fun ComposeTestRule.runUntil(ms: Int = 8000, done: () -> Boolean): Boolean {
    // With the default 8000 ms the loop makes at most 320 steps of 25 ms each.
    var left = ms
    while (!done() && left > 0) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25)); Thread.sleep(25); waitForIdle(); left -= 25 }
    // The condition is read once more, so the caller can assert the outcome rather than time out
    // silently.
    return done()
}

/** Types [address] and [token] into the Devices page and taps Connect. */
fun ComposeTestRule.typeAndConnect(address: String, token: String) {
    onAllNodesWithText("Address")[0].performTextReplacement(address)
    onAllNodesWithText("Token")[0].performTextReplacement(token)
    tap("Connect")
}

/** The one switch the page shows (light theme on Devices, power on Lamp), and a tap on it. */
fun ComposeTestRule.switchOn() = onNode(isToggleable()).fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.On

/**
 * onNode fails unless exactly one toggleable node exists, which is why only one switch may be on
 * the page.
 */
fun ComposeTestRule.toggle() = onNode(isToggleable()).performScrollTo().performClick()

/**
 * 64 characters; drop(1) gives 63, which the page refuses before sending anything.
 */
val standInToken = "5e".repeat(32)

@RunWith(AndroidJUnit4::class)
@Config(shadows = [LampNetworkShadow::class])
class DevicesTest {
    @get:Rule val compose = createEmptyComposeRule()

    // The key store provider is installed before launch so that token sealing works during the
    // run, and the lamp network is announced on every launch.
    private fun app(block: (ActivityScenario<MainActivity>) -> Unit) {
        AndroidKeyStoreProvider.install()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { announceLampNetwork(it) }
            block(scenario)
        }
    }

    @Test
    fun connectsByAddressAndTokenWithItsNoticesAndRemembersTheLamp() = app { scenario ->
        LampServer(standInToken, "a1a1a1a1a1a1").start(lampAddress).use { lamp ->
            lamp.putAsAnotherClient("/matrix", ByteArray(256) { it.toByte() }, "application/octet-stream")
            // Read before the two refused entries and compared with the log afterwards, to check
            // that those entries caused no request.
            val requests = lamp.requests
            // The page refuses this address locally, so no wait is needed.
            compose.typeAndConnect("172.32.0.1", standInToken)
            assertTrue(compose.shows("Enter a valid IPv4 address"))
            compose.typeAndConnect(lampAddress, standInToken.drop(1))
            assertTrue(compose.shows("Enter the lamp token"))
            assertEquals(requests, lamp.requests)
            // A token of the right length but the wrong value gets past the page and is refused by
            // the server, so the notice appears only after a round trip.
            compose.typeAndConnect(lampAddress, "0".repeat(64))
            assertTrue(compose.runUntil { compose.shows("The lamp rejected the token") })

            compose.typeAndConnect(lampAddress, standInToken)
            assertTrue(compose.runUntil { compose.shows("Firmware stand-in-1.0") })
            assertTrue(compose.shows("Stand-in lamp") && compose.shows("Brightness 128") && compose.switchOn())
            scenario.onActivity {
                assertEquals(lamp.frame, ViewModelProvider(it)[LampViewModel::class.java].state.value.status?.frame)
                // The preferences must hold the device id but never the plain token, which is kept
                // only in sealed form.
                val stored = runBlocking { it.devicePreferences.data.first() }.asMap().toString()
                assertTrue("a1a1a1a1a1a1" in stored && standInToken !in stored)
            }
            compose.tap("Devices")
            assertTrue(compose.shows("Known devices") && compose.shows(lampAddress))
        }
    }

    @Test
    fun disconnectsThenTheKnownLampConnectsAgainRefusesAnotherDeviceAndIsForgotten() = app {
        LampServer(standInToken, "a2a2a2a2a2a2", name = "A2 lamp").start(lampAddress).use {
            compose.typeAndConnect(lampAddress, standInToken)
            assertTrue(compose.runUntil { compose.shows("Connected") && !compose.busy() })
            compose.tap("Devices")
            compose.tap("Disconnect")
            assertTrue(compose.runUntil { compose.shows("Offline") && !compose.shows("Disconnect") })
            // The second Connect is the one on the known device's entry, which reuses the
            // remembered token.
            compose.tap("Connect", 1)
            assertTrue(compose.runUntil { compose.shows("Firmware stand-in-1.0") && !compose.busy() })
            compose.tap("Devices")
            compose.tap("Disconnect")
            assertTrue(compose.runUntil { compose.shows("Offline") })
        }
        // Same token and address but another device id, so the remembered lamp must not connect.
        LampServer(standInToken, "b2b2b2b2b2b2", name = "Another lamp").start(lampAddress).use {
            compose.tap("Connect", 1)
            assertTrue(compose.runUntil { compose.shows("Another device answers at this address") })
            assertFalse(compose.shows("Connected"))
        }
        compose.tap("Forget")
        assertTrue(compose.runUntil { !compose.shows("A2 lamp") })
    }

    @Test
    fun aSealedTokenOpensOnlyForTheLampItWasSealedFor() {
        AndroidKeyStoreProvider.install()
        // A fresh PairingKeys uses the same default alias and so the same key. Only the lamp id
        // differs, and the GCM tag check fails on unseal.
        val sealed = PairingKeys().seal(standInToken, "a1a1a1a1a1a1")
        assertTrue(runCatching { PairingKeys().unseal(sealed, "b1b1b1b1b1b1") }.isFailure)
    }

    @Test
    fun tryWithoutALampConnectsTheDemo() = app {
        compose.tap("Try without a lamp")
        assertTrue(compose.runUntil { compose.shows("Firmware 0.2.0") })
        assertTrue(compose.shows("Demo") && compose.shows("Demo lamp"))
    }

    @Test
    fun lightThemeSurvivesARestart() {
        var light = false
        app {
            // Starting from the negation of the current switch works whichever theme is the
            // default.
            light = !compose.switchOn()
            compose.toggle()
            assertTrue(compose.runUntil { compose.switchOn() == light })
        }
        // A second launch can show the theme only if it was saved across the restart.
        app { assertTrue(compose.runUntil { compose.switchOn() == light }) }
    }

    @Test
    fun openWifiSettingsStartsTheWifiPanel() = app { scenario ->
        compose.tap("Open Wi-Fi settings")
        // The activity is not really started under Robolectric; the shadow records the intent, and
        // its action is checked.
        scenario.onActivity { assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(it).nextStartedActivity.action) }
    }
}
