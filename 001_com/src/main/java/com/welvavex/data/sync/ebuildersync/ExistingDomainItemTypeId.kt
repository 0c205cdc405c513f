/*
 * Resolves the domain item type id for a workflow instance's type within a project. If the config
 * database already holds a type under the composite key, its id is returned. Otherwise it builds a
 * new type and a subscribed application link for the current user, and saves both in one config
 * transaction.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.createDomainItemType
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceDetails
import com.welvavex.kmp.util.guidFormat
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import tables.apps.Application_DomainItemType
import tables.workflow.DomainItemType

internal suspend fun EBuilderWorkflowRepository.resolveExistingDomainItemTypeId(
    projectId: String,
    workflowInstanceDetails: WorkflowInstanceDetails,
    itemTypeDescription: String,
): String? {
    // The lookup key is the project id and the guidFormat() form of the type id joined with "---".
    val existingTypeId = with(configDatabase) {
        domainItemTypeQueries.getById(
            projectId + "---" + workflowInstanceDetails.workflowTypeId.guidFormat(),
        ).executeAsOneOrNull()?._id
    }
    // Returning early here means nothing is written when the type is already known.
    if (existingTypeId != null) return existingTypeId
    // The same composite key serves as the new type's id and its createStatusId; for example,
    // project "P1" and formatted type id "X" give "P1---X".
    val prefixedWorkflowTypeId = projectId + "---" + workflowInstanceDetails.workflowTypeId.guidFormat()
    val itemType: DomainItemType = createDomainItemType(
        id = prefixedWorkflowTypeId,
        description = itemTypeDescription,
        descriptionPlural = SharedRes.strings.create_status.text(),
        projectId = projectId,
        externalInstanceCaption = "",
        createStatusId = prefixedWorkflowTypeId,
        internalname = workflowInstanceDetails.internalName,
        takeActionIsInternal = workflowInstanceDetails.canStartWorkflow,
    )
    // The link is subscribed by default, and its user id falls back to an empty string when the
    // credentials service has none.
    val applicationDomainItemType =
        Application_DomainItemType(
            applicationid = projectId,
            domainitemtypeid = itemType._id,
            userid =
            credentialsService.getUserId()
                ?: "",
            subscribed = true,
        )
    with(configDatabase) {
        // Writing the type and its application link in one transaction keeps either both rows or
        // neither.
        transaction {
            domainItemTypeQueries.insertOrReplaceInto(itemType)
            application_DomainItemTypeQueries.insertInto(applicationDomainItemType)
        }
    }
    // Returns the id of the type just built, matching what the early return gives on later calls.
    return itemType._id
}
