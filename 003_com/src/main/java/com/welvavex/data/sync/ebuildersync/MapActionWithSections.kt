/*
 * Turns one workflow action into a local Action and, when the remote service reports sections for
 * it, builds the form records that place that action under a parent domain item type. mapAction
 * first reads the config database to see whether the action is already linked through one of the
 * parent's attribute definitions. It stops early with null form data when that link exists, when
 * the API, user id or project id is missing, when the section request fails, or when no sections
 * remain. Otherwise it reuses or creates an attribute definition, form definition, classification
 * and domain item type. It then writes one form-definition status link, transforms the first
 * section, inserts a status and returns everything as ActionFormData.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.Sequence
import com.welvavex.data.createDomainItemType
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.newAttributeDefinition
import com.welvavex.data.repository.util.json
import com.welvavex.data.sync.ebuildersync.EBuilderWorkflowRepository.ActionFormData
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

/**
 * Each instance maps a single action; the parent form definition and parent domain item type ids
 * are where any new attribute definition and map layer attach.
 */
class MapActionWithSections(
    private val action: WorkflowAction,
    private val index: Int,
    private val instanceDetails: WorkflowInstanceDetails,
    private val toStart: Boolean,
    private val repository: EBuilderWorkflowRepository,
    private val parentFormDefinitionId: String,
    private val parentDomainItemTypeId: String,
) {
    /**
     * The first element is the transformed action on every path, and the second is null whenever
     * mapping stops early; no early return happens after a database write.
     */
    suspend fun mapAction(): Pair<Action, ActionFormData?> {
        // The second argument is true only for FORM module instances; the same flag drives
        // modifyActionId below.
        val transformedAction = action.toAction(index, instanceDetails.moduleType == ModuleType.FORM, toStart)
        val noSectionResult = transformedAction to null
        val actionExists = repository.configDatabase.action_DomainItemTypeQueries.findByActionId(transformedAction._id).executeAsOneOrNull()
        val mapLayerInfo = repository.configDatabase.domainItemTypeMapLayerQueries.findByDomainItemTypeId(transformedAction._id).executeAsOneOrNull()
        // These are attribute definitions whose column name is the action id in guid format,
        // limited to the parent form definition.
        val attributeDefinitions =
            repository.configDatabase.attributeDefinitionQueries.findByColumnNameAndFormDefinitionId(transformedAction._id.guidFormat(), parentFormDefinitionId).executeAsList()
        // The action is already linked to the parent through one of its attribute definitions
        if (actionExists != null && mapLayerInfo != null && mapLayerInfo.domainItemTypeId == parentDomainItemTypeId && attributeDefinitions.isNotEmpty() && attributeDefinitions.any { it.id == mapLayerInfo.attributeDefinition }) return noSectionResult
        val api = repository.ebuilderApi ?: return noSectionResult
        val userId = repository.credentialsService.getUserId() ?: return noSectionResult
        val projectId = repository.credentialsService.getProjectId() ?: return noSectionResult
        val sectionDetails =
            try {
                // The instance details are copied with this action's id so the section request
                // targets this action.
                api.workflow.getWorkflowActionSection(userId, projectId, instanceDetails.copy(actionId = action.actionId))
            } catch (e: Exception) {
                // Cancellation is rethrown so coroutine cancellation still propagates; any other
                // failure only drops the form data.
                if (e is CancellationException) throw e
                return noSectionResult
            }
        // Sections come from the response entry whose actionId matches; if the response has no
        // actions or no match, the action's own sections are used.
        val sections =
            sectionDetails.actions?.find { it.actionId == action.actionId }?.actionSections
                ?: action.actionSections
        val modifiedId = action.modifyActionId(instanceDetails.moduleType == ModuleType.FORM)
        val modifiedAction = action.copy(actionId = modifiedId, actionSections = sections)
        // Returning here, before anything is inserted, leaves the database untouched for actions
        // without sections.
        if (modifiedAction.actionSections.isEmpty()) return noSectionResult
        // This repeats the lookup from above but expects at most one row; SQLDelight's
        // executeAsOneOrNull throws if several rows match.
        val foundParentAttrDefinition =
            repository.configDatabase.attributeDefinitionQueries.findByColumnNameAndFormDefinitionId(transformedAction._id.guidFormat(), parentFormDefinitionId).executeAsOneOrNull()
        // A new definition, with a fresh sequence value, is built only when none exists for this
        // column name and form definition.
        val attrDefinition = foundParentAttrDefinition ?: newAttributeDefinition(
            name = action.actionName,
            nccId = Sequence.nextValStr,
            columnName = transformedAction._id.guidFormat(),
            formDefinition = parentFormDefinitionId,
            fieldType = "FieldTypeDomainItems",
            configuration = json.encodeToString(
                AttributeDefinitionData.Config.serializer(),
                AttributeDefinitionData.Config(
                    isEditable = true,
                ),
            ),
            required = false,
        )
        val attrDefinitionId = attrDefinition.id
        // The lookup uses the action id as both the status id and the type id, with the default
        // flag true, matching the record inserted below.
        val existingFormDefinition =
            repository.configDatabase.formDefinitionDomainItemStatusTypeQueries.getFormDefinitionByDomainItemStatusAndTypeId(transformedAction._id, transformedAction._id, true)
                .executeAsOneOrNull()
        // Reusing the found id keeps the form definition stable across repeated mappings of the
        // same action.
        val formDefinitionId = existingFormDefinition?._id ?: Sequence.nextValStr
        val formDefinition = newFormDefinition().copy(_id = formDefinitionId)
        // An existing classification is reused only if it points at this form definition;
        // otherwise a new one gets a fresh sequence id.
        val domainItemClassification =
            repository.configDatabase.domainItemClassificationQueries.getByApplicationId(transformedAction._id).executeAsList().find { it.formDefinition == formDefinition._id }
                ?: DomainItemClassification(
                    null,
                    formDefinition._id,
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
        val domainItemClassificationId = domainItemClassification.id
        val domainItemType =
            createDomainItemType(
                parent = transformedAction._id,
                name = modifiedAction.actionName,
                application = transformedAction._id,
                formDefinition = formDefinition._id,
                domainItemClassification = domainItemClassificationId,
                ncId = transformedAction._id,
                isDeleted = false,
            )
        val mapLayer =
            DomainItemTypeMapLayer(
                attrDefinitionId,
                domainItemType._id,
                null,
                parentDomainItemTypeId,
            )
        val action_domainItemType = Action_DomainItemType(actionId = transformedAction._id, domainItemTypeId = domainItemType._id)
        val module = Module_DomainItemClassification(domainItemClassificationId = domainItemClassificationId, module = 1, applicationId = transformedAction._id)
        val formDefinitionDomainItemStatusType = FormDefinitionDomainItemStatusType(id = formDefinition._id, domainItemStatusId = transformedAction._id, domainItemTypeId = domainItemType._id, isDefault = true)
        // This is the only record this method writes itself; the remaining records are returned
        // for the caller to store.
        repository.configDatabase.transaction {
            repository.configDatabase.formDefinitionDomainItemStatusTypeQueries.insertInto(formDefinitionDomainItemStatusType)
        }
        val actionSectionsData =
            listOfNotNull(modifiedAction.actionSections.firstOrNull()).flatMap {
                repository.transformSections(
                    sections = listOf(it),
                    formDefinitionId = formDefinition._id,
                    workflowInstanceId = instanceDetails.workflowInstanceId,
                    workflowTypeId = instanceDetails.workflowTypeId,
                    isFirstSection = true,
                    actionNccId = transformedAction._id,
                )
            }
        // The status is keyed by the action id and labelled with the action's description.
        repository.insertStatus(repository.configDatabase.domainItemStatusQueries, repository.configDatabase.domainValueQueries, transformedAction._id, transformedAction.description)
        return transformedAction to
                ActionFormData(
                    attributeDefinition = attrDefinition,
                    formDefinition = formDefinition,
                    classification = domainItemClassification,
                    module = module,
                    domainItemType = domainItemType,
                    mapLayer = mapLayer,
                    actionDomainItemType = action_domainItemType,
                    actionSectionsData = actionSectionsData,
                )
    }
}
