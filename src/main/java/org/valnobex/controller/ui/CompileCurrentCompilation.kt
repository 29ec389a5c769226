/*
 * Thin wrapper that passes the source and the optimize flag straight to OmlCompiler.
 */
package org.valnobex.controller.ui

import org.valnobex.oml.Compilation
import org.valnobex.oml.OmlCompiler

internal suspend fun compileCurrentCompilation(source: String, optimize: Boolean): Compilation =
  OmlCompiler.compile(source, optimize)
