/*
 * Builds the local config rows for one workflow action. It converts the action and skips further
 * work when the action link, a map layer under the expected parent and the matching attribute
 * definition already exist. Otherwise it fetches the action's sections from the remote API. From
 * those it builds a form definition, classification, domain item type, map layer and link rows. It
 * inserts the status-type row itself, transforms the first section, and returns the rest in
 * ActionFormData.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.Sequence
import com.welvavex.data.createDomainItemType
import com.welvavex.data.repository.attributedefinition.newAttributeDefinition
import com.welvavex.kmp.ebuilder.api.models.workflow.ModuleType
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowAction
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceDetails
import com.welvavex.kmp.util.guidFormat
import java.util.concurrent.CancellationException
import tables.action.Action
import tables.action.Action_DomainItemType
import tables.apps.Module_DomainItemClassification
import tables.domain.DomainItemClassification
import tables.domain.DomainItemTypeMapLayer
import tables.workflow.FormDefinitionDomainItemStatusType

internal class ActionMapper(
    private val action: WorkflowAction,
    private val index: Int,
    private val thisMapActions: WorkflowInstanceDetails,
    private val toStart: Boolean,
    private val repository: EBuilderWorkflowRepository,
    private val parentFormDefinitionId: String,
    private val parentDomainItemTypeId: String,
) {
    /**
     * Returns the converted action with null form data when the action is already mapped, when the
     * API client or credentials are missing, when the request fails, or when no sections remain.
     * Form data is filled only when new rows were built.
     */
    suspend fun map(): Pair<Action, EBuilderWorkflowRepository.ActionFormData?> {
        val isForm = thisMapActions.moduleType == ModuleType.FORM
        // This local shadows the constructor's WorkflowAction. Below, action is the converted row
        // and this.action is the workflow action, so keep the two apart when editing.
        val action = toAction(
            action = action,
            actionIndex = index,
            isForm = isForm,
            toStart = toStart,
        )
        val noFormData = action to null
        val existingAction = repository.configDatabase
            .action_DomainItemTypeQueries
            .findByActionId(action._id)
            .executeAsOneOrNull()
        val existingMapLayer = repository.configDatabase
            .domainItemTypeMapLayerQueries
            .findByDomainItemTypeId(action._id)
            .executeAsOneOrNull()
        // A missing map layer gives a null parentId, which never equals the non-null parent id, so
        // this check fails.
        val hasCorrectParentLink = existingMapLayer?.parentId == parentDomainItemTypeId
        // True only if an attribute definition on the parent form, stored under this action's
        // formatted id as its column name, is the one the map layer points to. The new attribute
        // definition below uses the same column name, so a later run finds it.
        val attributes = repository.configDatabase
            .attributeDefinitionQueries
            .findByColumnNameAndFormDefinitionId(
                formDefinitionId = parentFormDefinitionId,
                columnName = guidFormat(action._id),
            )
            .executeAsList()
            .any { it.id == existingMapLayer?.attributeDefinition }
        if (existingAction != null && existingMapLayer != null && hasCorrectParentLink && attributes) {
            return noFormData
        }
        // Without an API client, user id or project id there is nothing to fetch, so mapping
        // quietly yields no form data.
        val api = repository.ebuilderApi ?: return noFormData
        val userId = repository.credentialsService.userId ?: return noFormData
        val projectId = repository.credentialsService.projectId ?: return noFormData
        val workflowInstanceActionSection = try {
            // The request reuses the instance details with this action's id swapped in.
            api
                .workflow
                .getWorkflowActionSection(
                    ebuilderUserId = userId,
                    ebuilderProjectId = projectId,
                    wfInstanceIdAction = thisMapActions.copy(actionId = this.action.actionId),
                )
        } catch (e: Exception) {
            // Cancellation is rethrown so coroutine cancellation still propagates; any other
            // failure just yields no form data.
            if (e is CancellationException) throw e
            return noFormData
        }
        // Prefers the sections fetched for the matching action id. It falls back to the workflow
        // action's own sections when the response has no matching action or that action has no
        // sections.
        val sections =
            workflowInstanceActionSection.actions
                ?.find { it.actionId == this.action.actionId }
                ?.actionSections
                ?: this.action.actionSections
        val modifyActionId = modifyActionId(this.action, isForm)
        val editedAction = this.action.copy(
            actionId = modifyActionId,
            actionSections = sections,
        )
        // Checked before any rows are built, so an action without sections leaves nothing behind.
        if (editedAction.actionSections.isEmpty()) return noFormData

        val attributeDefinition =
            newAttributeDefinition(
                displayOrder = Sequence.nextValStr,
                columnName = guidFormat(action._id),
                formDefinitionId = parentFormDefinitionId,
                attributeDataType = "FieldTypeDomainItems",
                isRequired = false,
                fieldName = editedAction.actionName,
            )
        val newFormDefinitionId = newFormDefinition()
        val newDomainItemClassification = DomainItemClassification(
            null,
            newFormDefinitionId._id,
            null,
            Sequence.nextValStr,
            false,
            null,
            null,
            null,
            null,
            null,
            null,
            false,
        )
        val newDomainItemType =
            createDomainItemType(
                action._id,
                editedAction.actionName,
                action._id,
                formDefinitionId = newFormDefinitionId._id,
                domainItemClassificationId = newDomainItemClassification.id,
                objectId = action._id,
                isDeleted = false,
            )

        val mapLayers =
            DomainItemTypeMapLayer(
                attributeDefinition = attributeDefinition.id,
                domainItemType = newDomainItemType._id,
                field = null,
                parentId = parentDomainItemTypeId,
            )
        val actionDomainItemType =
            Action_DomainItemType(
                actionId = action._id,
                domainItemTypeId = newDomainItemType._id,
            )
        val moduleDomainItemClassification =
            Module_DomainItemClassification(
                action._id,
                newDomainItemClassification.id,
                1L,
            )
        val formDefinitionDomainItemStatusType =
            FormDefinitionDomainItemStatusType(
                formDefinitionId = newFormDefinitionId._id,
                actionId = action._id,
                domainItemTypeId = newDomainItemType._id,
                isExpanded = true,
            )
        // This transaction inserts just the status-type row; the other rows built above are handed
        // back in ActionFormData.
        repository.configDatabase
            .transaction {
                repository.configDatabase.formDefinitionDomainItemStatusTypeQueries
                    .insertInto(args = formDefinitionDomainItemStatusType)
            }
        // Only the first action section is transformed
        val actionSectionsData = listOfNotNull(editedAction.actionSections.firstOrNull()).flatMap {
            // The section is attached to the new form definition rather than the parent one, and
            // it carries this instance's workflow ids.
            repository.transformSections(
                actionSections = listOf(it),
                hasNestedSubSections = true,
                parentFormDefinitionId = newFormDefinitionId._id,
                workflowInstanceId = thisMapActions.workflowInstanceId,
                worflowTypeId = thisMapActions.workflowTypeId,
            )
        }
        // Pairs the converted action with the rows that attach it as a nested form under the
        // parent domain item type.
        return action to
                EBuilderWorkflowRepository.ActionFormData(
                    attributeDefinition = attributeDefinition,
                    formDefinition = newFormDefinitionId,
                    domainItemClassification = newDomainItemClassification,
                    moduleDomainItemClassification = moduleDomainItemClassification,
                    domainItemType = newDomainItemType,
                    mapLayer = mapLayers,
                    actionToDomainItemType = actionDomainItemType,
                    actionSectionsData = actionSectionsData,
                )
    }
}
