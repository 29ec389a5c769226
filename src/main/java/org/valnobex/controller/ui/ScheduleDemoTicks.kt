/*
 * Drives a simulated lamp by ticking it about every 10 ms for as long as it reports needing ticks.
 */
package org.valnobex.controller.ui

import android.os.SystemClock
import kotlinx.coroutines.delay
import org.valnobex.controller.network.SimulatedLampClient

internal suspend fun scheduleDemoTicks(lamp: SimulatedLampClient) {
    while (lamp.needsTicks) {
        delay(10L)
        // The elapsed-realtime clock is monotonic, so wall-clock changes cannot disturb tick
        // timing.
        lamp.tick(SystemClock.elapsedRealtime())
    }
}
