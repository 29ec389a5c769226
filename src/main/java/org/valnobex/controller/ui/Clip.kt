/*
 * One clip of the timeline: a frame shown for its duration (null: the timeline's FPS default),
 * with an optional note (hz, 0 for none, sounding noteMs) and a fade to black over fadeMs.
 */
package org.valnobex.controller.ui

import org.valnobex.controller.model.Frame

data class Clip(
    val frame: Frame,
    val duration: Int? = null,
    val hz: Int = 0,
    val noteMs: Int = 0,
    val fadeMs: Int = 0,
)
