/*
 * The Lamp page (job A7) as a user drives it from MainActivity against the lamp stand-in: the
 * power switch and the brightness slider change the lamp and the page, the page follows the
 * lamp's status while connected, and a lamp that stops answering ends the connection with its
 * notice.
 */
package org.valnobex.controller

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.valnobex.stubs.AndroidKeyStoreProvider
import org.valnobex.stubs.LampNetworkShadow
import org.valnobex.stubs.LampServer

/** Changes the stand-in's state as another client of the lamp would: PUT [body] on /api/v1[path]. */
fun LampServer.putAsAnotherClient(path: String, body: ByteArray, type: String = "application/json") =
    (URL("http://$address/api/v1$path").openConnection() as HttpURLConnection).run {
        requestMethod = "PUT"
        doOutput = true
        setRequestProperty("Authorization", "Bearer $token")
        setRequestProperty("Content-Type", type)
        outputStream.use { it.write(body) }
        responseCode.also { disconnect() }
    }

@RunWith(AndroidJUnit4::class)
@Config(shadows = [LampNetworkShadow::class])
class LampPageTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun powerAndBrightnessChangeTheLampThePageFollowsItAndAFailingLampEndsTheConnection() {
        AndroidKeyStoreProvider.install()
        LampServer(standInToken, "a7a7a7a7a7a7").start(lampAddress).use { lamp ->
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                scenario.onActivity { announceLampNetwork(it) }
                compose.typeAndConnect(lampAddress, standInToken)
                assertTrue(compose.runUntil { compose.shows("Firmware stand-in-1.0") && compose.switchOn() && !compose.busy() })
                compose.toggle()
                assertTrue(compose.runUntil { !lamp.on && !compose.switchOn() })
                compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
                    .performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
                assertTrue(compose.runUntil { lamp.brightness == 40 && compose.shows("Brightness 40") })

                lamp.putAsAnotherClient("/brightness", """{"brightness":200}""".encodeToByteArray())
                assertTrue(compose.runUntil { compose.shows("Brightness 200") })
                lamp.close()
                assertTrue(compose.runUntil(12000) { compose.shows("Connection failed") && compose.shows("No lamp connected") })
            }
        }
    }
}
