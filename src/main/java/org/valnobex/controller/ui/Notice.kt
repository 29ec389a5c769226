/*
 * Kinds of notice, covering address, token, Wi-Fi, response, device, network and storage
 * conditions.
 */
package org.valnobex.controller.ui

enum class Notice {
    INVALID_ADDRESS, INVALID_TOKEN, WIFI_ROUTE, TOKEN, RESPONSE, WRONG_DEVICE, NETWORK, STORAGE, WIFI_DISABLED
}
