package com.welvavex.data.repository.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collectLatest
import org.koin.core.component.KoinComponent

class WorkHandler(
    private val connectivityUtil: ConnectivityUtil,
    private val operationHandler: OperationHandlerInterface,
) : KoinComponent {
    private var collectingNetworkStatus = false

    /**
     * When a new operation is added to the queue, this function will be
     * called to store the operation to storage, initialize the flow for the operation
     * and check the network status to decide if the operation needs to be executed immediately.
     * @param operation the operation to be added to the queue
     * @return a [SharedFlow]<[OperationStatus]> which can be used to notify the UI about
     * the operation status
     */
    suspend fun addOperationToQueue(operation: OperationType): SharedFlow<OperationStatus> {
        // Returned at once, so callers first see PENDING; as a StateFlow, fast later updates may
        // conflate and skip RUNNING.
        val flow = MutableStateFlow(OperationStatus.PENDING)

        // Get current network connectivity
        val networkStatus = connectivityUtil.isConnected()

        // Store operation to the storage
        operationHandler.storeOperationData(operation = operation).also {
            operation.handleQueued(params = operation.operationParams)
        }

        // If network is available then execute the operation immediately
        GlobalScope.launch {
            // The connectivity value is read when the coroutine runs, not when this method was
            // called.
            if (networkStatus.value) {
                flow.emit(value = OperationStatus.RUNNING)
            } else {
                // The operation will be queued and executed when the network is resumed
                runOperationsOnNetworkConnected()
                return@launch
            }
            // Success or failure comes from the handler's whole run, not from this one operation
            // alone.
            val result = operationHandler.getAndStartOperations()
            if (result) {
                flow.emit(value = OperationStatus.SUCCESS)
            } else {
                flow.emit(value = OperationStatus.FAILURE)
            }
        }
        return flow
    }

    /**
     * Run all the operations in the queue when the network is resumed
     */
    private suspend fun runOperationsOnNetworkConnected() {
        // The flag keeps a single long-lived connectivity collector, however many offline
        // operations are queued.
        if (!collectingNetworkStatus) {
            collectingNetworkStatus = true
            withContext(Dispatchers.IO) {
                // collectLatest cancels a run still in progress when connectivity changes again.
                connectivityUtil.isConnected().collectLatest { connected ->
                    if (connected) {
                        operationHandler.getAndStartOperations()
                    }
                }
            }
        }
    }

    /**
     * Passes the cancellation of an operation to the operation handler.
     * @param operation the operation to be cancelled
     */
    suspend fun cancelRunningOperation(operation: OperationType) {
        withContext(Dispatchers.IO){
            operationHandler.handleOperationCancellation(operation = operation)
        }
    }
}
