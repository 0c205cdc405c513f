/*
 * Finds the form definition linked to a workflow step, domain item type and requires-user-action
 * flag. If none is linked yet, it creates a new definition and link row, stores them, and returns
 * that definition.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.DatabaseUtil
import kotlin.jvm.internal.Ref
import tables.DomainItem
import tables.forms.FormDefinition
import tables.workflow.FormDefinitionDomainItemStatusType

suspend fun EBuilderWorkflowRepository.existingFormDefinition(
    stepName: String,
    existingDomainItemTypeId: String,
    existingDomainItem: Ref.ObjectRef<DomainItem>
): FormDefinition {
    // A null requires_user_action is treated as true, both here and in the link row below, so
    // later lookups match a row created here.
    val existingFormDefinition = DatabaseUtil.safeExecuteAsOneOrNull(
        configDatabase.formDefinitionDomainItemStatusTypeQueries.getFormDefinitionByDomainItemStatusAndTypeId(
            stepName,
            existingDomainItemTypeId,
            existingDomainItem.element.requires_user_action ?: true
        )
    ) ?: run {
        // No form definition is linked to this status and type yet, so create one and link it
        val newFormDefinition = newFormDefinition()
        val formDefinitionDomainItemStatusType = FormDefinitionDomainItemStatusType(
            formDefinitionId = newFormDefinition._id,
            domainItemStatusId = stepName,
            domainItemTypeId = existingDomainItemTypeId,
            requiresUserAction = existingDomainItem.element.requires_user_action
                ?: true
        )
        // Both inserts share one transaction, so the definition and its link are stored together
        // or not at all.
        configDatabase.transaction {
            configDatabase.formDefinitionQueries.insertInto(
                newFormDefinition
            )
            configDatabase.formDefinitionDomainItemStatusTypeQueries.insertInto(
                formDefinitionDomainItemStatusType
            )
        }

        newFormDefinition
    }

    return existingFormDefinition
}
