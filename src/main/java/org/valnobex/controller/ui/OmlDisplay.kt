/*
 * Adds a line-number gutter before each line of editor text and colours it. Colours the first word
 * of each line as a keyword and everything from a '#' onward as a comment. Builds two offset
 * tables so Compose can move cursors and selections between the original and displayed text.
 */
package org.valnobex.controller.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal class OmlDisplay(private val keyword: Color, private val comment: Color) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val src = text.text
        val out = AnnotatedString.Builder()
        // toTransformed has one slot per source offset, plus one for the end of the text; each
        // newline's slot is filled when the line before it ends.
        val toTransformed = IntArray(src.length + 1)
        val toOriginal = ArrayList<Int>(src.length + 16)
        var srcIdx = 0

        val lines = src.split('\n')

        lines.forEachIndexed { li, line ->
            if (li > 0) {
                toOriginal.add(srcIdx)
                out.append('\n')
                srcIdx += 1
            }
            // Line-number gutter; its characters all map back to the start of the line
            val lineNum = (li + 1).toString().padStart(3, ' ') + " │ "
            val gutterStart = out.length

            for (i in lineNum.indices) {
                toOriginal.add(srcIdx)
            }
            out.append(lineNum)
            out.addStyle(SpanStyle(color = comment), gutterStart, out.length)

            val lineStart = out.length
            for (ch in line) {
                toTransformed[srcIdx] = out.length
                toOriginal.add(srcIdx)
                out.append(ch)
                srcIdx += 1
            }
            // For "ab\nc" each gutter is 6 characters, so offsets 0, 1 and 2 map to 6, 7 and 8.
            // The newline and the second gutter then put offset 3 at 15 and the end, 4, at 16.
            toTransformed[srcIdx] = out.length

            // Only the first run of letters or underscores after leading whitespace counts as a
            // keyword; its range is relative to the line, so lineStart is added.
            val keywordMatch = Regex("^\\s*([A-Za-z_]+)").find(line)
            val keywordRange = keywordMatch?.groups?.get(1)?.range
            if (keywordRange != null) {
                out.addStyle(SpanStyle(color = keyword), lineStart + keywordRange.first, lineStart + keywordRange.last + 1)
            }
            val hash = line.indexOf('#')
            if (hash >= 0) {
                out.addStyle(SpanStyle(color = comment), lineStart + hash, out.length)
            }
        }
        // The final entry maps the end of the displayed text back to the end of the source.
        toOriginal.add(src.length)

        return TransformedText(out.toAnnotatedString(), object : OffsetMapping {
            // Offsets are clamped, so out-of-range cursor positions never index past either table.
            override fun originalToTransformed(offset: Int) = toTransformed[offset.coerceIn(0, toTransformed.lastIndex)]
            override fun transformedToOriginal(offset: Int) = toOriginal[offset.coerceIn(0, toOriginal.lastIndex)]
        })
    }
}
