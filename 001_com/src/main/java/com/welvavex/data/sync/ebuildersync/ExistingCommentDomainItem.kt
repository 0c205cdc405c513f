package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceDetails
import tables.DomainItem

/**
 * Comment items can carry the instance's external id. Skipping them returns the instance's own
 * item, or null if there is none.
 */
internal suspend fun EBuilderWorkflowRepository.findExistingCommentDomainItem(
    workflowInstanceDetails: WorkflowInstanceDetails,
): DomainItem? = workDatabase
    .domainItemQueries
    .findByExternalId(workflowInstanceDetails.workflowInstanceId)
    .executeAsList()
    // first item with this external id that is not a comment
    .firstOrNull { it.domainitemstatus_id != "Comment" }
