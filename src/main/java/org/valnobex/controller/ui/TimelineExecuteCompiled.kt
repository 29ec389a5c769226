package org.valnobex.controller.ui

import org.valnobex.oml.Compilation
import org.valnobex.oml.OmlCompiler

// Compiles the current timeline source for execution on the device.
internal fun PlatformTools.compileTimelineExecute(current: ToolsState): Compilation =
    OmlCompiler.compile(timelineSource(current))
