/*
 * Downloads workflow data for one type id through an operation lifecycle. Queued marks the
 * classification as downloading. Running fetches start details, in-court workflows and instance
 * details on an IO coroutine. Completion clears the flag, and cancellation stops the job and
 * resets the statuses. The job reference lives in a companion object, so all instances share it.
 */
package com.welvavex.data.repository.util.operations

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

class FetchAllInstanceDetailsOperation : OperationType, KoinComponent {
    private val workflowRepository: EBuilderWorkflowRepositoryInterface by inject()

    override lateinit var operationParams: Map<String, String>

    override suspend fun handleQueued(params: Map<String, String>) {
        params["typeId"]?.let { typeId ->
            workflowRepository.updateClassificationDownloadStatus(classificationId = typeId, isDownloading = true)
        }
    }

    /**
     * Returns SUCCESS only if the job finished without being cancelled, and FAILURE when typeId is
     * missing.
     */
    override suspend fun handleRunning(params: Map<String, String>): OperationStatus {
        params["typeId"]?.let { typeId ->
            runningJob = CoroutineScope(Dispatchers.IO).launch {
                try {
                    workflowRepository.fetchWorkflowStartDetails(typeId)
                    workflowRepository.fetchAndStoreWorkflowsInMyCourt()
                    workflowRepository.fetchAllInstancesDetailsForType(typeId)
                } catch (e: Exception) {
                    // Cancellation is rethrown so that cancelAndJoin in handleCancellation ends
                    // the job without it being logged as an error. Any other exception is logged
                    // and cancels the job, so join returns with isCancelled true and FAILURE is
                    // reported.
                    if (e is CancellationException) {
                        throw e
                    } else {
                        errorLog("FetchAllInstanceDetailsOperation, typeID: $typeId", e)
                        cancel()
                    }
                }
            }

            runningJob?.join() // Wait for the job to complete

            return if (runningJob?.isCancelled == false) OperationStatus.SUCCESS else OperationStatus.FAILURE // Return SUCCESS if the job was not cancelled
        } ?: return OperationStatus.FAILURE
    }

    /**
     * This method is not suspend, so the flag reset is launched fire-and-forget and may finish
     * after the method returns.
     */
    override fun handleCompleted(params: Map<String, String>) {
        params["typeId"]?.let { typeId ->
            CoroutineScope(Dispatchers.IO).launch {
                withContext(Dispatchers.IO) {
                    workflowRepository.updateClassificationDownloadStatus(classificationId = typeId, isDownloading = false)
                }
            }
        }
    }

    override suspend fun handleCancellation(params: Map<String, String>) {
        // The statuses are reset only after the shared job has stopped and been awaited.
        runningJob?.cancelAndJoin()
        runningJob = null
        CoroutineScope(Dispatchers.IO).async {
            params["typeId"]?.let { typeId ->
                workflowRepository.updateClassificationDownloadStatus(classificationId = typeId, isDownloading = false)
                workflowRepository.resetLoadingDomainItemInstanceStatus(typeId = typeId)
            }
        }.await()

    }

    private companion object {
        /**
         * A later handleRunning call replaces this reference, so only the most recent job can be
         * cancelled.
         */
        var runningJob: Job? = null
    }
}
