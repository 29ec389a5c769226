/*
 * Failure categories carried as the reason of LampConnectionException.
 */
package org.valnobex.controller.network

enum class ConnectionFailure {
    NO_WIFI_ROUTE,
    REJECTED_TOKEN,
    INVALID_RESPONSE,
    DIFFERENT_DEVICE,
    HTTP,
}
