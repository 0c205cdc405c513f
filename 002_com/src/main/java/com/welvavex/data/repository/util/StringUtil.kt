/*
 * Provides URL parameter encoding and decoding through Ktor, plus escaping in which String.escape
 * appends the result of Char.escape for each character in turn.
 */
package com.welvavex.data.repository.util

import io.ktor.http.decodeURLQueryComponent
import io.ktor.http.encodeURLParameter

fun String.encodeURLParam(): String = this.encodeURLParameter()

fun String.decodeURLParam(): String = this.decodeURLQueryComponent()

/* String extension to escape special characters.
*/
fun String?.escape(): String? {
    // A null receiver returns null, not an empty string.
    if (this == null) return null
    val escapedString = StringBuilder()
    for (i in 0 until this.length) {
        val ch = this[i]
        escapedString.append(ch.escape())
    }
    return escapedString.toString()
}

fun Char.escape(): String {
    return when (this) {
        '\b' -> "\\b"
        '\n' -> "\\n"
        '\u000C' -> "\\f"
        '\r' -> "\\r"
        '\t' -> "\\t"
        '"' -> "\\\""
        '\'' -> "\\\'"
        '\\' -> "\\\\"
        else -> when {
            code > 0xFFF -> "\\u${code.toString(16)}"
            code > 0xFF -> "\\u0${code.toString(16)}"
            code > 0x7F -> "\\u00${code.toString(16)}"
            code < 32 -> "\\u${code.toString(16).padStart(4, '0')}"
            else -> this.toString()
        }
    }
}
