/*
 * Suspends while fetching a process's field dependency data from the workflow API for a user,
 * account and project.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowDependencyData

internal suspend fun processFieldDependencies(
    api: EbuilderApiInterface,
    userId: String,
    accountId: String,
    processId: String,
    projectId: String
): List<WorkflowDependencyData> {
    // The list is returned as the API gives it, with no filtering or caching here.
    return api.workflow.getFieldDependency(
        userId,
        accountId,
        processId,
        projectId
    )
}
