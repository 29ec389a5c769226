/*
 * Value holding a lamp's id, name and address; equality compares all three.
 */
package org.valnobex.controller.model

data class KnownLamp(val id: String, val name: String, val address: String)
