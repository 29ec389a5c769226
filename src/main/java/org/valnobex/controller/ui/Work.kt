/*
 * Wraps a suspending action: busy is set and any earlier error cleared before it runs, a thrown
 * exception's message becomes the error, cancellation propagates, and busy is always cleared.
 */
package org.valnobex.controller.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

// Runs [block], showing a failure's message as the error and clearing the busy flag afterwards.
internal suspend fun PlatformTools.work(block: suspend () -> Unit) {
    mutable.update { it.copy(busy = true, error = null) }
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        mutable.update { it.copy(error = e.message ?: "") }
    } finally {
        mutable.update { it.copy(busy = false) }
    }
}
