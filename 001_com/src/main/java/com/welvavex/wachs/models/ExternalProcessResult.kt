/*
 * An outcome is either success or failure; a Failure may carry neither a throwable nor a message,
 * since both default to null.
 */
package com.welvavex.wachs.models

sealed class ExternalProcessResult {
    data class Success(val message: String = "Launched") : ExternalProcessResult()
    data class Failure(val throwable: Throwable? = null, val message: String? = null) : ExternalProcessResult()
}
