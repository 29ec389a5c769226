/*
 * Pages of the app, each paired with a string resource used as its label.
 */
package org.valnobex.controller.ui

import org.valnobex.controller.R

enum class Page(val label: Int) { Devices(R.string.devices), Lamp(R.string.lamp), Editor(R.string.editor), Studio(R.string.studio), Snake(R.string.snake) }
