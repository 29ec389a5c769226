/*
 * The image tools under the editor (job A9) as a user drives them from MainActivity against the
 * stand-in: an image file imported as 16x16 grays, each geometry operation, the PNG / OML / OMB
 * exports read back (the .omb through `oml inspect`), save local, upload, refresh, and a stream
 * that the stand-in's frame follows.
 */
package org.valnobex.controller

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.valnobex.controller.model.Frame
import org.valnobex.oml.Bytecode
import org.valnobex.oml.OmlCompiler
import org.valnobex.stream.Kind
import org.valnobex.stream.Wire
import org.valnobex.stubs.AndroidKeyStoreProvider
import org.valnobex.stubs.LampNetworkShadow
import org.valnobex.stubs.LampServer

/**
 * Drives MainActivity's image tools end to end against a local LampServer. It imports a 32x32 PNG
 * and checks that it arrives as a 16x16 gray frame, then presses each geometry button and compares
 * every cell with a formula over the frame just before. It then exports PNG, OML and OMB files,
 * reads them back, and saves, uploads and streams the design. The nested pick helper answers each
 * file picker through Robolectric's activity shadow and waits on tools.busy, so each step ends
 * before the next starts. A second test round-trips stream frames through Wire.encode and
 * Wire.decode for each Kind.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [LampNetworkShadow::class])
class ImageToolsTest {
    /**
     * An empty rule, because ActivityScenario launches the activity rather than the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Holds the imported image and the export targets, and is deleted after each test.
     */
    @get:Rule val dir = TemporaryFolder()

    /**
     * Reads cell (x, y) of a row-major 16x16 frame at index y*16+x and returns 0 outside the grid,
     * so the shift formulas expect black on the vacated edge: Shift right reads at(-1, y) = 0 for
     * column 0.
     */
    private fun Frame.at(x: Int, y: Int) = if (x in 0..15 && y in 0..15) this[y * 16 + x] else 0

    @Test
    fun importsTransformsExportsUploadsAndStreams() {
        AndroidKeyStoreProvider.install()
        // use closes the server when the block ends, even after a failed assertion.
        LampServer("ef".repeat(32), "0123456789ab").start(lampAddress).use { server ->
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                val model = compose.connect(scenario, server)
                val tools = model.tools.state
                // Re-reads the model on every call, so each use sees the current frame rather than
                // a snapshot.
                val editor = { model.state.value.editor.frame }
                lateinit var activity: Activity
                // The activity is kept so its Robolectric shadow can capture the picker intents
                // started by clicks.
                scenario.onActivity { activity = it }
                /** Clicks [button], answers the file picker it opens with [file] and waits until [done]. */
                fun pick(button: String, file: File, done: () -> Boolean = { file.length() > 0 }) {
                    compose.click(button)
                    // The picker intent that the click just started; receiveResult answers it with
                    // RESULT_OK and the file's URI as data.
                    val request = shadowOf(activity).nextStartedActivityForResult
                    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
                    // The default done waits until the export has written bytes, and busy must
                    // also clear before the next step.
                    compose.until { done() && !tools.value.busy }
                }
                compose.click("Editor")

                // A white bar over a gray post on black, 32x32: cells (0..7, 0..3) white, (0..1, 4..11) gray.
                val image = dir.newFile("shape.png")
                // Scaled to 16x16, each 2x2 block becomes one cell: white rows 0..7 become cell
                // rows 0..3 in columns 0..7, and the gray columns 0..3 in rows 8..23 become cells
                // (0..1, 4..11).
                Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply {
                    eraseColor(0xFF000000.toInt())
                    // -1 is opaque white as an ARGB int.
                    for (y in 0 until 24) for (x in 0 until 16) if (y < 8) setPixel(x, y, -1) else if (x < 4) setPixel(x, y, 0xFF808080.toInt())
                    image.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                // The import is done once the editor no longer holds Frame.filled().
                pick("Import image", image) { editor() != Frame.filled() }
                // For example, index 65 is (1, 4) and must be 128, and index 70 is (6, 4) and must
                // be 0.
                assertEquals(List(256) { val (x, y) = it % 16 to it / 16; if (y < 4 && x < 8) 255 else if (y < 12 && x < 2) 128 else 0 }, List(256) { editor()[it] })

                compose.click("Geometry")
                // Each operation is applied to the result of the previous one, so the expectations
                // chain.
                fun operation(name: String, expected: (Frame, Int, Int) -> Int) {
                    val before = editor()
                    compose.click(name)
                    assertEquals(name, List(256) { expected(before, it % 16, it / 16) }, List(256) { editor()[it] })
                }
                operation("Line") { f, x, y -> if (x == y) 220 else f.at(x, y) }
                // x % 15 == 0 holds only for x = 0 and x = 15, so only the border is painted.
                operation("Rectangle") { f, x, y -> if (x % 15 == 0 || y % 15 == 0) 220 else f.at(x, y) }
                // New (x, y) takes old (y, 15 - x), so new (0, 0) comes from old (0, 15).
                operation("Rotate") { f, x, y -> f.at(y, 15 - x) }
                operation("Flip horizontal") { f, x, y -> f.at(15 - x, y) }
                operation("Flip vertical") { f, x, y -> f.at(x, 15 - y) }
                operation("Invert") { f, x, y -> 255 - f.at(x, y) }
                operation("Shift right") { f, x, y -> f.at(x - 1, y) }
                operation("Shift left") { f, x, y -> f.at(x + 1, y) }
                operation("Shift down") { f, x, y -> f.at(x, y - 1) }
                operation("Shift up") { f, x, y -> f.at(x, y + 1) }
                // Centre (7, 7) with the point (12, 7) on the circle gives radius 5.
                listOf("x" to "7", "y" to "7", "x₂" to "12", "y₂" to "7").forEach { (label, value) -> compose.onAllNodesWithText(label)[0].performTextReplacement(value) }
                // Kept to check that Circle leaves the centre cell unchanged.
                val center = editor()[7 * 16 + 7]
                compose.click("Circle")
                // The four points at distance 5 along the axes are painted 220.
                assertEquals(listOf(220, 220, 220, 220, center), listOf(12 to 7, 2 to 7, 7 to 2, 7 to 12, 7 to 7).map { (x, y) -> editor().at(x, y) })

                val frame = editor()
                val (png, oml, omb) = listOf("png", "oml", "omb").map { dir.newFile("design.$it") }
                pick("PNG", png)
                pick("OML", oml)
                pick("OMB", omb)
                val bitmap = png.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                // The low byte of a gray pixel equals its cell value.
                assertEquals(List(256) { frame[it] }, List(256) { bitmap.getPixel(it % 16, it / 16) and 0xff })
                // The exported .omb must be exactly the compiled form of the exported .oml.
                assertArrayEquals(OmlCompiler.compile(oml.readText()).binary, omb.readBytes())
                val printed = ByteArrayOutputStream()
                val out = System.out
                // Captures the CLI's output; the finally block restores System.out even if main
                // throws.
                System.setOut(PrintStream(printed))
                try { org.valnobex.oml.main(arrayOf("inspect", omb.path)) } finally { System.setOut(out) }
                assertTrue(printed.toString(), printed.toString().startsWith("OMB 1, FPS "))

                compose.onAllNodesWithText("ID OMB")[0].performTextReplacement("shape")
                compose.click("Save local")
                compose.until { "shape" in tools.value.local }
                assertTrue(File(activity.filesDir, "oml/shape.omb").exists())
                compose.click("Refresh designs")
                // The remote list is only checked once mounted is true.
                compose.until { tools.value.mounted == true }
                assertEquals(emptyList<String>(), tools.value.remote)
                compose.click("Upload .omb")
                compose.until { tools.value.remote == listOf("shape") }
                assertArrayEquals(omb.readBytes(), server.programs["shape"])

                // Taken before streaming, so the last assertion shows that the stream leaves the
                // diagnostics unchanged.
                val shown = tools.value.diagnostics
                compose.click("Stream")
                compose.until { tools.value.streamActive }
                compose.click("Invert")
                // Invert changes the frame while streaming; the wait ends when the server holds it
                // and at least one frame was sent.
                compose.until { server.frame == editor() && tools.value.streamStats.sent > 0 }
                assertEquals(editor(), server.frame)
                assertTrue(compose.onAllNodesWithText("fps, RTT", substring = true).fetchSemanticsNodes().isNotEmpty())
                compose.click("Stop stream")
                compose.until { !tools.value.streamActive }
                assertEquals(shown, tools.value.diagnostics)
            }
        }
    }

    /**
     * The first frame has only 0x00 and 0xFF bytes and no previous frame, so it must be MONO. The
     * second differs from its previous frame at index 200 only, so it must be DELTA. The third is
     * paired with the mono frame and has gray values, so it must be RAW.
     */
    @Test
    fun streamFramesRoundTripAsMonoDeltaAndRaw() {
        val mono = ByteArray(256) { if (it % 3 == 0) -1 else 0 }
        // it % 7 * 30 gives the levels 0 to 180.
        val gray = ByteArray(256) { (it % 7 * 30).toByte() }
        listOf(Wire.frame(1, mono, null) to Kind.MONO, Wire.frame(2, gray.copyOf().also { it[200] = 99 }, 1 to gray) to Kind.DELTA,
            Wire.frame(3, gray, 1 to mono) to Kind.RAW).forEach { (message, kind) ->
            val back = Wire.decode(Wire.encode(message))
            assertEquals(listOf(kind, message.sequence), listOf(back.kind, back.sequence))
            // The decoded payload matches the bytes the message carried.
            assertArrayEquals(message.payload, back.payload)
        }
    }
}
