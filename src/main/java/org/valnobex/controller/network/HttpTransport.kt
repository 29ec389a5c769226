/*
 * Abstracts one suspending HTTP exchange, with optional token, content type and body.
 */
package org.valnobex.controller.network

interface HttpTransport {
    suspend fun request(
        address: String,
        token: String?,
        method: String,
        path: String,
        contentType: String?,
        body: ByteArray?,
    ): TransportResponse
}
