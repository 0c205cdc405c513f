/*
 * Submits a stored workflow instance for a given action as a queued operation, run only while the
 * user it was queued for is signed in. populateParameters stores the instance id, action id and
 * user id as strings under three keys, and handleRunning reads the same keys back. handleRunning
 * returns FAILURE for missing keys or a failed submission, PENDING for a different user, and
 * SUCCESS otherwise.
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

    private val ebDataRepo by inject<EBuilderWorkflowRepositoryInterface>()
    private val credentials by inject<CredentialsServiceInterface>()

    /**
     * Must be set through populateParameters before it is read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var operationParams: Map<String, String>

    override suspend fun handleRunning(params: Map<String, String>): OperationStatus {
        // Any missing key yields FAILURE; internalId travels as decimal text, so 42 is stored as
        // "42" and parsed back to 42L.
        val internalId = params["internalId"]?.toLong() ?: return OperationStatus.FAILURE
        val actionId = params["actionId"] ?: return OperationStatus.FAILURE
        val userId = params["userId"] ?: return OperationStatus.FAILURE

        // Operations queued for another user stay pending until that user is signed in
        if (credentials.getUserId() != userId)
            return OperationStatus.PENDING

        try {
            val item = ebDataRepo.processWorkflowInstance(internalId, actionId)

        } catch (e: Exception) {
            // Exceptions without a message are logged with an empty string, still carrying the
            // exception itself.
            errorLog(e.message ?: "", e)
            return OperationStatus.FAILURE
        }

        return OperationStatus.SUCCESS
    }

    fun populateParameters(
        internalId: Long,
        actionId: String,
        userId: String
    ) {
        // These keys must match the ones handleRunning reads.
        operationParams = mapOf(
            "internalId" to internalId.toString(),
            "actionId" to actionId,
            "userId" to userId
        )
    }
}
