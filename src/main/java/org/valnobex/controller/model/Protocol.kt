/*
 * Converts between lamp JSON and the model types. decodeInfo and decodeStatus parse text with
 * org.json and throw on any missing, mistyped or out-of-range field. The encode functions produce
 * UTF-8 JSON command bytes. parseAddress accepts only canonical dotted IPv4 in private ranges.
 */
package org.valnobex.controller.model

import kotlin.text.Regex
import org.json.JSONObject

object Protocol {
    /**
     * matches needs the whole string to fit, so a token is exactly 64 lowercase hex characters.
     */
    private val tokenPattern = Regex("[a-f0-9]{64}")
    /**
     * Device ids are exactly 12 lowercase hex characters.
     */
    private val devicePattern = Regex("[a-f0-9]{12}")

    fun tokenIsValid(token: String) = tokenPattern.matches(token)

    fun parseAddress(input: String): ByteArray {
        val pieces = input.split('.')
        require(pieces.size == 4)
        val octets = pieces.map { part ->
            require(part.length in 1..3 && part.all { it in '0'..'9' })
            // Rejects leading zeros, so "010" fails and "0" passes.
            require(part.length == 1 || part[0] != '0')
            val value = part.toInt()
            require(value in 0..255)
            value
        }
        // Only private IPv4 ranges are accepted.
        val privateRange = octets[0] == 10 ||
            (octets[0] == 172 && octets[1] in 16..31) ||
            (octets[0] == 192 && octets[1] == 168)
        require(privateRange)
        // Octets above 127 are stored as negative bytes, so 192 becomes -64.
        return ByteArray(4) { octets[it].toByte() }
    }

    fun decodeInfo(json: String): DeviceInfo {
        val root = JSONObject(json)
        // get throws JSONException for a missing key, and the cast throws ClassCastException for a
        // value that isn't a string.
        val id = root.get("id") as String
        val name = root.get("name") as String
        val firmwareVersion = root.get("firmwareVersion") as String
        require(devicePattern.matches(id))
        require(name.length in 1..32)
        require(firmwareVersion.length in 1..32)
        // apiVersion must be exactly 1, given as a JSON integer.
        require(root.integer("apiVersion") == 1L)
        return DeviceInfo(id, name, firmwareVersion)
    }

    fun decodeStatus(json: String): LampStatus {
        val root = JSONObject(json)
        val brightness = root.integer("brightness")
        val revision = root.integer("revision")
        // revision must fit an unsigned 32-bit value, 0..4294967295.
        require(brightness in 0L..255L && revision in 0L..UInt.MAX_VALUE.toLong())
        return LampStatus(
            on = root.get("on") as Boolean,
            brightness = brightness.toInt(),
            revision = revision,
            frame = Frame.fromHex(root.get("pixels") as String),
        )
    }

    /**
     * Produces the bytes of {"on":true} or {"on":false}.
     */
    fun encodePower(on: Boolean): ByteArray = JSONObject().put("on", on).toString().encodeToByteArray()

    fun encodeBrightness(brightness: Int): ByteArray {
        require(brightness in 0..255)
        return JSONObject().put("brightness", brightness).toString().encodeToByteArray()
    }

    /**
     * Whole numbers may arrive as Int or Long, and both widen to Long. Any other value, such as a
     * fraction or a string, throws IllegalArgumentException.
     */
    private fun JSONObject.integer(name: String): Long = when (val value = get(name)) {
        is Int -> value.toLong()
        is Long -> value
        else -> throw IllegalArgumentException("Expected an integer")
    }
}

/*
 * Fixed 16 by 16 grid sizes, so PIXELS equals WIDTH times HEIGHT.
 */
const val PIXELS = 256

const val WIDTH = 16

const val HEIGHT = 16

const val DEFAULT_ADDRESS = "192.168.4.1"
