package org.valnobex.controller.ui

import org.valnobex.controller.model.KnownLamp

/**
 * Asks the store for a connection token.
 */
suspend fun tokenFor(
    model: LampViewModel,
    lamp: KnownLamp,
): String? = model.store.token(lamp)
