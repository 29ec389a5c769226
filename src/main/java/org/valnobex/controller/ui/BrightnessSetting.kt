package org.valnobex.controller.ui

import org.valnobex.controller.model.LampStatus
import org.valnobex.controller.network.LampClient

/**
 * Sets the device brightness.
 */
suspend fun setBrightnessOf(
    client: LampClient,
    brightness: Int,
): LampStatus = client.setBrightness(brightness)
