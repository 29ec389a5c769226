package org.valnobex.controller.ui

import org.valnobex.controller.model.LampStatus
import org.valnobex.controller.network.LampClient

/**
 * Powers the lamp on or off.
 */
suspend fun setPowerOf(
    client: LampClient,
    on: Boolean,
): LampStatus = client.setPower(on)
