// Stands in for the maker's Base64 helper (com.welvavex.kmp.util): decodes standard or URL-safe
// Base64 text, with or without padding (as in JWT payloads), through java.util.Base64.
package com.welvavex.kmp.util

object Base64 {
    fun decode(text: String): ByteArray {
        val normalized = text.trim().replace('-', '+').replace('_', '/').filterNot { it.isWhitespace() }
        val padded = normalized.trimEnd('=').let { it + "=".repeat((4 - it.length % 4) % 4) }
        return java.util.Base64.getDecoder().decode(padded)
    }
}
