/*
 * Decoded lamp state: power, brightness 0..255, revision and pixel frame.
 */
package org.valnobex.controller.model

data class LampStatus(val on: Boolean, val brightness: Int, val revision: Long, val frame: Frame)
