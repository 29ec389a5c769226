/*
 * Plays a tone flow through an AudioTrack as a square wave: each frequency sounds until the flow
 * changes, 0 is silence, and the track is stopped and released when the caller is cancelled. The
 * samples are written as 16-bit little-endian PCM bytes, in chunks of 20 ms.
 */
package org.valnobex.controller.network

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

private const val SAMPLE_RATE = 22_050
private const val CHUNK_SAMPLES = SAMPLE_RATE / 50
private const val AMPLITUDE = 6_000

/** Plays [tone] until the calling coroutine is cancelled. */
suspend fun playSquareWaveTones(tone: StateFlow<Int>) = withContext(Dispatchers.IO) {
    val minimum = AudioTrack.getMinBufferSize(
        SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
    )
    val track = AudioTrack.Builder()
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        )
        .setAudioFormat(
            AudioFormat.Builder()
                .setSampleRate(SAMPLE_RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build()
        )
        .setTransferMode(AudioTrack.MODE_STREAM)
        .setBufferSizeInBytes(maxOf(minimum, CHUNK_SAMPLES * 2 * 4))
        .build()
    val chunk = ByteArray(CHUNK_SAMPLES * 2)
    try {
        track.play()
        // collectLatest drops the playing tone as soon as the flow holds another one.
        tone.collectLatest { hz ->
            if (hz <= 0) return@collectLatest
            var position = 0L
            while (true) {
                // Suspends once a chunk, so that the flow's collector sees a new tone and cancels
                // this loop (collectLatest starts it undispatched, on the collector's own thread).
                yield()
                for (i in 0 until CHUNK_SAMPLES) {
                    // The first half of each period is high, the second low: at 22050 Hz a 441 Hz
                    // tone has 50 samples per period.
                    val high = (position * hz * 2 / SAMPLE_RATE) % 2 == 0L
                    val sample = if (high) AMPLITUDE else -AMPLITUDE
                    chunk[i * 2] = sample.toByte()
                    chunk[i * 2 + 1] = (sample shr 8).toByte()
                    position++
                }
                // A blocking write paces the loop to the playback rate.
                track.write(chunk, 0, chunk.size)
            }
        }
    } finally {
        track.stop()
        track.release()
    }
}
