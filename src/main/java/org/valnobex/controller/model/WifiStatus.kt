/*
 * Holds one Wi-Fi status snapshot parsed from a JSON object, which decode maps field by field.
 */
package org.valnobex.controller.model

import org.json.JSONObject

/** Current Wi-Fi mode and client-mode connection. */
data class WifiStatus(
    val enabled: Boolean,
    val radioOn: Boolean,
    val state: String,
    val connected: Boolean,
    val connectionError: Boolean,
    val ip: String,
    val apIp: String,
    val clients: Int,
) {
    companion object {
        /**
         * Every key is required: getBoolean, getString and getInt throw JSONException when a key
         * is missing or cannot be coerced, so a partial payload fails whole.
         */
        fun decode(json: JSONObject) = WifiStatus(
            enabled = json.getBoolean("enabled"),
            radioOn = json.getBoolean("radioOn"),
            state = json.getString("state"),
            connected = json.getBoolean("connected"),
            connectionError = json.getBoolean("connectionError"),
            ip = json.getString("ip"),
            apIp = json.getString("apIp"),
            clients = json.getInt("clients"),
        )
    }
}
