package org.valnobex.controller.ui

import org.valnobex.controller.model.LampStatus
import org.valnobex.controller.network.LampClient

/**
 * Runs one lamp action against the client and returns the resulting status.
 */
suspend fun runAction(
    client: LampClient,
    action: suspend (LampClient) -> LampStatus,
): LampStatus = action(client)
