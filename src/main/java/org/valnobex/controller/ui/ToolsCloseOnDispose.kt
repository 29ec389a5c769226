/*
 * Ends the model tools' interactive mode when the owning disposable effect is disposed.
 */
package org.valnobex.controller.ui

import androidx.compose.runtime.DisposableEffectResult

private class ToolsCloseOnDispose(private val model: LampViewModel) : DisposableEffectResult {

    override fun dispose() {
        model.tools.closeInteractive()
    }
}
