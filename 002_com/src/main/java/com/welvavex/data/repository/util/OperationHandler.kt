/*
 * Keeps a database-backed queue of operations keyed by their JSON-encoded parameter map, and
 * resolves each row's handler through Koin by the stored type name. storeOperationData adds a row
 * unless one with identical params exists. getAndStartOperations removes every row at once, then
 * runs each handler and calls its completion or failure hook. handleOperationFailure calls failure
 * hooks on the rows still queued without removing them, and handleOperationCancellation runs the
 * cancellation hook, then deletes the row. All queries run on the IO dispatcher.
 */
package com.welvavex.data.repository.util

import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn
import com.welvavex.work.WorkDatabase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.error.ScopeNotCreatedException
import org.koin.core.qualifier.named

class OperationHandler : OperationHandlerInterface, KoinComponent, DbClient {

    override suspend fun storeOperationData(
        operation: OperationType
    ) {
        withContext(Dispatchers.IO) {
            // An operation with a null operationId returns here without being queued.
            val operationId = operation.operationId ?: return@withContext
            // Only the encoded params are matched, so two operation types with identical params
            // share one queue slot.
            val isQueued = workDatabase.operationQueueItemQueries.containsOperationWithParams(
                Json.encodeToString(
                    MapSerializer(String.serializer(), String.serializer()),
                    operation.operationParams
                )
            ).executeAsOne()
            if (isQueued.toInt() == 0) {
                workDatabase.operationQueueItemQueries.insertInto(
                    operationId,
                    Json.encodeToString(
                        MapSerializer(String.serializer(), String.serializer()),
                        operation.operationParams
                    ),
                    Clock.System.now().epochSeconds
                )
            }
        }
    }

    override suspend fun getAndStartOperations(): Boolean = withContext(Dispatchers.IO) {
        var succeeded = true
        try {
            // Take all queued operations and remove them from the queue in one transaction
            val operations = async {
                // The read and the deletes run in one transaction, so every row handed back is
                // also gone from the table.
                workDatabase.transactionWithResult {
                    workDatabase.operationQueueItemQueries.selectAll().executeAsList().also {
                        it.forEach { operation ->
                            workDatabase.operationQueueItemQueries.deleteByParams(operation.operation_params)
                        }
                    }
                }
            }.await()
            operations.forEach { operation ->
                operation.operation_type ?: return@forEach
                // The delegate is lazy, so the named lookup happens on the next line; if it fails,
                // the outer catch returns false and the rows not yet run are not restored.
                val operationType: OperationType by inject(named(operation.operation_type))
                operationType.operationParams  = Json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), operation.operation_params)
                // Its row is already gone, so a handler that throws counts as a failure and the
                // operations after it still run.
                val status = try {
                    operationType.handleRunning(operationType.operationParams)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    errorLog(e.message ?: "", e)
                    OperationStatus.FAILURE
                }
                // Any status other than SUCCESS, including a caught exception, calls
                // handleFailure.
                val opSucceeded = status == OperationStatus.SUCCESS
                if (opSucceeded) {
                    operationType.handleCompleted(operationType.operationParams)
                } else {
                    operationType.handleFailure(operationType.operationParams)
                }
                // Example: results SUCCESS, FAILURE and SUCCESS give false, but all three handlers
                // still run.
                succeeded = succeeded && opSucceeded
            }
        } catch (e: Exception) {
            errorLog(e.message ?: "", e)
            // Cancellation is logged, then rethrown so the coroutine still cancels. Any other
            // exception outside a handler's run yields false and skips the operations not yet run.
            if (e is CancellationException) throw e
            succeeded = false
        }
        succeeded
    }

    override suspend fun handleOperationFailure() {
        withContext(Dispatchers.IO) {
            val operations = async {
                workDatabase.operationQueueItemQueries.selectAll().executeAsList()
            }.await()
            operations.forEach { operation ->
                operation.operation_type ?: return@withContext
                val operationType: OperationType by inject(named(operation.operation_type))
                operationType.operationParams = Json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), operation.operation_params)
                // Rows stay in the table, so a later getAndStartOperations still runs them.
                operationType.handleFailure(operationType.operationParams)
            }
        }
    }

    override suspend fun handleOperationCancellation(operation: OperationType) {
        withContext(Dispatchers.IO) {
            // The hook runs before the delete, so it has already run even if the delete throws.
            operation.handleCancellation(operation.operationParams)
            try {
                workDatabase.operationQueueItemQueries.deleteByParams(Json.encodeToString(
                    MapSerializer(String.serializer(), String.serializer()),
                    operation.operationParams
                ))
            } catch (snce: ScopeNotCreatedException) {
                // This exception is logged as a warning and the call returns normally, leaving the
                // row in place.
                warn("Scope not created, user has logged out. Cannot delete operation: ${operation.operationParams}", snce)
            }
        }
    }

    /**
     * Every query in this class goes through this delegate.
     */
    internal val workDatabase : WorkDatabase by injectDB()
}
