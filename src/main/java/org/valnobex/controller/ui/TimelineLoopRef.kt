/*
 * Adapts tools.loop into a plain callback, forwarding each toggle value unchanged.
 */
package org.valnobex.controller.ui

private class TimelineLoopRef(private val tools: PlatformTools) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        tools.loop(enabled)
    }
}
