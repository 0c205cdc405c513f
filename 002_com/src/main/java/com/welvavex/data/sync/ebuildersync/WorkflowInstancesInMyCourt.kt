/*
 * Asks the eBuilder workflow API for the workflow instances in a user's court within an account,
 * returning them as an array.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstance

private suspend fun fetchWorkflowInstancesInMyCourt(
    apiService: EbuilderApiInterface,
    userId: String,
    accountId: String,
): Array<WorkflowInstance> = apiService.workflow.getWorkflowsInMyCourt(userId, accountId, "")
