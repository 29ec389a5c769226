/*
 * Three actions that can be taken on a melody: save locally, play, upload.
 */
package org.valnobex.controller.ui

enum class MelodyAction { SAVE_LOCAL, PLAY, UPLOAD }
