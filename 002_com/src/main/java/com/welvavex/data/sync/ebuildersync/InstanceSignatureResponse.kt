/*
 * Suspends while asking the workflow API for signature info on one workflow instance, for a given
 * user and project.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.models.workflow.ESignatureInfo

internal suspend fun instanceSignatureResponse(
    api: EbuilderApiInterface,
    userId: String,
    projectId: String,
    workflowInstanceId: String
): ESignatureInfo {
    return api.workflow.getWorkflowInstanceSignatureInfo(
        userId,
        projectId,
        workflowInstanceId
    )
}
