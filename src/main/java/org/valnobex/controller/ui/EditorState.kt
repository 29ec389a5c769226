/*
 * Snapshot of the matrix editor that the screens show: the edited frame and whether undo and redo
 * are possible.
 */
package org.valnobex.controller.ui

import org.valnobex.controller.model.Frame

data class EditorState(
    val frame: Frame = Frame.filled(),
    val canUndo: Boolean = false,
    val canRedo: Boolean = false,
)
