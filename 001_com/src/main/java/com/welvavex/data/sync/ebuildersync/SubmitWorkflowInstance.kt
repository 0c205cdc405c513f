package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.EbuilderApiInterface
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceDetails
import kotlin.jvm.internal.Ref

// Submits the assembled workflow instance details to eBuilder
internal suspend fun submitWorkflowInstance(
    api: EbuilderApiInterface,
    userId: String,
    projectId: String,
    instanceDetails: Ref.ObjectRef<WorkflowInstanceDetails>,
): WorkflowInstanceDetails =
    api.workflow.submitWorkflow(
        userId,
        projectId,
        instanceDetails.element,
    )
