/*
 * Turns a workflow instance's actions into action records paired with optional form data, mapping
 * each action that is not excluded concurrently.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.kmp.ebuilder.api.models.workflow.ModuleType
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceDetails
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import tables.action.Action

internal suspend fun mapActions(
    workflowInstanceDetails: WorkflowInstanceDetails,
    toStart: Boolean,
    repository: EBuilderWorkflowRepository,
    parentFormDefinitionId: String,
    parentDomainItemTypeId: String
): List<Pair<Action, EBuilderWorkflowRepository.ActionFormData?>> = coroutineScope {
    // Whether an action is excluded depends on whether the instance's module type is FORM.
    val isUnderlyingModuleTypeForm = workflowInstanceDetails.moduleType == ModuleType.FORM
    // A null actions list yields an empty list through orEmpty.
    workflowInstanceDetails.actions?.filter { action ->
        !action.isExcluded(isUnderlyingModuleTypeForm)
    }?.mapIndexed { index, responseAction ->
        async {
            // The index is the position after filtering, so with actions A, B and C and B
            // excluded, C gets index 1. awaitAll keeps that order, and a throwing mapping makes
            // coroutineScope cancel the rest and rethrow.
            repository.mapActionSection(
                action = responseAction,
                index = index,
                instanceDetails = workflowInstanceDetails,
                toStart = toStart,
                parentFormDefinitionId = parentFormDefinitionId,
                parentDomainItemTypeId = parentDomainItemTypeId
            )
        }
    }?.awaitAll().orEmpty()
}
