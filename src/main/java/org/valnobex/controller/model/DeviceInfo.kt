/*
 * Lamp identity, built by Protocol.decodeInfo only after each field passes validation.
 */
package org.valnobex.controller.model

data class DeviceInfo(val id: String, val name: String, val firmwareVersion: String)
