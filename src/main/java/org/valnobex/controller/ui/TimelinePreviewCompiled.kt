package org.valnobex.controller.ui

import org.valnobex.oml.Compilation
import org.valnobex.oml.OmlCompiler

// Compiles the current timeline source for the preview.
internal fun PlatformTools.compileTimelinePreview(current: ToolsState): Compilation =
    OmlCompiler.compile(timelineSource(current))
