/*
 * Wraps a suspending action: busy is set and any earlier diagnostics cleared before it runs, a
 * thrown exception's message becomes the diagnostics, cancellation propagates, and busy is always
 * cleared.
 */
package org.valnobex.controller.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

// Runs [block], showing a failure's message in the diagnostics and clearing the busy flag
// afterwards.
internal suspend fun PlatformTools.workBody(block: suspend () -> Unit) {
    mutable.update { it.copy(busy = true, diagnostics = "") }
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        mutable.update { it.copy(diagnostics = e.message ?: "") }
    } finally {
        mutable.update { it.copy(busy = false) }
    }
}
