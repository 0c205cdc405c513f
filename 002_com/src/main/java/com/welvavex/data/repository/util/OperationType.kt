/*
 * Contract for a named operation that carries string parameters and gets a hook for each lifecycle
 * state; handleRunning reports RUNNING by default, and the other hooks do nothing.
 */
package com.welvavex.data.repository.util

interface OperationType {
    /**
     * Anonymous implementations have no simple name, so their id is null.
     */
    fun getOperationId(): String? = this::class.simpleName
    fun getOperationParams() : Map<String, String>
    fun setOperationParams(params: Map<String, String>)

    suspend fun handleQueued(params: Map<String, String>) {}
    suspend fun handleRunning(params: Map<String, String>): OperationStatus = OperationStatus.RUNNING
    fun handleCompleted(params: Map<String, String>) {}
    fun handleFailure(params: Map<String, String>) {}
    suspend fun handleCancellation(params: Map<String, String>) {}
}
