/*
 * Sealed base for map errors, whose message can be reassigned after construction.
 */
package com.welvavex.data

sealed class CommonMapError(message: String?, cause: Throwable?) : Throwable(message, cause) {
    override var message: String? = message
}
