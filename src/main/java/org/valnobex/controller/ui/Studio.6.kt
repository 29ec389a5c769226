/*
 * Keeps workspace values in Compose mutable state so that composables reading them recompose on
 * change; the two handlers pass a returned Uri on to PlatformTools.
 */
package org.valnobex.controller.ui

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.Pair

// State of the library workspace, plus the handlers for download and import results.

private var idValue: String by mutableStateOf("")

private var selectedValue: String by mutableStateOf("")

private var exportContentValue: Pair<String, String> by mutableStateOf(Pair("", ""))

private var importKindValue: String by mutableStateOf("")

private var confirmInitValue: Boolean by mutableStateOf(false)

/**
 * A null uri is ignored; selectedValue is read when the result arrives, so it has to be set
 * beforehand.
 */
private fun handleDownloadResult(tools: PlatformTools, uri: Uri?) {
    uri?.let { tools.download(selectedValue, it) }
}

private fun handleImportResult(tools: PlatformTools, uri: Uri?) {
    // Reads idValue and importKindValue when the result arrives, not when the import began.
    uri?.let { tools.importLocalContent(idValue, importKindValue, it) }
}

private var itemsValue: String by mutableStateOf("")

private var repeatValue: String by mutableStateOf("")
