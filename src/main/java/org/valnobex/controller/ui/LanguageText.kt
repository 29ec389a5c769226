/*
 * Picks between a Spanish and an English text for labels that have no string resource: Spanish
 * when the device language is Spanish, English otherwise.
 */
package org.valnobex.controller.ui

import java.util.Locale

internal fun s(spanish: String, english: String): String =
    if (Locale.getDefault().language == "es") spanish else english
