/*
 * Suspending lamp operations; every command except info returns the resulting LampStatus.
 */
package org.valnobex.controller.network

import org.valnobex.controller.model.DeviceInfo
import org.valnobex.controller.model.Frame
import org.valnobex.controller.model.LampStatus

/** The set of lamp operations needed by the client. */
interface LampClient {
    @Throws(LampConnectionException::class)
    suspend fun info(): DeviceInfo
    suspend fun status(): LampStatus
    suspend fun sendFrame(frame: Frame): LampStatus
    suspend fun setBrightness(brightness: Int): LampStatus
    suspend fun setPower(on: Boolean): LampStatus
}
