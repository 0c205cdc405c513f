/*
 * Defines how operations are stored, started, and cleaned up after failure or cancellation.
 */
package com.welvavex.data.repository.util

interface OperationHandlerInterface {
    suspend fun storeOperationData(operation: OperationType)
    suspend fun getAndStartOperations(): Boolean
    suspend fun handleOperationFailure()
    suspend fun handleOperationCancellation(operation: OperationType)
}
