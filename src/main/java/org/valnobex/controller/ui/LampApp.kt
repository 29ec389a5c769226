/*
 * Builds the whole Compose interface of the lamp controller. LampApp collects the view model's
 * UiState and shows one of five pages, chosen from a bottom navigation bar. Each page reads that
 * state and sends every user action to a LampViewModel method, and most controls are disabled
 * while state.busy is true. MatrixGrid is shared by the pages: it draws a 16x16 frame and, when
 * callbacks are given, turns touch drags into start, move and finish calls with cell indexes.
 * Editor and Snake rely on LampApp calling endStroke when they are left.
 */
package org.valnobex.controller.ui

import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.roundToInt
import org.valnobex.controller.R
import org.valnobex.controller.model.DEFAULT_ADDRESS
import org.valnobex.controller.model.Frame
import org.valnobex.controller.model.HEIGHT
import org.valnobex.controller.model.WIDTH

/**
 * Dark palette, used when UiState.lightTheme is false. Roles not listed here keep the
 * darkColorScheme defaults.
 */
private val darkColors: ColorScheme =
	darkColorScheme(
		primary = Color(0xFFD7E9B0),
		onPrimary = Color(0xFF243118),
		background = Color(0xFF101112),
		onBackground = Color(0xFFF1F0E9),
		surface = Color(0xFF1A1C1C),
		onSurface = Color(0xFFF1F0E9),
		surfaceVariant = Color(0xFF303332),
		outline = Color(0xFF868A80),
	)

/**
 * Light palette, chosen with the theme switch on the devices page. Unlisted roles fall back to the
 * lightColorScheme defaults.
 */
private val lightColors: ColorScheme =
	lightColorScheme(
		primary = Color(0xFF405A24),
		background = Color(0xFFF6F5EE),
		surface = Color(0xFFEFEEE6),
		onSurface = Color(0xFF232620),
	)

@Composable
fun LampApp(model: LampViewModel) {
	val uiState = model.state.collectAsState()
	val state by uiState
	// The chosen page is kept across configuration changes. The app starts on Devices.
	val pageState = rememberSaveable { mutableStateOf(Page.Devices) }
	var page by pageState
	// The Studio section index is held here because Studio leaves composition whenever another
	// page is shown. This way the section selection is still there on return.
	val studioSection = rememberSaveable { mutableIntStateOf(0) }
	val connected = state.info != null

	if (page == Page.Editor || page == Page.Snake) {
		// The effect is keyed on page, so it is disposed both when navigation leaves Editor or
		// Snake and when it switches between them. Either way endStroke runs, and no stroke stays
		// open after its grid is gone.
		DisposableEffect(page) {
			onDispose { model.endStroke() }
		}
	}

	// Runs only when connected changes. After a successful connect from the devices page it jumps
	// to the lamp page, but it leaves any other page alone, and a disconnect never moves the user.
	LaunchedEffect(connected) {
		if (connected && page == Page.Devices) {
			page = Page.Lamp
		}
	}

	MaterialTheme(colorScheme = if (state.lightTheme) lightColors else darkColors) {
		Scaffold(
			containerColor = MaterialTheme.colorScheme.background,
			bottomBar = {
				NavigationBar {
					// One tab per Page entry, in declaration order. Tapping a tab sets page
					// directly.
					Page.entries.forEach { item ->
						NavigationBarItem(
							selected = page == item,
							onClick = { page = item },
							icon = { NavigationMark(item) },
							label = { Text(stringResource(item.label)) },
						)
					}
				}
			},
		) { padding ->
			// LampAppBody draws the header, the notice, the busy bar and the selected page inside the
			// padding.
			LampAppBody(model, pageState, studioSection, connected, uiState, padding)
		}
	}
}

// Draws a 3x3 dot glyph that identifies each page.
@Composable
private fun NavigationMark(item: Page) {
	// The content colour is read here because the Canvas draw block is not composable and cannot
	// read composition locals.
	val color = LocalContentColor.current
	Canvas(Modifier.size(21.dp)) {
		// The glyph is eight units across: dot centres sit at 2, 4 and 6 units, with radius 0.65
		// units. At 21dp one unit is 2.625dp.
		val unit = size.minDimension / 8f
		for (row in 0..2) {
			for (column in 0..2) {
				// Each page picks a dot pattern. For example, Snake hides only columns 1 and 2 of
				// the middle row, which draws seven dots.
				val visible =
					when (item) {
						Page.Devices -> row == 0 || row == 2
						Page.Lamp -> row == 1 || column == 1
						Page.Editor -> row == column || row + column == 2
						Page.Studio -> row == 0 || column == 1
						Page.Snake -> !(row == 1 && column != 0)
					}
				if (visible) {
					drawCircle(
						color = color,
						radius = unit * 0.65f,
						center = Offset((column * 2 + 2) * unit, (row * 2 + 2) * unit),
					)
				}
			}
		}
	}
}

@Composable
internal fun NoticePanel(
	notice: Notice,
	dismiss: () -> Unit,
) {
	// Maps every Notice to its message. Because the when is used as an expression, adding a Notice
	// without a message fails to compile.
	val text =
		when (notice) {
			Notice.INVALID_ADDRESS -> R.string.invalid_address
			Notice.INVALID_TOKEN -> R.string.invalid_token
			Notice.WIFI_ROUTE -> R.string.no_wifi_route
			Notice.TOKEN -> R.string.token_rejected
			Notice.RESPONSE -> R.string.invalid_response
			Notice.WRONG_DEVICE -> R.string.wrong_device
			Notice.NETWORK -> R.string.connection_failed
			Notice.STORAGE -> R.string.storage_failed
			Notice.WIFI_DISABLED -> R.string.wifi_disabled_message
		}
	Surface(
		Modifier.fillMaxWidth(),
		shape = RoundedCornerShape(12.dp),
		color =
			if (notice == Notice.WIFI_DISABLED) {
				MaterialTheme.colorScheme.surfaceVariant
			} else {
				MaterialTheme.colorScheme.errorContainer
			},
	) {
		Column(Modifier.padding(12.dp)) {
			Text(
				stringResource(text),
				style = MaterialTheme.typography.bodyMedium,
			)
			TextButton(onClick = dismiss) { Text(stringResource(R.string.dismiss)) }
		}
	}
}

@Composable
internal fun DetailTitle(value: String) {
	Text(
		value,
		Modifier.fillMaxWidth(),
		fontWeight = FontWeight.Medium,
		style = MaterialTheme.typography.headlineMedium,
	)
}

/**
 * Shared rounded card that stacks its content with 10dp spacing.
 */
@Composable
fun Panel(content: @Composable ColumnScope.() -> Unit) {
	Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
		Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
	}
}

@Composable
internal fun DevicesPage(
	state: UiState,
	model: LampViewModel,
) {
	val context = LocalContext.current
	var address by rememberSaveable { mutableStateOf(DEFAULT_ADDRESS) }
	// The token uses plain remember, so it is not written to saved instance state and is empty
	// again after activity recreation.
	var token by remember { mutableStateOf("") }
	val connected = state.info
	// The demo name is resolved during composition because stringResource cannot be called from
	// the onClick lambda.
	val demoName = stringResource(R.string.demo_lamp)

	Panel {
		Text(stringResource(R.string.direct_connection), style = MaterialTheme.typography.titleMedium)
		Text(stringResource(R.string.direct_instructions), style = MaterialTheme.typography.bodyMedium)
		OutlinedButton(
			onClick = {
				context.startActivity(
					Intent(
						if (Build.VERSION.SDK_INT >= 29) {
							Settings.Panel.ACTION_WIFI
						} else {
							Settings.ACTION_WIFI_SETTINGS
						},
					),
				)
			},
		) {
			Text(stringResource(R.string.open_wifi))
		}
		OutlinedTextField(
			value = address,
			onValueChange = { if (it.length <= 15) address = it },
			modifier = Modifier.fillMaxWidth(),
			label = { Text(stringResource(R.string.address)) },
			singleLine = true,
		)
		OutlinedTextField(
			value = token,
			onValueChange = { if (it.length <= 72) token = it },
			modifier = Modifier.fillMaxWidth(),
			label = { Text(stringResource(R.string.token)) },
			visualTransformation = PasswordVisualTransformation(),
			keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
			singleLine = true,
		)
		Button(
			onClick = { model.connect(address, token) },
			enabled = !state.busy,
		) {
			Text(stringResource(R.string.connect))
		}
	}

	// The disconnect card appears only while lamp info is present.
	if (connected != null) {
		Panel {
			Text(connected.name, style = MaterialTheme.typography.titleMedium)
			OutlinedButton(
				onClick = model::disconnect,
				enabled = !state.busy,
			) {
				Text(stringResource(R.string.disconnect))
			}
		}
	}

	if (state.devices.isNotEmpty()) {
		Panel {
			Text(stringResource(R.string.known_devices), style = MaterialTheme.typography.titleMedium)
			// Each saved lamp reconnects through connect(lamp), not through the typed address and
			// token.
			for (lamp in state.devices) {
				Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
					Column(Modifier.weight(1f)) {
						Text(lamp.name, fontWeight = FontWeight.Medium)
						Text(lamp.address, style = MaterialTheme.typography.bodySmall)
					}
					TextButton(onClick = { model.connect(lamp) }, enabled = !state.busy) {
						Text(stringResource(R.string.connect))
					}
					TextButton(onClick = { model.forget(lamp) }, enabled = !state.busy) {
						Text(stringResource(R.string.forget))
					}
				}
			}
		}
	}

	Panel {
		OutlinedButton(
			onClick = { model.startDemo(demoName) },
			enabled = !state.busy,
		) {
			Text(stringResource(R.string.start_demo))
		}
		Row(verticalAlignment = Alignment.CenterVertically) {
			Text(stringResource(R.string.light_theme), Modifier.weight(1f))
			Switch(
				checked = state.lightTheme,
				onCheckedChange = model::setLightTheme,
			)
		}
	}
}

@Composable
internal fun DashboardPage(
	state: UiState,
	model: LampViewModel,
	selectDevice: () -> Unit,
) {
	val info = state.info
	val status = state.status
	// Both status and info are needed. If either is missing, the page shows the prompt to pick a
	// device.
	if (status != null && info != null) {
		Panel {
			Text(info.name, style = MaterialTheme.typography.titleLarge)
			Text(stringResource(R.string.firmware_version, info.firmwareVersion))
		}
		// Illumination scales the preview. With the lamp off every cell is dark whatever the frame
		// holds, and brightness 128 gives about 0.5.
		MatrixGrid(
			frame = status.frame,
			illumination = if (status.on) status.brightness / 255f else 0f,
			label = stringResource(R.string.lamp_preview),
		)
		Panel {
			Row(verticalAlignment = Alignment.CenterVertically) {
				Text(stringResource(R.string.power), Modifier.weight(1f))
				Switch(
					checked = status.on,
					onCheckedChange = model::setPower,
					enabled = !state.busy,
				)
			}
			// The slider keeps its own value while dragging. It is keyed on the reported
			// brightness and the lamp id, so it resets when the lamp reports a new level or
			// another lamp connects. setBrightness is sent once per drag, from
			// onValueChangeFinished.
			var brightness by remember(status.brightness, info.id) { mutableFloatStateOf(status.brightness.toFloat()) }
			Text(stringResource(R.string.brightness, brightness.roundToInt()))
			Slider(
				value = brightness,
				onValueChange = { brightness = it },
				enabled = !state.busy,
				valueRange = 0f..255f,
				onValueChangeFinished = { model.setBrightness(brightness.roundToInt()) },
			)
		}
	} else {
		Panel {
			Text(stringResource(R.string.no_lamp))
			Button(onClick = selectDevice) { Text(stringResource(R.string.select_device)) }
		}
	}
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun EditorPage(
	state: UiState,
	model: LampViewModel,
) {
	var eraseMode by rememberSaveable { mutableStateOf(false) }
	var brush by rememberSaveable { mutableFloatStateOf(255f) }
	// Erasing writes 0. The brush range starts at 1, so drawing never writes 0.
	val value = if (eraseMode) 0 else brush.roundToInt()
	val frame = state.editor.frame
	val label = stringResource(R.string.editable_matrix)

	// Full illumination makes the editor show the raw frame levels.
	MatrixGrid(
		frame = frame,
		illumination = 1f,
		label = label,
		start = { pixel -> model.beginStroke(pixel, value) },
		move = { pixel -> model.strokeTo(pixel, value) },
		finish = model::endStroke,
	)
	Panel {
		Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
			FilterChip(selected = !eraseMode, onClick = { eraseMode = false }, label = { Text(stringResource(R.string.draw)) })
			FilterChip(selected = eraseMode, onClick = { eraseMode = true }, label = { Text(stringResource(R.string.erase)) })
		}
		Text(stringResource(R.string.brush_level, brush.roundToInt()))
		Slider(
			value = brush,
			onValueChange = { brush = it },
			enabled = !eraseMode,
			valueRange = 1f..255f,
		)
		FlowRow(
			horizontalArrangement = Arrangement.spacedBy(6.dp),
		) {
			OutlinedButton(
				onClick = model::undo,
				enabled = state.editor.canUndo && !state.busy,
			) {
				Text(stringResource(R.string.undo))
			}
			OutlinedButton(
				onClick = model::redo,
				enabled = state.editor.canRedo && !state.busy,
			) {
				Text(stringResource(R.string.redo))
			}
			OutlinedButton(
				onClick = model::erase,
				enabled = !state.busy,
			) {
				Text(stringResource(R.string.clear))
			}
			OutlinedButton(
				onClick = model::loadCurrent,
				enabled = state.status != null && !state.busy,
			) {
				Text(stringResource(R.string.load_current))
			}
		}
		// Writes the editor frame to the lamp through sendPreview.
		Button(
			onClick = model::sendPreview,
			modifier = Modifier.fillMaxWidth(),
			enabled = state.status != null && !state.busy,
		) {
			Text(stringResource(R.string.send_preview))
		}
		Text(
			stringResource(R.string.temporary_preview),
			style = MaterialTheme.typography.bodySmall,
		)
	}
}

/**
 * Draws the frame as 16x16 circles, indexed row by row as y * 16 + x. Touch editing is enabled
 * only when start is supplied.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun MatrixGrid(
	frame: Frame,
	illumination: Float,
	label: String,
	start: ((Int) -> Unit)? = null,
	move: ((Int) -> Unit)? = null,
	finish: (() -> Unit)? = null,
) {
	// pointerInput(Unit) starts its coroutine once and never restarts. These wrappers let it call
	// the latest lambdas, which capture the current brush value; otherwise a changed brush level
	// would keep painting with the old one.
	val onStart by rememberUpdatedState(start)
	val onMove by rememberUpdatedState(move)
	val onFinish by rememberUpdatedState(finish)

	var modifier =
		Modifier
			.widthIn(max = 430.dp)
			.fillMaxWidth()
			.aspectRatio(1f)
			.background(Color(0xFF191B1B), RoundedCornerShape(24.dp))
			.semantics { contentDescription = label }
			.padding(14.dp)

	// Only start decides whether touch is handled. Passing move or finish alone installs nothing.
	if (start != null) {
		modifier =
			modifier.pointerInput(Unit) {
				// Maps a touch position to the index of the matrix cell under it.
				fun pixel(position: Offset): Int {
					// This modifier follows the padding, so size is the area the Canvas draws in.
					// Example: width 400 and x 130 give 5.2, so column 5; y 390 gives 15.6, so row
					// 15 and index 245. Coercion keeps a drag that leaves the grid on an edge
					// cell.
					val x = (position.x * WIDTH / size.width).toInt().coerceIn(0, 15)
					val y = (position.y * HEIGHT / size.height).toInt().coerceIn(0, 15)
					return y * WIDTH + x
				}

				awaitEachGesture {
					val down = awaitFirstDown()
					onStart?.invoke(pixel(down.position))
					// Consuming the down and every pressed move stops the enclosing vertical
					// scroll from treating the drag as a scroll.
					down.consume()

					while (true) {
						val event = awaitPointerEvent()
						event.changes.forEach { change ->
							change.historical.forEach { onMove?.invoke(pixel(it.position)) }
							if (change.pressed) {
								onMove?.invoke(pixel(change.position))
								change.consume()
							}
						}
						// The stroke ends only when every pointer is up. With several fingers
						// down, all their moves feed the same stroke.
						if (event.changes.none { it.pressed }) break
					}
					onFinish?.invoke()
				}
			}
	}

	Canvas(modifier) {
		val cellWidth = size.width / WIDTH
		val cellHeight = size.height / HEIGHT
		// The dot radius is 0.28 of the smaller cell side, which leaves a gap between neighbouring
		// dots.
		val radius = min(cellWidth, cellHeight) * 0.28f
		val off = Color(0xFF363937)
		val on = Color(0xFFFFF5D8)
		for (y in 0 until HEIGHT) {
			for (x in 0 until WIDTH) {
				// A cell value of 255 at illumination 1 gives the on colour. A value of 128 gives
				// about halfway between the two colours, and illumination 0 gives the off colour
				// everywhere.
				val level = frame[y * WIDTH + x] / 255f * illumination
				drawCircle(
					color = lerp(off, on, level),
					radius = radius,
					center = Offset((x + 0.5f) * cellWidth, (y + 0.5f) * cellHeight),
				)
			}
		}
	}
}
