/*
 * Each accessor takes its state cell as a parameter and only forwards to its value, so the caller
 * owns the cells; a composable that reads through a getter is recomposed after a setter writes
 * that cell.
 */
package org.valnobex.controller.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Small getter and setter functions that read and write the Compose state cells behind the
// device workspace screen: the UI state, the shutdown confirmation flag, and the text fields
// for network name, password, rate, duration, melody and notes.

private fun deviceWorkspaceUi(uiDelegate: State<UiState>): UiState = uiDelegate.value

/**
 * Returns the flag exactly as last stored; no default is applied here.
 */
private fun deviceWorkspaceConfirmShutdown(confirmShutdownDelegate: MutableState<Boolean>): Boolean =
    confirmShutdownDelegate.value

private fun setDeviceWorkspaceConfirmShutdown(confirmShutdownDelegate: MutableState<Boolean>, value: Boolean) {
    confirmShutdownDelegate.value = value
}

private fun deviceWorkspaceSsid(ssidDelegate: MutableState<String>): String = ssidDelegate.value

private fun setDeviceWorkspaceSsid(ssidDelegate: MutableState<String>, value: String) {
    ssidDelegate.value = value
}

private fun deviceWorkspacePassword(passwordDelegate: MutableState<String>): String = passwordDelegate.value

private fun setDeviceWorkspacePassword(passwordDelegate: MutableState<String>, value: String) {
    passwordDelegate.value = value
}

/**
 * The rate stays raw text, so an empty or non-numeric entry comes back unchanged. This getter and
 * those for duration, melody and notes are internal, while all setters are private to this file.
 */
internal fun deviceWorkspaceHz(hzDelegate: MutableState<String>): String = hzDelegate.value

private fun setDeviceWorkspaceHz(hzDelegate: MutableState<String>, value: String) {
    hzDelegate.value = value
}

internal fun deviceWorkspaceMilliseconds(millisecondsDelegate: MutableState<String>): String =
    millisecondsDelegate.value

private fun setDeviceWorkspaceMilliseconds(millisecondsDelegate: MutableState<String>, value: String) {
    millisecondsDelegate.value = value
}

internal fun deviceWorkspaceMelodyId(melodyIdDelegate: MutableState<String>): String = melodyIdDelegate.value

private fun setDeviceWorkspaceMelodyId(melodyIdDelegate: MutableState<String>, value: String) {
    melodyIdDelegate.value = value
}

internal fun deviceWorkspaceNotes(notesDelegate: MutableState<String>): String = notesDelegate.value

/**
 * Replaces the whole notes text with no trimming or validation.
 */
private fun setDeviceWorkspaceNotes(notesDelegate: MutableState<String>, value: String) {
    notesDelegate.value = value
}
