/*
 * Carries the HTTP status, with the platform error code as message.
 */
package org.valnobex.controller.network

import java.io.IOException

internal class PlatformHttpException(val status: Int, message: String) : IOException(message)
