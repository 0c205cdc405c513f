package com.welvavex.data.repository.util

import io.ktor.http.decodeURLQueryComponent
import io.ktor.http.encodeURLParameter

fun String.singleQuotedString(): String {
    return "'$this'"
}

fun String.encodeURLParam(): String {
    return this.encodeURLParameter()
}

fun String.decodeURLParam(): String {
    return this.decodeURLQueryComponent()
}

/**
 * Returns a text where special characters has been escaped as Java or JavaScript literals.
 * Escapes every line break with backslash-n. Converts tabs to backslash-t. etc.
 * Converts unicode characters to a backslash-u escape followed by their hex number.
 * If this string is null, returns null.
 */
fun String?.escape(): String? {
    if (this == null) return null
    return this.map { it.escape() }.joinToString(separator = "")
}

fun Char.escape(): String = when (this) {
    '\n' -> "\\n"
    '\r' -> "\\r"
    '\t' -> "\\t"
    '\u000C' -> "\\f"
    '\b' -> "\\b"
    '\'' -> "\\'"
    '"' -> "\\\""
    '\\' -> "\\\\"
    else -> when {
        this > 0x0fff.toChar() -> "\\u" + this.code.toString(16)
        this > 0x00ff.toChar() -> "\\u0" + this.code.toString(16)
        this > 0x007f.toChar() -> "\\u00" + this.code.toString(16)
        this < ' ' -> "\\u" + this.code.toString(16).padStart(4, '0')
        else -> this.toString()
    }
}
