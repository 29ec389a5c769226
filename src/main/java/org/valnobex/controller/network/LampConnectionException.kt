package org.valnobex.controller.network

import java.io.IOException

/** Typed transport/protocol failure. */
class LampConnectionException(
    val reason: ConnectionFailure,
    val status: Int? = null,
) : IOException()
