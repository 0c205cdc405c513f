/*
 * Downloads workflow start details and then all instance details for the classification named by
 * the "typeId" parameter, as one operation type with queued, running, completed and cancellation
 * callbacks. The queued step marks the classification as downloading, and the completed and
 * cancellation steps clear that mark again. The running step waits for its launched job and
 * reports FAILURE if the job ended cancelled, otherwise SUCCESS. The job handle lives in a
 * companion object, so every instance of this class shares one slot.
 */
package com.welvavex.data.repository.util.operations

import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.data.repository.util.OperationStatus
import com.welvavex.data.repository.util.OperationType
import com.welvavex.data.sync.ebuildersync.EBuilderWorkflowRepositoryInterface
import com.welvavex.kmp.util.errorLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@StabilityInferred(parameters = 0)
internal class FetchAllInstanceDetailsOperation : OperationType, KoinComponent {
    private val workflowRepository: EBuilderWorkflowRepositoryInterface by inject()

    override lateinit var operationParams: Map<String, String>

    override suspend fun handleQueued(params: Map<String, String>) {
        params["typeId"]?.let {
            workflowRepository.updateClassificationDownloadStatus(it, true)
        }
    }

    @Suppress("TooGenericExceptionCaught")
    override suspend fun handleRunning(params: Map<String, String>): OperationStatus {
        // A missing "typeId" gives FAILURE at once, without launching anything.
        return params["typeId"]?.let { typeId ->
            runningJob = CoroutineScope(Dispatchers.IO).launch {
                try {
                    // The two fetches run in order, so if the first throws, the second is skipped.
                    workflowRepository.fetchWorkflowStartDetails(typeId)
                    workflowRepository.fetchAllInstancesDetailsForType(typeId)
                } catch (e: Exception) {
                    if (e is CancellationException) {
                        // A rethrown cancellation still leaves the job cancelled, so the status
                        // below is FAILURE.
                        throw e
                    }
                    errorLog(tag = "FetchAllInstanceDetailsOperation, typeID: $typeId", e)
                    // Cancelling after logging makes isCancelled true below, so a swallowed error
                    // is reported as FAILURE and not SUCCESS.
                    cancel()
                }
            }
            runningJob?.join()
            if (runningJob == null || runningJob?.isCancelled == true) {
                OperationStatus.FAILURE
            } else {
                OperationStatus.SUCCESS
            }
        } ?: OperationStatus.FAILURE
    }

    override fun handleCompleted(params: Map<String, String>) {
        params["typeId"]?.let { typeId ->
            CoroutineScope(Dispatchers.IO).launch {
                withContext(Dispatchers.IO) {
                    workflowRepository.updateClassificationDownloadStatus(typeId, false)
                }
            }
        }
    }

    override suspend fun handleCancellation(params: Map<String, String>) {
        // Cancelling and joining first keeps the fetches from running on after the statuses below
        // are reset.
        runningJob?.cancelAndJoin()
        runningJob = null
        CoroutineScope(Dispatchers.IO).async {
            val typeId = params["typeId"]
            if (typeId == null) {
                return@async
            } else {
                workflowRepository.updateClassificationDownloadStatus(typeId, false)
                workflowRepository.resetLoadingDomainItemInstanceStatus(typeId)
            }
        }.await()
    }

    private companion object {
        var runningJob: Job? = null
    }
}
