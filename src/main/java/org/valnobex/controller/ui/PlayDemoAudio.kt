/*
 * Connects the simulated lamp's tone output to the square-wave player.
 */
package org.valnobex.controller.ui

import org.valnobex.controller.network.SimulatedLampClient
import org.valnobex.controller.network.playSquareWaveTones

/** Plays the simulated lamp's tones as square waves. */
internal suspend fun playDemoAudio(lamp: SimulatedLampClient) {
    // The tone is read once here, and this call returns only when playSquareWaveTones returns.
    playSquareWaveTones(lamp.tone)
}
