/*
 * Queues an operation through the operation handler and returns a flow of its OperationStatus.
 * When connected, a GlobalScope coroutine calls getAndStartOperations under a mutex and emits
 * SUCCESS or FAILURE from its result. When offline, the coroutine starts a connectivity collector
 * that reruns stored operations on each true value. The mutex keeps a queued run and a reconnect
 * run from overlapping, and callers that find collectingNetworkStatus already set start no further
 * collector.
 */
package com.welvavex.data.repository.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent

/**
 * A utility class that manages operations in a queue. It checks the network
 * connectivity and runs the operations as long as the network is connected.
 *
 * @property connectivityUtil The utility class for checking network connectivity.
 */
class WorkHandler(
    private val connectivityUtil: ConnectivityUtil,
    private val operationHandler: OperationHandlerInterface
) : KoinComponent {
    private var collectingNetworkStatus = false
    private val operationsMutex = Mutex()
    suspend fun addOperationToQueue(operation: OperationType):SharedFlow<OperationStatus> {
        // Starts as PENDING; offline callers keep seeing PENDING because the offline branch
        // returns without emitting.
        val operationLog = MutableStateFlow(OperationStatus.PENDING)
        val networkStatusFlow = connectivityUtil.isConnected()
        operationHandler.storeOperationData(operation)
        operation.handleQueued(operation.operationParams)
        GlobalScope.launch {
            if (networkStatusFlow.value) {
                operationLog.emit(OperationStatus.RUNNING)
            } else {
                // When this call starts the collector, the coroutine stays suspended in it; either
                // way no final status is emitted here.
                runOperationsOnNetworkConnected()
                return@launch
            }
            val operationResult = operationsMutex.withLock { operationHandler.getAndStartOperations() }
            if (operationResult) {
                operationLog.emit(OperationStatus.SUCCESS)
            } else {
                operationLog.emit(OperationStatus.FAILURE)
            }
        }
        return operationLog
    }

    suspend fun cancelRunningOperation(operation: OperationType) {
        withContext(Dispatchers.IO) {
            operationHandler.handleOperationCancellation(operation)
        }
    }

    private suspend fun runOperationsOnNetworkConnected() {
        if (!collectingNetworkStatus) {
            collectingNetworkStatus = true
            withContext(Dispatchers.IO) {
                connectivityUtil.isConnected().collectLatest { flowValue ->
                    when (flowValue) {
                        true -> {
                            // Each true reading reruns the stored operations, waiting on the mutex
                            // while a queued run holds it; false readings are ignored.
                            operationsMutex.withLock { operationHandler.getAndStartOperations() }
                        }
                    }
                }
            }
        }
    }
}
