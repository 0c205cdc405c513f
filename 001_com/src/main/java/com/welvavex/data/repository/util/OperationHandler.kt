/*
 * Drains a database-backed queue of pending operations on the IO dispatcher. Each queue row holds
 * a type name and a JSON string of parameters. The type name is used as a Koin qualifier to look
 * up an OperationType, and the parameters are decoded into a string map before that handler's
 * hooks run. A run ends either in handleCompleted plus deletion of the row, or in handleFailure,
 * which leaves the row queued. Storing and cancelling pass this handler to storeOperationDataIo
 * and handleOperationCancellationIo.
 */
package com.welvavex.data.repository.util

import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.util.errorLog
import com.welvavex.work.WorkDatabase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import tables.OperationQueueItem

class OperationHandler : OperationHandlerInterface, KoinComponent, DbClient {

    private val workDatabase: WorkDatabase by injectDB()

    override suspend fun storeOperationData(operation: OperationType) {
        withContext(Dispatchers.IO) {
            storeOperationDataIo(operation, this@OperationHandler)
        }
    }

    override suspend fun getAndStartOperations(): Boolean {
        return withContext(Dispatchers.IO) {
            var operationSuccess = true
            try {
                val operations: List<OperationQueueItem> = async {
                    workDatabase.operationQueueItemQueries.selectAll().executeAsList()
                }.await()

                // Rows with a null type are skipped, and every other row still runs after an
                // earlier one fails.
                operations.map { operation ->
                    operation.operation_type?.let { operationClass ->
                        val operationImpl: OperationType by inject(named(operationClass))
                        // The decoded map is set on the handler first, then passed to each of its
                        // hooks.
                        operationImpl.operationParams = Json.decodeFromString<Map<String, String>>(operation.operation_params)
                        val result = operationImpl.handleRunning(operationImpl.operationParams)
                        val isOperationCompleted: Boolean = result == OperationStatus.SUCCESS
                        if (isOperationCompleted) {
                            operationImpl.handleCompleted(operationImpl.operationParams)
                            // The row is removed by matching its params string, and withContext
                            // waits for this child job before returning.
                            launch {
                                workDatabase.operationQueueItemQueries.deleteByParams(operation.operation_params)
                            }
                        } else {
                            operationImpl.handleFailure(operationImpl.operationParams)
                        }

                        // The result stays true only if every typed row succeeded, so SUCCESS,
                        // failure, SUCCESS gives false.
                        operationSuccess = isOperationCompleted && operationSuccess
                    }

                }
            } catch (e: Exception) {
                errorLog(e.message ?: "", e)
                // Cancellation is rethrown, and any other error is logged and reported as false.
                if (e is CancellationException) throw e else return@withContext false
            }
            operationSuccess
        }
    }

    override suspend fun handleOperationFailure() {
        withContext(Dispatchers.IO) {
            val operations: List<OperationQueueItem> = async {
                workDatabase.operationQueueItemQueries.selectAll().executeAsList()
            }.await()
            // Calls handleFailure for each row without removing it. A row with a null type ends
            // the whole pass, so the rows after it are not handled.
            operations.forEach { operation ->
                operation.operation_type?.let {
                    val operationImpl: OperationType by inject(named(it))
                    operationImpl.operationParams = Json.decodeFromString<Map<String, String>>(operation.operation_params)
                    operationImpl.handleFailure(operationImpl.operationParams)
                } ?: return@withContext
            }
        }
        return
    }

    override suspend fun handleOperationCancellation(operation: OperationType) {
        withContext(Dispatchers.IO) {
            handleOperationCancellationIo(operation, this@OperationHandler)
        }
    }
}
