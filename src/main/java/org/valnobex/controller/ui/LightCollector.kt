/*
 * Copies each emitted light flag into the view model's shared state and leaves all other fields
 * unchanged.
 */
package org.valnobex.controller.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collects the light flow into the model state.
 */
class LightCollector(
    private val model: LampViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(light: Boolean) {
        model.mutable.update { it.copy(lightTheme = light) }
    }
}
