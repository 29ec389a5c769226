/*
 * Copies each emitted list of known lamps into the view model's shared state.
 */
package org.valnobex.controller.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.valnobex.controller.model.KnownLamp

/**
 * Collects the lamps flow into the model state.
 */
class LampsCollector(
    private val model: LampViewModel,
) : FlowCollector<List<KnownLamp>> {
    override suspend fun emit(lamps: List<KnownLamp>) {
        // update reapplies the copy if another writer races, keeping other fields.
        model.mutable.update { it.copy(devices = lamps) }
    }
}
