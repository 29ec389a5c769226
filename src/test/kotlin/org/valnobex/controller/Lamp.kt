/*
 * What the runs and tests under Robolectric share: the lamp's Wi-Fi network announced to the
 * app's registered callback with a link in the stand-in's subnet, and the screen's texts and
 * picture.
 */
package org.valnobex.controller

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The stand-in's address, a setting (system property lamp.address); empty when none is set. */
val lampAddress: String = System.getProperty("lamp.address").orEmpty()

/** Tells each registered network callback that a Wi-Fi network holds [address]/24. */
fun announceLampNetwork(context: Context, address: String = lampAddress) {
    val manager = context.getSystemService(ConnectivityManager::class.java)
    val properties = LinkProperties()
    ReflectionHelpers.callInstanceMethod<Any>(
        properties, "addLinkAddress", ClassParameter.from(LinkAddress::class.java, LinkAddress("$address/24")),
    )
    shadowOf(manager).networkCallbacks.forEach {
        it.onLinkPropertiesChanged(ShadowNetwork.newInstance(100), properties)
    }
}

/** The texts of a Compose tree, depth first, one a line. */
fun SemanticsNode.texts(): List<String> =
    (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)) +
        children.flatMap { it.texts() }

/** Saves what the activity's window shows as a PNG under target/. */
fun Activity.savePicture(name: String): File {
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    return File("target/$name.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
}

/** Waits in real time for the other threads, running what they hand the main thread, until [done]. */
fun ComposeTestRule.settle(done: () -> Boolean) {
    repeat(2000) { if (!done()) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() } }
    assertTrue(done())
    waitForIdle()
}

/** Lets [ms] of the app's clock pass in 25 ms steps, with real time for the other threads. */
fun ComposeTestRule.advance(ms: Int) {
    repeat(ms / 25) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25)); Thread.sleep(5) }
    waitForIdle()
}
