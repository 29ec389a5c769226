/*
 * The app's start under Robolectric:
 *   mvn -q test -Dtest=AppLauncher [-Dlamp.address=ADDRESS] [-Dsteps="click:Text;type:Label=value;wait:ms"]
 * Announces the lamp's Wi-Fi network when a lamp address is set, starts MainActivity, follows the
 * steps a user would take (click a text, type into the field with that label, wait), saves
 * target/screen.png and prints the texts that the screen holds (Compose text is not painted in
 * Robolectric's pictures).
 */
package org.valnobex.controller

import android.os.Looper
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.valnobex.stubs.AndroidKeyStoreProvider
import org.valnobex.stubs.LampNetworkShadow

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [LampNetworkShadow::class])
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        AndroidKeyStoreProvider.install()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { if (lampAddress.isNotEmpty()) announceLampNetwork(it) }
            System.getProperty("steps").orEmpty().split(';').filter { it.isNotBlank() }.forEach { step ->
                val (kind, argument) = step.split(':', limit = 2)
                when (kind.trim()) {
                    "click" -> compose.onAllNodesWithText(argument)[0].apply { runCatching { performScrollTo() } }.performClick()
                    "type" -> argument.split('=', limit = 2).let { (label, value) ->
                        compose.onAllNodesWithText(label)[0].performTextReplacement(value)
                    }
                    // The app's clock (Robolectric's, paused) moves with the wait, so its timers run.
                    "wait" -> repeat(argument.toInt() / 50) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); compose.waitForIdle() }
                }
                compose.waitForIdle()
            }
            scenario.onActivity { println("Screen saved to ${it.savePicture("screen").absolutePath}") }
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { it.texts() }.forEach(::println)
        }
    }
}
