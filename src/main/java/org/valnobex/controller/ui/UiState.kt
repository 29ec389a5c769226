/*
 * Holds one immutable snapshot of what the controller screen shows. Every field has a default, so
 * UiState() is the empty starting state, and a data class can be changed field by field through
 * copy().
 */
package org.valnobex.controller.ui

import org.valnobex.controller.model.DeviceInfo
import org.valnobex.controller.model.KnownLamp
import org.valnobex.controller.model.LampStatus
import org.valnobex.controller.model.WifiStatus

data class UiState(
    val devices: List<KnownLamp> = emptyList(),
    val info: DeviceInfo? = null,
    val status: LampStatus? = null,
    val editor: EditorState = EditorState(),
    val busy: Boolean = false,
    val demo: Boolean = false,
    val lightTheme: Boolean = false,
    val notice: Notice? = null,
    val wifi: WifiStatus? = null,
)
