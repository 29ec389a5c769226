/*
 * Where the snake game is shown: on the screen, on the lamp through the stream, or on both.
 */
package org.valnobex.controller.ui

enum class Destination { LOCAL, LAMP, BOTH }
