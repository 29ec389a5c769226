/*
 * Sequences a stream's life through the shared PlatformTools: it connects the target's stream,
 * publishes it in tools.stream, marks the state as streaming, then runs it while a child coroutine
 * copies each statistics update into that state. The finally block undoes all three steps, however
 * run ends.
 */
package org.valnobex.controller.ui

import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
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
        val capturing = target.stream()
        current = capturing

        val catchUpFps = 30
        // Connect and run are given the same catch-up rate of 30 fps.
        capturing.connect(catchUpFps, Recovery.RESTORE)

        tools.stream = capturing
        tools.mutable.update {
            it.copy(
                streaming = true,
                stats = MatrixStreamClient.Statistics(),
            )
        }

        // The watch runs beside the stream and is cancelled once run() returns or throws.
        val watch = launch { watchStream(capturing, tools) }

        try {
            capturing.run(catchUpFps)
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
            base.copy(error = reason)
        }
        tools.stopSnake()
    } finally {
        tools.stream = null
        // NonCancellable lets the close finish even while this coroutine is being cancelled;
        // current is still null when stream() itself threw, so then nothing is closed.
        withContext(NonCancellable) { closeStream(current) }
        tools.mutable.update { base -> base.copy(streaming = false) }
    }
}

// Watches the stream's statistics and merges them into ToolsState until cancelled.
private suspend fun watchStream(client: MatrixStreamClient, tools: PlatformTools) {
    val retry = MatrixStreamClient.RetrySnapshot(0, 0, null)
    var lossSince: TimeSource.Monotonic.ValueTimeMark? = null
    var lostNotice = false
    var lastAt: TimeSource.Monotonic.ValueTimeMark? = null
    var lastStats: MatrixStreamClient.Statistics? = null
    client.updateStatistics().collect { stats ->
        val phase = client.phaseAt()
        val note = client.noteAt().takeIf { it.isNotEmpty() }

        // Loss is only shown once it has lasted at least 3 s.
        val now = TimeSource.Monotonic.markNow()
        // The first sample has no earlier mark, so loss tracking starts from the second sample.
        lastAt?.let { prev -> lossSince = mergeLoss(prev, now, stats, paused = false, lossSince, retry) }
        lastAt = now
        lastStats = stats
        // If loss began 3.2 s before now it is shown; if it began 2.9 s before now it is not shown
        // yet.
        val shown = lossSince?.let { since -> now - since >= 3.seconds } ?: false
        val onset = lossShown(lostNotice, shown)
        lostNotice = onset

        tools.mutable.update { base ->
            base.copy(
                stats = stats,
                recording = tools.recording.isRecording,
                phase = mergePhase(phase, base.phase),
                streamNote = mergeNote(note, base.streamNote),
                winWarn = client.warn,
                resolution = if (stats.width > 0) "${stats.width}×${stats.height}" else base.resolution,
                fps = if (stats.targetFPS > 0) stats.targetFPS else base.fps,
                streamLost = onset,
                streamRetry = retry.takeIf { onset },
                streamRetryFor = lossForMillis(lossSince, now),
            )
        }
    }
    // Reached only when the statistics flow completes normally; cancellation leaves collect by
    // throwing, so no summary is made then.
    lastStats?.let { final -> summarise(final, retry, true) }
}

// Closes the stream, if one was opened.
private fun closeStream(client: MatrixStreamClient?) {
    client?.cancelStream()
}
