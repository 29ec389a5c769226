/*
 * Wraps a device's HTTP API: every call goes through exchange, which prefixes /api/v1, sends the
 * address and token via the transport, and turns any non-2xx status into a PlatformHttpException
 * carrying the platform's error code. JSON endpoints parse the reply into a JSONObject, while the
 * program endpoints send or return raw bytecode after checking the id.
 */
package org.valnobex.controller.network

import org.json.JSONObject
import org.valnobex.controller.model.WifiStatus
import org.valnobex.oml.Bytecode

class PlatformClient(
    private val transport: WifiHttpTransport,
    private val address: String,
    private val token: String,
) {
    suspend fun query(path: String): JSONObject =
        JSONObject(exchange("GET", path).decodeToString())

    suspend fun command(
        path: String,
        data: JSONObject = JSONObject(),
        method: String = "POST",
    ): JSONObject =
        JSONObject(exchange(method, path, "application/json", data.toString().encodeToByteArray()).decodeToString())

    suspend fun wifiStatus(): WifiStatus? {
        // A 404 means no status is available and yields null, while every other HTTP failure
        // propagates.
        return try { WifiStatus.decode(query("/wifi/status")) }
        catch (error: PlatformHttpException) { if (error.status == 404) null else throw error }
    }

    suspend fun disableWifi() {
        val response = command("/wifi/enabled", JSONObject().put("enabled", false), "PUT")
        // The reply must echo enabled as boolean false, otherwise check throws
        // IllegalStateException.
        check(response.opt("enabled") == false) { "Missing Wi-Fi shutdown confirmation" }
    }

    suspend fun validate(binary: ByteArray): JSONObject =
        JSONObject(exchange("POST", "/programs/validate", "application/octet-stream", binary).decodeToString())

    suspend fun execute(binary: ByteArray): JSONObject =
        JSONObject(exchange("POST", "/runtime/execute", "application/octet-stream", binary).decodeToString())


    suspend fun upload(
        id: String,
        binary: ByteArray,
    ) {
        validateId(id)
        exchange("PUT", "/programs/$id", "application/octet-stream", binary)
    }

    suspend fun download(id: String): ByteArray {
        validateId(id)
        val bytes = exchange("GET", "/programs/$id")
        // The decoded value is discarded, and the raw bytes are returned unchanged.
        Bytecode.decode(bytes)
        return bytes
    }

    suspend fun deleteProgram(id: String) {
        validateId(id)
        exchange("DELETE", "/programs/$id")
    }

    /** Stores a playlist document ({"items", "repeat"}) on the lamp under [id]. */
    suspend fun savePlaylist(id: String, document: String): JSONObject = saveJson("/playlists", id, document)

    /** Stores a sound document ({"notes"}) on the lamp under [id]. */
    suspend fun saveSound(id: String, document: String): JSONObject = saveJson("/sounds", id, document)

    private suspend fun saveJson(collection: String, id: String, document: String): JSONObject {
        validateId(id)
        return JSONObject(exchange("PUT", "$collection/$id", "application/json", document.encodeToByteArray()).decodeToString())
    }

    fun stream(): MatrixStreamClient =
        MatrixStreamClient(transport.networkFor(address), address, token)

    private suspend fun exchange(
        method: String,
        path: String,
        contentType: String? = null,
        body: ByteArray? = null,
    ): ByteArray {
        val (status, data) = transport.exchange(address, token, method, "/api/v1$path", contentType, body, false)
        if (status !in 200..299) {
            // Prefer the platform's error code, fall back to the bare HTTP status
            val code = runCatching {
                JSONObject(data.decodeToString()).getJSONObject("error").getString("code")
            }.getOrDefault("HTTP $status")
            throw PlatformHttpException(status, code)
        }
        return data
    }

    private fun validateId(id: String) {
        // Ids must be 1 to 24 lowercase letters, digits, underscores or hyphens, so they stay a
        // single path segment; anything else throws IllegalArgumentException.
        require(id.matches(Regex("[a-z0-9_-]{1,24}")))
    }
}
