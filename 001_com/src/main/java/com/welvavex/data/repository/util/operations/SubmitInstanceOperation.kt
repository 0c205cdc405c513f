/*
 * Defers submission of a workflow instance as a queued operation. populateParameters stores the
 * instance id, action id and user id as strings; handleRunning reads them back, stays PENDING
 * while another user is signed in, and otherwise asks the workflow repository to process the
 * instance.
 */
package com.welvavex.data.repository.util.operations

import com.welvavex.data.repository.util.OperationStatus
import com.welvavex.data.repository.util.OperationType
import com.welvavex.data.sync.ebuildersync.EBuilderWorkflowRepositoryInterface
import com.welvavex.di.DbClient
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.errorLog
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SubmitInstanceOperation : OperationType, KoinComponent, DbClient {

    private val ebDataRepo: EBuilderWorkflowRepositoryInterface by inject()
    private val credentials: CredentialsServiceInterface by inject()
    override lateinit var operationParams: Map<String, String>

    override suspend fun handleRunning(params: Map<String, String>): OperationStatus {
        // A missing key yields FAILURE, but a non-numeric internalId makes toLong throw outside
        // the try below.
        val internalId = (params["internalId"] ?: return OperationStatus.FAILURE).toLong()
        val actionId = params["actionId"] ?: return OperationStatus.FAILURE
        val userId = params["userId"] ?: return OperationStatus.FAILURE
        // Only the user who queued the operation may submit it; otherwise keep it waiting
        return if (credentials.userId != userId) OperationStatus.PENDING
        else {
            try {
                ebDataRepo.processWorkflowInstance(internalId, actionId)
                OperationStatus.SUCCESS
            } catch (e: Exception) {
                errorLog(e.message ?: "", e)
                OperationStatus.FAILURE
            }
        }
    }

    /**
     * Call before operationParams is read, since it is lateinit; keys must match those
     * handleRunning reads, so internalId 42 is stored as "42" and parsed back to 42L.
     */
    fun populateParameters(internalId: Long, actionId: String, userId: String) {
        operationParams = mapOf(
            "internalId" to internalId.toString(),
            "actionId" to actionId,
            "userId" to userId
        )
    }
}
