/*
 * Fetches list options for one workflow field through the API's workflow member, taking only the
 * field's id from the field object.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceField
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowListOptions

internal suspend fun EbuilderApiInterface.fetchWorkflowFieldListOptions(
    userId: String,
    projectId: String,
    field: WorkflowInstanceField,
    workflowTypeId: String,
    isDynamicGrid: Boolean
): WorkflowListOptions? {
    // Other arguments pass through unchanged, with projectId and workflowTypeId going to
    // ID-suffixed parameter names.
    return workflow.getWorkflowFieldListOptions(
        userId = userId,
        projectID = projectId,
        fieldID = field.fieldId,
        workflowTypeID = workflowTypeId,
        isDynamicGrid = isDynamicGrid
    )
}
