/*
 * Sends each LampClient call as an HTTP request through the HttpTransport to the lamp's address,
 * and turns the reply text into model objects with Protocol. Every call goes through request,
 * which adds the /api/v1 prefix and maps status codes to LampConnectionException. decode wraps the
 * parsing, so a malformed body surfaces as INVALID_RESPONSE. Writes go through put, which reads
 * the lamp's reply as its new status.
 */
package org.valnobex.controller.network

import org.json.JSONException
import org.valnobex.controller.model.DeviceInfo
import org.valnobex.controller.model.Frame
import org.valnobex.controller.model.LampStatus
import org.valnobex.controller.model.Protocol

/**
 * REST client for a real lamp. The address and token are validated on
 * construction.
 */
class RestLampClient(
    private val transport: HttpTransport,
    private val address: String,
    private val token: String
) : LampClient {

    /**
     * The parse result is discarded; the call runs only as a check, so a bad address or token
     * throws before any request is made.
     */
    init {
        Protocol.parseAddress(address)
        require(Protocol.tokenIsValid(token))
    }

    override suspend fun info(): DeviceInfo = decode {
        Protocol.decodeInfo(request("GET", "/info"))
    }

    override suspend fun status(): LampStatus = decode {
        Protocol.decodeStatus(request("GET", "/status"))
    }

    override suspend fun setPower(on: Boolean): LampStatus =
        put("/power", "application/json", Protocol.encodePower(on))

    override suspend fun setBrightness(brightness: Int): LampStatus =
        put("/brightness", "application/json", Protocol.encodeBrightness(brightness))

    override suspend fun sendFrame(frame: Frame): LampStatus =
        put("/matrix", "application/octet-stream", frame.toBytes())

    private suspend fun put(path: String, contentType: String, body: ByteArray): LampStatus =
        decode { Protocol.decodeStatus(request("PUT", path, contentType, body)) }

    private suspend fun request(
        method: String,
        path: String,
        contentType: String? = null,
        body: ByteArray? = null
    ): String {
        // Paths are given relative to the API root, so "/status" is sent as "/api/v1/status".
        val result = transport.request(
            address,
            token,
            method,
            "/api/v1" + path,
            contentType,
            body
        )
        // Only 200 counts as success. 401 is reported as a rejected token, and any other code,
        // such as 404 or 500, is reported as an HTTP failure carrying that code.
        return when (result.status) {
            200 -> result.body
            401 -> throw LampConnectionException(
                ConnectionFailure.REJECTED_TOKEN,
                result.status
            )
            else -> throw LampConnectionException(ConnectionFailure.HTTP, result.status)
        }
    }

    /** Malformed replies surface as invalid response, never a raw crash. */
    private inline fun <T> decode(block: () -> T): T {
        // Because the function is inline, block may call the suspending request;
        // IllegalArgumentException from decoding, such as a failed require, is mapped as well.
        return try {
            block()
        } catch (_: JSONException) {
            throw LampConnectionException(ConnectionFailure.INVALID_RESPONSE)
        } catch (_: ClassCastException) {
            throw LampConnectionException(ConnectionFailure.INVALID_RESPONSE)
        } catch (_: IllegalArgumentException) {
            throw LampConnectionException(ConnectionFailure.INVALID_RESPONSE)
        }
    }
}
