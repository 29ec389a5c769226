package org.valnobex.controller.ui

import org.valnobex.controller.model.Frame
import org.valnobex.controller.model.LampStatus
import org.valnobex.controller.network.LampClient

/**
 * Sends one frame as a preview to the lamp.
 */
suspend fun sendPreview(
    client: LampClient,
    frame: Frame,
): LampStatus = client.sendFrame(frame)
