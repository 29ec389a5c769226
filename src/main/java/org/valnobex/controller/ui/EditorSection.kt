/*
 * Sections of the studio editor as SectionChooser lists them. Each label is the field name of its
 * R.string entry, which SectionChooser resolves by reflection.
 */
package org.valnobex.controller.ui

enum class EditorSection(val labelRes: String) {
    OML("oml"),
    TIMELINE("timeline"),
    LIBRARY("library"),
    DEVICE("diagnostics"),
}
