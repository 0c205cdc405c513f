/*
 * Builds the local records that let a workflow action carry its own form section, linked to a
 * parent form and domain item type. Lookups first test whether a link row, a map layer and its
 * attribute definition already exist for this action. If they all do, or the API or credentials
 * are missing, or the section fetch fails, the action is returned without form data. Otherwise the
 * section is fetched, and a new form, classification, domain item type, map layer and link rows
 * are built around the action's id. The first section is transformed, a status keyed by the action
 * id is inserted, and the built records are returned in ActionFormData.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.Sequence
import com.welvavex.data.createDomainItemType
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.newAttributeDefinition
import com.welvavex.data.repository.util.json
import com.welvavex.kmp.ebuilder.api.models.workflow.ModuleType
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowAction
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceDetails
import com.welvavex.kmp.util.guidFormat
import tables.action.Action
import tables.action.Action_DomainItemType
import tables.apps.Module_DomainItemClassification
import tables.domain.DomainItemClassification
import tables.domain.DomainItemTypeMapLayer
import tables.workflow.FormDefinitionDomainItemStatusType
import java.util.concurrent.CancellationException

internal suspend fun EBuilderWorkflowRepository.mapActionSection(
    action: WorkflowAction,
    index: Int,
    instanceDetails: WorkflowInstanceDetails,
    toStart: Boolean,
    parentFormDefinitionId: String,
    parentDomainItemTypeId: String,
): Pair<Action, EBuilderWorkflowRepository.ActionFormData?> {
    // The id of localAction keys almost everything built below: the link row, the attribute column
    // name, the status, the module row and the new domain item type.
    val localAction = action.toAction(
        sortOrder = index,
        isFormAction = instanceDetails.moduleType == ModuleType.FORM,
        toStart = toStart,
    )
    // Every early exit returns this pair, so the caller always gets the action even when no form
    // data is built.
    val noSectionResult = Pair(localAction, null)

    val existingAction = configDatabase.action_DomainItemTypeQueries.findByActionId(localAction._id).executeAsOneOrNull()
    val existingMapLayer = configDatabase.domainItemTypeMapLayerQueries.findByDomainItemTypeId(parentDomainItemTypeId).executeAsList()
        .firstOrNull { it.compatibleDomainItemTypeId == localAction._id }
    val existingAttrDef = configDatabase.attributeDefinitionQueries.findByColumnNameAndFormDefinitionId(
        columnName = localAction._id.guidFormat(),
        formdefinition = parentFormDefinitionId,
    ).executeAsList()
    // Rebuilding is skipped only when all three pieces agree: the layer belongs to the parent
    // type, and some attribute definition for this column in the parent form has the id the layer
    // points to. If any piece is missing, everything is built again.
    if (existingAction!=null && existingMapLayer!=null && existingMapLayer.domainItemTypeId == parentDomainItemTypeId
        && existingAttrDef.isNotEmpty()
        && existingAttrDef.firstOrNull { it.id == existingMapLayer.attributeDefinition } != null)
        return noSectionResult

    // Each of these early exits happens before any sequence value is drawn or any row is written.
    val api = ebuilderApi ?: return noSectionResult
    val userId = credentialsService.userId ?: return noSectionResult
    val projectId = credentialsService.projectId ?: return noSectionResult

    val actionDetails = try {
        // The instance details are copied with this action's id so the request targets this
        // action.
        api.workflow.getWorkflowActionSection(
            userId = userId,
            projectId = projectId,
            workflowInstanceDetails = instanceDetails.copy(
                actionId = action.actionId,
            ),
        )
    } catch (e: Exception) {
        // Cancellation is rethrown so coroutine cancellation still propagates. Any other failure
        // just yields no section.
        if (e is CancellationException) throw e
        return noSectionResult
    }

    // Sections from the response's entry with the same actionId win. If the response has no
    // actions or no match, the action's own sections are used.
    val actionSections = actionDetails.actions?.firstOrNull { it.actionId == action.actionId }?.actionSections ?: action.actionSections
    // Only the copy gets the modified id. localAction keeps the id computed above.
    val fixedActionId = action.modifyActionId(isFormAction = instanceDetails.moduleType == ModuleType.FORM)
    val fixedAction = action.copy(actionId = fixedActionId, actionSections = actionSections)
    if (fixedAction.actionSections.isEmpty()) return noSectionResult

    val actionFieldSeq = Sequence.nextValStr

    // The column name is the formatted action id, which is what the lookup at the top matches on
    // the next sync.
    val parentAttrDef = newAttributeDefinition(
        aliasName = action.actionName,
        columnName = localAction._id.guidFormat(),
        config = json.encodeToString(
            AttributeDefinitionData.Config(isDomainItemActionField = true)
        ),
        formdefinition = parentFormDefinitionId,
        id = actionFieldSeq,
        type = "FieldTypeDomainItems",
        mandatory = false,
    )

    val newForm = newFormDefinition()
    val fieldDomainItemClassification = DomainItemClassification(
        null,
        newForm._id,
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
    val fieldDomainItemType = createDomainItemType(
        localAction._id,
        fixedAction.actionName,
        localAction._id,
        formdefinition = newForm._id,
        domain_item_classification_id = fieldDomainItemClassification.id,
    )

    // The layer's parent is the caller's type, while the new type starts in the action's status.
    val domainItemTypeMapLayer = DomainItemTypeMapLayer(
        attributeDefinition = parentAttrDef.id,
        compatibleDomainItemTypeId = fieldDomainItemType._id,
        compatibleMapLayerId = null,
        domainItemTypeId = parentDomainItemTypeId,
    )
    val action_domainItemType = Action_DomainItemType(
        action_id = localAction._id,
        domainitemtype_id = fieldDomainItemType._id,
    )
    val module_domainItemClassification = Module_DomainItemClassification(
        application_id = localAction._id,
        domainitemclassification_id = fieldDomainItemClassification.id,
        sortOrder = 1L,
    )

    // Links the new form to the status keyed by the action id and to the new type, marked
    // attribute-complete.
    val formDefinitionDomainItemStatusType = FormDefinitionDomainItemStatusType(
        formDefinitionId = newForm._id,
        localAction._id,
        fieldDomainItemType._id,
        /* isAttributeComplete = */true
    )
    // This row is written right away in its own transaction. The other built records are only
    // returned.
    configDatabase.transaction {
        configDatabase.formDefinitionDomainItemStatusTypeQueries.insertInto(formDefinitionDomainItemStatusType)
    }

    // Only the first action section is transformed
    val actionSectionData = listOfNotNull(fixedAction.actionSections.firstOrNull()).flatMap { actionSection ->
        transformSections(
            listOf(actionSection),
            formDefinitionId = newForm._id,
            workflowId = instanceDetails.workflowInstanceId,
            workflowTypeId = instanceDetails.workflowTypeId,
            isStartWorkflow = false,
            isActionSection = true,
            attachmentsFolderId = null,
            status = localAction._id,
        )
    }

    // Inserts a status for the action id, the same status given to transformSections above.
    insertStatus(configDatabase.domainItemStatusQueries, configDatabase.domainValueQueries, localAction._id)

    return localAction to EBuilderWorkflowRepository.ActionFormData(
        parentAttribute = parentAttrDef,
        formDefinition = newForm,
        domainItemClassification = fieldDomainItemClassification,
        moduleDomainItemClassification = module_domainItemClassification,
        domainItemType = fieldDomainItemType,
        mapLayer = domainItemTypeMapLayer,
        actionDomainItemType = action_domainItemType,
        actionSectionData = actionSectionData,
    )
}
