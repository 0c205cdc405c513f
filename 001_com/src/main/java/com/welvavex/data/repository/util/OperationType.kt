/*
 * Describes an operation through lifecycle hooks that receive parameter maps. Every hook defaults
 * to a no-op except handleRunning, which reports RUNNING. The default id is the implementing
 * class's simple name.
 */
package com.welvavex.data.repository.util

interface OperationType {
    val operationId: String?
        get() = this::class.simpleName
    var operationParams: Map<String, String>
    suspend fun handleQueued(params: Map<String, String>) {
    }

    suspend fun handleRunning(params: Map<String, String>): OperationStatus {
        return OperationStatus.RUNNING
    }

    fun handleCompleted(params: Map<String, String>) {
    }

    fun handleFailure(params: Map<String, String>) {}

    suspend fun handleCancellation(params: Map<String, String>) {}
}
