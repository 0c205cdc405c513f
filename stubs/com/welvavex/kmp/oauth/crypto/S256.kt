// Stands in for the maker's OAuth crypto helper (com.welvavex.kmp.oauth.crypto): the SHA-256
// digest of a text's UTF-8 bytes.
package com.welvavex.kmp.oauth.crypto

import java.security.MessageDigest

fun s256(text: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(text.encodeToByteArray())
