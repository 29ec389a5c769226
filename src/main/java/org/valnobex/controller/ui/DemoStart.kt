/*
 * Creates a simulated client with the given name, reads its device info, and makes it current
 * through establish.
 */
package org.valnobex.controller.ui

import org.valnobex.controller.network.SimulatedLampClient

/**
 * Establishes a simulated lamp as the current one.
 */
suspend fun startDemo(
    model: LampViewModel,
    name: String,
) {
    val simulated = SimulatedLampClient(name)
    model.establish(simulated, simulated.info(), true)
}
