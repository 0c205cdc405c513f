/*
 * Thin wrappers that delegate URL parameter encoding and query-component decoding to Ktor's
 * extensions.
 */
package com.welvavex.data.repository.util

import io.ktor.http.decodeURLQueryComponent
import io.ktor.http.encodeURLParameter

fun String.encodeURLParam(): String {
    return this.encodeURLParameter()
}

fun String.decodeURLParam(): String {
    return this.decodeURLQueryComponent()
}
