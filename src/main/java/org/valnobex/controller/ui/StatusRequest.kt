package org.valnobex.controller.ui

import org.valnobex.controller.model.LampStatus
import org.valnobex.controller.network.LampClient

/**
 * Reads the current lamp status.
 */
suspend fun requestStatus(client: LampClient): LampStatus = client.status()
