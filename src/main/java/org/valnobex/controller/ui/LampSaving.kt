/*
 * Builds a known lamp from device info and an address, then stores it with its token.
 */
package org.valnobex.controller.ui

import org.valnobex.controller.model.DeviceInfo
import org.valnobex.controller.model.KnownLamp

/**
 * Saves a known lamp together with its token in the store.
 */
suspend fun saveLamp(
    model: LampViewModel,
    info: DeviceInfo,
    address: String,
    token: String,
) {
    val lamp = KnownLamp(info.id, info.name, address)
    model.store.save(lamp, token)
}
