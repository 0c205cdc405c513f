/*
 * Runs a download operation keyed by the "typeId" param through queued, running, completed and
 * cancelled phases. Queued marks the classification as downloading. Running launches an IO job
 * that fetches start details, then in-my-court workflows, then all instance details, and reports
 * success unless the job ended cancelled. Completed and cancellation clear the downloading flag.
 * The job sits in a companion field shared by every instance, so cancellation reaches the most
 * recently started job.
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

class FetchAllInstanceDetailsOperation: OperationType , KoinComponent{
    override lateinit var operationParams: Map<String, String>
    private val workflowRepository: EBuilderWorkflowRepositoryInterface by inject()

    private companion object {
        var runningJob: Job? = null
    }

    override suspend fun handleQueued(params: Map<String, String>) {
        val id = params["typeId"] ?: return
        workflowRepository.updateClassificationDownloadStatus(id, true)
    }

    override suspend fun handleRunning(params: Map<String, String>): OperationStatus {
        // A missing typeId fails at once, without launching a job.
        val id = params["typeId"] ?: return OperationStatus.FAILURE
        runningJob = CoroutineScope(Dispatchers.IO).launch {
           try {
               workflowRepository.fetchWorkflowStartDetails(id)
               workflowRepository.fetchAndStoreWorkflowsInMyCourt()
               workflowRepository.fetchAllInstancesDetailsForType(id)
           } catch (e: Exception) {
               // Rethrowing cancellation lets an outside cancel stop the job instead of being
               // logged as an error.
               if (e is CancellationException) throw e
               errorLog(
                   "FetchAllInstanceDetailsOperation, typeID: $id",
                   e
               )
               // Cancelling its own job is how any other error becomes FAILURE, since the result
               // is read from isCancelled after the join.
               this.cancel()
           }
        }
        runningJob?.join()
        // A null job, as left by handleCancellation, also counts as failure.
        return if(runningJob == null || runningJob?.isCancelled == true) {
            OperationStatus.FAILURE
        } else {
            OperationStatus.SUCCESS
        }
    }

    override fun handleCompleted(params: Map<String, String>) {
        val id = params["typeId"] ?: return
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.IO) {
                workflowRepository.updateClassificationDownloadStatus(id, false)
            }
        }
    }

    override suspend fun handleCancellation(params: Map<String, String>) {
        // Waits for the job to stop before the flag is cleared below.
        runningJob?.cancelAndJoin()
        runningJob = null
        CoroutineScope(Dispatchers.IO).async {
            params["typeId"]?.let { id ->
                workflowRepository.updateClassificationDownloadStatus(id, false)
            }
        }.await()
    }
}
