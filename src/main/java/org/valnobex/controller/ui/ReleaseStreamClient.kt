/*
 * Releases whichever stream client a shared reference currently holds.
 */
package org.valnobex.controller.ui

import kotlin.jvm.internal.Ref
import org.valnobex.controller.network.MatrixStreamClient

internal suspend fun releaseStreamClient(current: Ref.ObjectRef<MatrixStreamClient?>) {
    // Nothing happens when the reference holds null.
    current.element?.release()
}
