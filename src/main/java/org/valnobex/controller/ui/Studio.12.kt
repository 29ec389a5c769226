/*
 * Renders a small caption summarizing a matrix stream's statistics: frame rate, round-trip time,
 * total drops, bytes and jitter.
 */
package org.valnobex.controller.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.valnobex.controller.R
import org.valnobex.controller.network.MatrixStreamClient

@Composable
private fun StreamInfo(stats: MatrixStreamClient.Statistics) {
    // The rate is frames sent per elapsed second, e.g. 300 frames over 10000 ms gives 30. Zero
    // elapsed time yields 0 instead of a float division by zero.
    val fps = if (stats.elapsedMs == 0L) 0f else stats.sent * 1000f / stats.elapsedMs
    // A missing round-trip time shows as 0, and the drop count adds local and remote drops.
    Text(
        stringResource(
            R.string.stream_metrics,
            fps,
            stats.rttMs ?: 0L,
            stats.dropped + stats.remoteDropped,
            stats.bytes,
            stats.jitterMs,
        ),
        style = MaterialTheme.typography.bodySmall,
    )
}
