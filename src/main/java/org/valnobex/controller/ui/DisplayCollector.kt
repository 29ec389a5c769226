/*
 * Pushes emitted display statuses into the view model's state, but only while the client it was
 * created for is still the model's current client.
 */
package org.valnobex.controller.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import org.valnobex.controller.model.LampStatus
import org.valnobex.controller.network.LampClient

/**
 * Forwards simulated display states into the model state while the collected client is still the active one.
 */
class DisplayCollector(
    private val model: LampViewModel,
    private val newClient: LampClient,
) : FlowCollector<LampStatus> {
    override suspend fun emit(display: LampStatus) {
        // The reference identity check drops updates from a client that has been replaced.
        if (model.client === newClient) {
            model.mutable.update { it.copy(status = display) }
        }
    }
}
