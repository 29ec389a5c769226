package org.valnobex.controller.ui

import org.valnobex.controller.model.Frame
import org.valnobex.controller.network.MatrixStreamClient
import org.valnobex.oml.Compilation
import org.valnobex.simulator.Simulator
import org.valnobex.simulator.Snake

/** Everything the tools screen shows. */
data class ToolsState(
    val source: String = "OML 1.0\nFPS 10\nLOOP FOREVER\n    FRAME DURATION 250ms\n        CLEAR\n        FILL_CIRCLE 7 7 3 128\n    END\n    FRAME DURATION 250ms\n        CLEAR\n        CIRCLE 7 7 5 255\n    END\nEND\n",
    val compilation: Compilation? = null,
    /** The program last compiled or imported as .omb. */
    val bytes: ByteArray = ByteArray(0),
    val preview: Simulator.State? = null,
    val timeline: List<Clip> = emptyList(),
    val index: Int = 0,
    val fps: Int = 10,
    val timelineBrightness: Int = 96,
    val loop: Boolean = true,
    val local: List<String> = emptyList(),
    val localLists: List<String> = emptyList(),
    val localSounds: List<String> = emptyList(),
    val remote: List<String> = emptyList(),
    val mounted: Boolean? = null,
    val diagnostics: String = "",
    val busy: Boolean = false,
    val connected: Boolean = false,
    /** True while a simulated lamp is in use. */
    val simulatedLamp: Boolean = false,
    val streamActive: Boolean = false,
    val streamStats: MatrixStreamClient.Statistics = MatrixStreamClient.Statistics(),
    val snakeFrame: Frame = Frame.filled(),
    val snakeBrightness: Int = 255,
    val snakeScore: Int = 0,
    val snakeResult: Snake.Result = Snake.Result.PLAYING,
    val snakePaused: Boolean = true,
    val snakeMode: Destination = Destination.LOCAL,
) {
    /** Whether playback may address a lamp, real or simulated. */
    val canPlayOnLamp: Boolean
        get() = connected || simulatedLamp
}
