/*
 * Shows a Snake game screen that reads score, result, frame, mode and stream details from the
 * shared tools state and sends slider and chip input back to the tools object. The three local
 * slider values survive recreation through rememberSaveable, but what is shown about the game
 * itself comes only from tools.state.
 */
package org.valnobex.controller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.valnobex.controller.R
import org.valnobex.simulator.Snake

@Composable
fun SnakeScreen(tools: PlatformTools, lampBrightness: Int) {
    val toolsState by tools.state.collectAsState()
    // These starting values stay local until a slider moves; only then does tools receive a value.
    var speed by rememberSaveable { mutableFloatStateOf(240f) }
    var intensity by rememberSaveable { mutableFloatStateOf(128f) }
    var difficulty by rememberSaveable { mutableFloatStateOf(1f) }

    Panel {
        Text(stringResource(R.string.snake_score, toolsState.snakeScore))
        // The result line is hidden while the game is still PLAYING; any result other than WON
        // shows the lost text.
        if (toolsState.snakeResult != Snake.Result.PLAYING) {
            Text(stringResource(if (toolsState.snakeResult == Snake.Result.WON) R.string.snake_won else R.string.snake_lost))
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            snakeControls(tools, lampBrightness, toolsState)
        }
    }
    // The preview grid is hidden in LAMP mode; brightness 0..255 is scaled to 0..1, so 128 gives
    // about 0.5.
    if (toolsState.snakeMode != Destination.LAMP) {
        MatrixGrid(toolsState.snakeFrame, toolsState.snakeBrightness / 255f, stringResource(R.string.snake))
    }
    Panel {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            snakeModeChips(tools)
        }
        FlowRow {
            snakeDirectionChips(tools, toolsState)
        }
        Text(stringResource(R.string.snake_speed, speed.roundToInt()))
        // Every drag step sends a rounded integer right away, so 240.4 sends 240 and the value
        // stays within 80..1000.
        Slider(
            value = speed,
            onValueChange = { speed = it; tools.snakeSpeed(it.roundToInt()) },
            valueRange = 80f..1000f
        )
        Text(stringResource(R.string.difficulty, difficulty.roundToInt()))
        // With steps = 1 over 0..2, the only positions are 0, 1 and 2.
        Slider(
            value = difficulty,
            onValueChange = { difficulty = it; tools.snakeDifficulty(it.roundToInt()) },
            valueRange = 0f..2f,
            steps = 1
        )
        Text(stringResource(R.string.brush_level, intensity.roundToInt()))
        Slider(
            value = intensity,
            onValueChange = { intensity = it; tools.snakeIntensity(it.roundToInt()) },
            valueRange = 1f..240f
        )
        if (toolsState.streamActive) StreamInfo(toolsState.streamStats)
        if (toolsState.diagnostics.isNotBlank()) Text(toolsState.diagnostics)
    }
}
