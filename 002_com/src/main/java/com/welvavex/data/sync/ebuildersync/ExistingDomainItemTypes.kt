/*
 * Returns the stored domain item types that match the given workflow types.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowType

import tables.workflow.DomainItemType

internal fun EBuilderWorkflowRepository.existingDomainItemTypes(
    workflowTypes: List<WorkflowType>,
    projectId: String
): List<DomainItemType> {
    // Ids come from each workflow's project-scoped uniqueId, so a type with no stored row is
    // simply absent from the result.
    val ids = workflowTypes.map { workflow ->
        workflow.uniqueId(projectId)
    }

    return configDatabase.domainItemTypeQueries.getByIds(ids).executeAsList()
}
