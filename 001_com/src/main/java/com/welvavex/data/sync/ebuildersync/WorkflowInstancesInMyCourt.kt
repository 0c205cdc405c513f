package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstance

/**
 * Fetches all the workflow instances in my court.
 */
internal suspend fun EbuilderApiInterface.workflowInstancesInMyCourt(
    userId: String,
    accountId: String,
): Array<WorkflowInstance> =
    workflow.getWorkflowsInMyCourt(userId, accountId, "")
