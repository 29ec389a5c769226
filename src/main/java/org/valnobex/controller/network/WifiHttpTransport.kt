/*
 * Sends bearer-authenticated HTTP requests to a lamp over the tracked Wi-Fi network whose IPv4
 * subnet contains the lamp's address. The constructor registers a network callback that keeps a
 * locked map from each Wi-Fi network to its link properties. networkFor reads that map to pick a
 * route, and exchange opens a direct connection bound to that network and reads a size-capped
 * reply. request wraps exchange for JSON text. No route is found until a link-properties callback
 * has arrived, and close unregisters the callback.
 */
package org.valnobex.controller.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Proxy
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.valnobex.controller.model.Protocol

class WifiHttpTransport(context: Context) : HttpTransport, AutoCloseable {
    private val manager = context.getSystemService(ConnectivityManager::class.java)!!
    /**
     * Callbacks and requests can run on different threads, so every access locks this map.
     */
    private val links = mutableMapOf<Network, LinkProperties>()
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) {
            // This replaces any earlier entry, so route choice always uses the network's latest
            // addresses.
            synchronized(links) { links[network] = properties }
        }

        override fun onLost(network: Network) {
            synchronized(links) { links.remove(network) }
        }
    }

    init {
        // Track Wi-Fi networks, including ones without internet access.
        manager.registerNetworkCallback(
            NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            callback,
        )
    }

    override suspend fun request(
        address: String,
        token: String?,
        method: String,
        path: String,
        contentType: String?,
        body: ByteArray?,
    ): TransportResponse {
        // With acceptJson, a non-2xx status yields empty text, and a 2xx reply must be JSON of at
        // most 2,048 bytes, decoded as UTF-8.
        val response = exchange(address, token, method, path, contentType, body, acceptJson = true)
        return TransportResponse(response.first, response.second.decodeToString())
    }

    /** Picks the Wi-Fi network whose IPv4 subnet contains [address], preferring the longest prefix. */
    fun networkFor(address: String): Network {
        val target = Protocol.parseAddress(address)
        return synchronized(links) {
            links.flatMap { (network, properties) ->
                properties.linkAddresses.mapNotNull { link ->
                    val bytes = (link.address as? Inet4Address)?.address ?: return@mapNotNull null
                    (network to link.prefixLength).takeIf { inSubnet(target, bytes, link.prefixLength) }
                }
            }.maxByOrNull { it.second }?.first
        } ?: throw LampConnectionException(ConnectionFailure.NO_WIFI_ROUTE)
    }

    suspend fun exchange(
        address: String,
        token: String?,
        method: String,
        path: String,
        contentType: String?,
        body: ByteArray?,
        acceptJson: Boolean,
    ): Pair<Int, ByteArray> = withContext(Dispatchers.IO) {
        // The path is limited to lowercase letters, digits, '_', '-' and '/' under /api/v1/, so it
        // cannot add a query, port or host to the URL below.
        require(path.startsWith("/api/v1/") && path.matches(Regex("/[a-z0-9_/-]+")))
        val network = networkFor(address)
        // Binding to the chosen network with NO_PROXY sends traffic straight to the lamp, not
        // through the default route.
        val connection = network.openConnection(URL("http://$address$path"), Proxy.NO_PROXY) as HttpURLConnection
        try {
            connection.requestMethod = method
            // A redirect comes back as its own status instead of being followed elsewhere.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 2_500
            connection.readTimeout = 3_000
            connection.useCaches = false
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (acceptJson) connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.doOutput = true
                // A body without a content type throws IllegalStateException before anything is
                // sent.
                connection.setRequestProperty("Content-Type", checkNotNull(contentType))
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            // For JSON calls, a non-2xx status skips reading entirely. For other calls, error
            // bodies are read from errorStream.
            val bytes = if (status !in 200..299 && acceptJson) ByteArray(0) else {
                val type = connection.contentType?.substringBefore(';')?.trim()
                if (acceptJson && !"application/json".equals(type, ignoreCase = true)) {
                    throw LampConnectionException(ConnectionFailure.INVALID_RESPONSE)
                }
                val limit = if (acceptJson) 2_048 else 16_384
                (if (status in 200..299) connection.inputStream else connection.errorStream)?.use { input ->
                    ByteArrayOutputStream().apply {
                        val buffer = ByteArray(512)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            // The check runs before writing, so the total never passes the limit.
                            // With a 2,048 limit and 1,600 bytes held, a 512-byte read gives 2,112
                            // and throws.
                            if (size() + n > limit) throw LampConnectionException(ConnectionFailure.INVALID_RESPONSE)
                            write(buffer, 0, n)
                        }
                    }.toByteArray()
                } ?: ByteArray(0)
            }
            status to bytes
        } finally {
            // This runs even when reading throws.
            connection.disconnect()
        }
    }

    override fun close() = manager.unregisterNetworkCallback(callback)

    private fun inSubnet(destination: ByteArray, source: ByteArray, prefix: Int): Boolean {
        // Rejecting 0 keeps a default route from matching everything, and values above 32 would
        // index past the four address bytes.
        if (prefix !in 1..32) return false
        repeat(prefix) { bit ->
            val mask = 0x80 ushr (bit % 8)
            if ((destination[bit / 8].toInt() xor source[bit / 8].toInt()) and mask != 0) return false
        }
        return true
    }
}
