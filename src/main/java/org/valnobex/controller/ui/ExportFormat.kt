/*
 * Formats a program or an editor frame is exported in: OML source text, compiled bytecode (.omb)
 * or a 16x16 PNG image.
 */
package org.valnobex.controller.ui

enum class ExportFormat { SOURCE, BYTECODE, IMAGE }
