/*
 * Replays a persisted queue of operations from the work database, with all database work on the IO
 * dispatcher. Each queued row names an operation type, which is looked up through Koin by that
 * name. Its JSON params are decoded into the operation, and the operation is then run, completed
 * or failed. Successful rows are removed from the queue, and failed rows remain for a later call.
 */
package com.welvavex.data.repository.util

import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.util.errorLog
import com.welvavex.work.WorkDatabase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named

class OperationHandler : OperationHandlerInterface, KoinComponent, DbClient {

    private val workDatabase: WorkDatabase by injectDB()

    // Ensures the queued operations are processed by one caller at a time
    private val operationMutex = Mutex()
    override suspend fun storeOperationData(operation: OperationType) = withContext(Dispatchers.IO) {
        storeOperation(operation)
    }

    override suspend fun getAndStartOperations(): Boolean =
        withContext(Dispatchers.IO) {
            operationMutex.withLock {
                try {
                    var successStatus = true
                    // The whole queue is read up front, so rows stored while this loop runs are
                    // only picked up by a later call.
                    val operations = workDatabase.operationQueueItemQueries.selectAll().executeAsList()
                    operations.forEach { item ->
                        val operationType = item.operation_type
                        // Rows with a null type are skipped silently and do not change the overall
                        // result.
                        operationType?.let {
                            val operation: OperationType by inject(named(it))
                            operation.operationParams =
                                Json.decodeFromString(item.operation_params)
                            operation.operationParams.let { params ->
                                val operationStatus = operation.handleRunning(params) == OperationStatus.SUCCESS
                                if (operationStatus) {
                                    operation.handleCompleted(operation.operationParams)
                                    // The row is deleted by matching its params JSON, not by an
                                    // id.
                                    workDatabase.operationQueueItemQueries.deleteByParams(item.operation_params)
                                } else {
                                    operation.handleFailure(operation.operationParams)
                                }
                                // Every row still runs after a failure, but the result stays
                                // false. For example, three rows with one failure return false.
                                successStatus = successStatus && operationStatus
                            }
                        }
                    }
                    successStatus
                } catch (e: Exception) {
                    (e.message ?: "").errorLog(t = e)
                    // Cancellation is rethrown so the coroutine stays cancelled. Any other error
                    // is logged and reported as false.
                    when (e) {
                        is CancellationException -> throw e
                        else -> false
                    }
                }
            }
        }

    /**
     * Calls handleFailure on every queued operation without running it or deleting its row, and
     * does not take operationMutex.
     */
    override suspend fun handleOperationFailure(){
        withContext(Dispatchers.IO) {
            val operations = async {
                loadOperations()
            }
            operations.await().forEach {item ->
                val operationType = item.operation_type ?: return@withContext
                val operation: OperationType by inject(named(operationType))
                operation.operationParams =
                    Json.decodeFromString(item.operation_params)
                operation.handleFailure(operation.operationParams)
            }
        }
    }

    override suspend fun handleOperationCancellation(operation: OperationType) =
        withContext(Dispatchers.IO) {
        cancelOperation(operation = operation)
    }
}
