/*
 * The controls of the Snake screen, each a row of buttons or chips for a FlowRow: play, pause or
 * resume and restart; the mode chips, which start the game on the screen, on the lamp or on both;
 * and the direction chips, which steer the snake while the game runs.
 */
package org.valnobex.controller.ui

import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import org.valnobex.controller.R
import org.valnobex.simulator.Direction
import org.valnobex.simulator.Snake

/**
 * Play starts the game where the mode chips last sent it. lampBrightness is the level the lamp is
 * set back to after the game-over animation.
 */
@Composable
internal fun snakeControls(tools: PlatformTools, lampBrightness: Int, state: ToolsState) {
    Button({ tools.playSnake(state.snakeMode, lampBrightness) }) { Text(stringResource(R.string.play)) }
    OutlinedButton({ tools.snakePause(lampBrightness) }) {
        Text(stringResource(if (state.snakePaused) R.string.resume_action else R.string.pause_action))
    }
    OutlinedButton(tools::snakeReset) { Text(stringResource(R.string.restart)) }
}

/**
 * The chip of the current mode is selected; choosing a chip plays the game in that mode.
 */
@Composable
internal fun snakeModeChips(tools: PlatformTools, lampBrightness: Int) {
    val state by tools.state.collectAsState()
    listOf(
        Destination.LOCAL to R.string.simulator,
        Destination.LAMP to R.string.lamp,
        Destination.BOTH to R.string.both,
    ).forEach { (mode, label) ->
        FilterChip(
            selected = state.snakeMode == mode,
            onClick = { tools.playSnake(mode, lampBrightness) },
            label = { Text(stringResource(label)) },
        )
    }
}

/**
 * The chips steer only while the game is running and not paused.
 */
@Composable
internal fun snakeDirectionChips(tools: PlatformTools, state: ToolsState) {
    listOf(
        Direction.UP to R.string.up,
        Direction.LEFT to R.string.left,
        Direction.RIGHT to R.string.right,
        Direction.DOWN to R.string.down,
    ).forEach { (direction, label) ->
        AssistChip(
            onClick = { tools.snakeDirection(direction) },
            label = { Text(stringResource(label)) },
            enabled = !state.snakePaused && state.snakeResult == Snake.Result.PLAYING,
        )
    }
}
