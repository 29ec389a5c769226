package org.valnobex.controller.ui

import org.valnobex.controller.network.LampClient
import org.valnobex.controller.network.SimulatedLampClient

/**
 * Collects the simulated lamp's display states into the model state while they are still current.
 */
suspend fun collectDisplay(
    model: LampViewModel,
    newClient: LampClient,
) {
    (newClient as SimulatedLampClient).display.collect(DisplayCollector(model, newClient))
}
