/*
 * Holds one stream message: its kind, sequence number and payload bytes, empty by default.
 */
package org.valnobex.stream

data class Message(val kind: Kind, val sequence: Int, val payload: ByteArray = ByteArray(0))
