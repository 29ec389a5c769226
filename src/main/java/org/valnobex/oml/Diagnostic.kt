/*
 * One compiler message with its source position, code and fragment.
 */
package org.valnobex.oml

data class Diagnostic(val line: Int, val column: Int, val code: String, val message: String, val fragment: String)
