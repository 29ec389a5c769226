/*
 * Mirrors a stream session's statistics into the tool state for as long as the caller keeps
 * collecting.
 */
package org.valnobex.controller.ui

import kotlinx.coroutines.flow.update
import org.valnobex.controller.network.MatrixStreamClient

/** Copies every statistics update of the stream session into the tool state. */
internal suspend fun PlatformTools.monitorStats(session: MatrixStreamClient) {
    // Suspends until the flow ends or the coroutine is cancelled; update retries atomically, so
    // concurrent changes to other fields survive.
    session.stats.collect { stats -> mutable.update { it.copy(streamStats = stats) } }
}
