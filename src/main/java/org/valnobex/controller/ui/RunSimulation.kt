/*
 * Runs a simulator loop, ticking it with the monotonic clock and pushing each new simulator state
 * into the shared tool state.
 */
package org.valnobex.controller.ui

import android.os.SystemClock
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import org.valnobex.simulator.Simulator

/** Steps the [Simulator] and publishes its state until it goes inactive. */
internal suspend fun PlatformTools.runSimulation(engine: Simulator) {
    while (coroutineContext.isActive) {
        engine.tick(SystemClock.elapsedRealtime())
        // Publishing before the active check means the final, inactive state still reaches the
        // tool state.
        mutable.update { it.copy(preview = engine.getState()) }
        if (!engine.getState().active) break
        // The 10 ms pause also gives cancellation a chance to end the loop.
        delay(10L)
    }
}
