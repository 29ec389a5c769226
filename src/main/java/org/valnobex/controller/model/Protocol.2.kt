/*
 * Fixed 16 by 16 grid sizes, so PIXELS equals WIDTH times HEIGHT.
 */
package org.valnobex.controller.model

const val PIXELS = 256

const val WIDTH = 16

const val HEIGHT = 16

const val DEFAULT_ADDRESS = "192.168.4.1"
