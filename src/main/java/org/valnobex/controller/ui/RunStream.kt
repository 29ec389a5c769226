/*
 * Sequences a stream's life through the shared PlatformTools: it connects the target's stream,
 * publishes it in tools.stream, marks the state as streaming, then runs it while a child coroutine
 * copies each statistics update into that state. The finally block undoes all three steps, however
 * run ends.
 */
package org.valnobex.controller.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update
import org.valnobex.controller.network.MatrixStreamClient
import org.valnobex.controller.network.PlatformClient
import org.valnobex.stream.Recovery

// Opens a stream to the target, runs it while watching its statistics, and always closes it and
// clears the streaming flag when it ends. Failures other than cancellation are shown in the state.
internal suspend fun CoroutineScope.runStream(
    target: PlatformClient,
    tools: PlatformTools,
) {
    // Held outside the try so the finally block can still close a stream whose connect or run
    // threw.
    var current: MatrixStreamClient? = null
    try {
        val stream = target.stream()
        current = stream

        val catchUpFps = 30
        // Connect and run are given the same catch-up rate of 30 fps.
        stream.connect(catchUpFps, Recovery.RESTORE)

        tools.stream = stream
        tools.mutable.update {
            it.copy(
                streamActive = true,
                streamStats = MatrixStreamClient.Statistics(),
            )
        }

        // The watch runs beside the stream and is cancelled once run() returns or throws.
        val watch = launch { tools.monitorStats(stream) }

        try {
            stream.run(catchUpFps)
        } finally {
            // Cancelling in finally keeps the watcher from outliving a run that throws.
            watch.cancel()
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than shown as an error, so the caller's scope still sees
        // it.
        throw e
    } catch (e: Exception) {
        val reason = e.message.orEmpty()
        tools.mutable.update { base ->
            base.copy(diagnostics = reason)
        }
        tools.stopSnake()
    } finally {
        tools.stream = null
        // NonCancellable lets the close finish even while this coroutine is being cancelled;
        // current is still null when stream() itself threw, so then nothing is closed.
        withContext(NonCancellable) { closeStream(current) }
        tools.mutable.update { base -> base.copy(streamActive = false) }
    }
}

// Stops and closes the stream, if one was opened.
private suspend fun closeStream(client: MatrixStreamClient?) {
    client?.release()
}
