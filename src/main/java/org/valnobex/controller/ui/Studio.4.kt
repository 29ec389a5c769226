/*
 * Reads and writes timeline settings held in Compose MutableState objects, one getter and setter
 * per value; each setter assigns the value directly, so composables reading that state recompose
 * afterward.
 */
package org.valnobex.controller.ui

import androidx.compose.runtime.MutableState
import org.valnobex.controller.model.Frame

// ---- Timeline -----------------------------------------------------
// Accessors for the timeline workspace's remembered state values.
fun getDuration(duration: MutableState<String>) = duration.value
/**
 * Text is stored as given, with no parsing or range check, so readers of the duration, hz, note
 * and fade values get raw strings.
 */
private fun setDuration(duration: MutableState<String>, value: String) { duration.value = value }
fun getHz(hz: MutableState<String>) = hz.value
private fun setHz(hz: MutableState<String>, value: String) { hz.value = value }

fun getNoteMs(noteMs: MutableState<String>) = noteMs.value
private fun setNoteMs(noteMs: MutableState<String>, value: String) { noteMs.value = value }

fun getFadeMs(fadeMs: MutableState<String>) = fadeMs.value
private fun setFadeMs(fadeMs: MutableState<String>, value: String) { fadeMs.value = value }
private fun getOnion(onion: MutableState<Boolean>) = onion.value
private fun setOnion(onion: MutableState<Boolean>, value: Boolean) { onion.value = value }

fun getCopied(copied: MutableState<Frame?>) = copied.value
/**
 * Null is accepted and stored, which clears the copied frame.
 */
fun setCopied(copied: MutableState<Frame?>, value: Frame?) { copied.value = value }
private fun getReplaceSource(replaceSource: MutableState<Boolean>) = replaceSource.value
fun setReplaceSource(replaceSource: MutableState<Boolean>, value: Boolean) { replaceSource.value = value }
