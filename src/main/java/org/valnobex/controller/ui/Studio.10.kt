/*
 * Builds a Compose panel for drawing on and transforming a lamp frame. It also holds small helpers
 * that read and write Compose state, and a callback for the image picker. Geometry keeps two
 * corner points, an intensity and a solid flag in saveable state, and lists labelled operations
 * that each call a Graphics method. A button press wraps a copy of the current frame in Graphics
 * and runs the chosen operation with the parsed inputs. It then hands graphics.frame to apply, so
 * the caller decides whether to keep the result.
 */
package org.valnobex.controller.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.valnobex.controller.R
import org.valnobex.controller.model.Frame
import org.valnobex.simulator.Graphics

// Picker callback: imports the chosen image, ignoring a cancelled pick.
private fun importImage(tools: PlatformTools, model: LampViewModel, uri: Uri?) {
	if (uri != null) {
		tools.importImage(uri) { frame -> model.importFrame(frame) }
	}
}

fun readToolsState(state: State<ToolsState>): ToolsState {
	return state.value
}

fun readGeometry(state: MutableState<Boolean>): Boolean {
	return state.value
}

fun writeGeometry(state: MutableState<Boolean>, value: Boolean) {
	state.value = value
}

private fun readId(state: MutableState<String>): String {
	return state.value
}

private fun writeId(state: MutableState<String>, value: String) {
	state.value = value
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Geometry(frame: Frame, apply: (Frame) -> Unit) {
	// Coordinates are kept as text so the fields show exactly what was typed; they start at
	// corners (0, 0) and (15, 15) and are parsed only when a button is pressed.
	var x by rememberSaveable { mutableStateOf("0") }
	var y by rememberSaveable { mutableStateOf("0") }
	var x2 by rememberSaveable { mutableStateOf("15") }
	var y2 by rememberSaveable { mutableStateOf("15") }
	var intensity by rememberSaveable { mutableFloatStateOf(220f) }
	var solid by rememberSaveable { mutableStateOf(false) }
	// Each operation receives the two corner points and the intensity.
	val operations = listOf<Pair<Int, Graphics.(Int, Int, Int, Int, Int) -> Unit>>(
		R.string.line to { a, b, c, d, v -> line(a, b, c, d, v) },
		R.string.rectangle to { a, b, c, d, v ->
			rect(min(a, c), min(b, d), abs(c - a) + 1, abs(d - b) + 1, v, solid)
		},
		R.string.circle to { a, b, c, d, v -> circle(a, b, max(abs(c - a), abs(d - b)), v, solid) },
		R.string.rotate to { _, _, _, _, _ -> rotate(1) },
		R.string.flip to { _, _, _, _, _ -> flip(false) },
		R.string.invert to { _, _, _, _, _ -> invert() },
		R.string.shift_right to { _, _, _, _, _ -> shift(1, 0) },
		R.string.shift_left to { _, _, _, _, _ -> shift(-1, 0) },
		R.string.shift_up to { _, _, _, _, _ -> shift(0, -1) },
		R.string.shift_down to { _, _, _, _, _ -> shift(0, 1) },
		R.string.flip_vertical to { _, _, _, _, _ -> flip(true) },
	)

	Panel {
		Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
			// Input is reduced to its digits and cut to two characters, so "1a23" becomes "12"; a
			// field left empty later parses as 0.
			listOf(
				Triple("x", x) { value: String -> x = value },
				Triple("y", y) { value: String -> y = value },
				Triple("x₂", x2) { value: String -> x2 = value },
				Triple("y₂", y2) { value: String -> y2 = value },
			).forEach { (label, value, onChange) ->
				OutlinedTextField(
					value = value,
					onValueChange = { raw -> onChange(raw.filter { it.isDigit() }.take(2)) },
					modifier = Modifier.weight(1f),
					label = { Text(label) },
					singleLine = true,
				)
			}
		}
		// The float is truncated by toInt when passed on, so 220.9 becomes 220.
		Slider(intensity, { intensity = it }, valueRange = 0f..255f)
		Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
			Text(stringResource(R.string.solid), Modifier.weight(1f))
			// Only the rectangle and circle operations read this flag.
			Switch(solid, { solid = it })
		}
		FlowRow {
			// Rectangle starts at the smaller corner and counts both edges inclusively: (5, 2) to
			// (1, 7) gives origin (1, 2), width 5, height 6. Circle is centred on (x, y), with the
			// larger axis distance as its radius: (0, 0) to (3, 5) gives 5. All other operations
			// ignore their five arguments.
			operations.forEach { (label, operation) ->
				Button({
					// Each press starts again from the frame passed in, not from the previous
					// result.
					val graphics = Graphics(frame.copy())
					graphics.operation(
						x.toIntOrNull() ?: 0,
						y.toIntOrNull() ?: 0,
						x2.toIntOrNull() ?: 0,
						y2.toIntOrNull() ?: 0,
						intensity.toInt()
					)
					apply(graphics.frame)
				}) {
					Text(stringResource(label))
				}
			}
		}
	}
}
