package com.welvavex.data

sealed class CommonMapError(message: String?) : Throwable(message) {
    /**
     * Declared var so the message can be replaced after construction.
     */
    override var message: String? = message
}
