/*
 * One HTTP reply as a transport returns it: the status code and the body as text.
 */
package org.valnobex.controller.network

data class TransportResponse(val status: Int, val body: String)
