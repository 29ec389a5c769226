/*
 * Lists recovery modes; START sends the ordinal, so reordering changes wire values.
 */
package org.valnobex.stream

enum class Recovery { RESTORE, HOLD, BLANK, WAITING }
