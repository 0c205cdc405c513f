/*
 * Writes a synced workflow instance's configuration into the config database. The public entry
 * runs the private insert routine inside one transaction and returns the same database object. The
 * insert routine first clears the given domains' values and the form's non-core attribute
 * definitions. It then writes section data, each action with its optional form records, and the
 * action links. Last come the comments field, the optional location field, a newly built
 * attachments field and, when the global flag is set, the associated model attribute.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.GlobalState
import com.welvavex.data.Sequence
import com.welvavex.data.repository.newAttributeDisplayGroup
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.newAttributeDefinition
import com.welvavex.data.repository.util.json
import com.welvavex.data.sync.ebuildersync.EBuilderWorkflowRepository.ActionFormData
import com.welvavex.data.sync.ebuildersync.EBuilderWorkflowRepository.TransformedSectionsData
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceDetails
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.serialization.encodeToString
import tables.action.Action
import tables.forms.AttributeDefinition
import tables.forms.AttributeDisplayGroup
import tables.forms.FormDefinition
import tables.workflow.DomainItemType_Action

/**
 * Callers pass prebuilt records, and only the attachments group and field are created during the
 * call. The value returned through also is configDatabase itself.
 */
internal fun EBuilderWorkflowRepository.mapAndSaveInstanceDetails(
    domainNames: List<String>,
    existingFormDefinition: FormDefinition,
    sectionsData: List<TransformedSectionsData>,
    actions: List<Pair<Action, ActionFormData?>>,
    actionDomainItemType: List<DomainItemType_Action>,
    workflowCommentsAttributeDisplayGroup: AttributeDisplayGroup,
    workflowCommentsAttributeDefinition: AttributeDefinition,
    workflowInstanceDetails: WorkflowInstanceDetails,
    locationDisplayGroup: AttributeDisplayGroup,
    locationAttributeDefinition: AttributeDefinition
): ConfigDatabase = configDatabase.also { configDatabase ->
    configDatabase.transaction {
        // Because everything runs in one transaction, a failure partway through, such as inside
        // the action loop, does not leave the deletions committed without the inserts.
        insertInstanceDetails(
            configDatabase = configDatabase,
            domainNames = domainNames,
            existingFormDefinition = existingFormDefinition,
            sectionsData = sectionsData,
            actions = actions,
            actionDomainItemType = actionDomainItemType,
            workflowCommentsAttributeDisplayGroup = workflowCommentsAttributeDisplayGroup,
            workflowCommentsAttributeDefinition = workflowCommentsAttributeDefinition,
            workflowInstanceDetails = workflowInstanceDetails,
            locationDisplayGroup = locationDisplayGroup,
            locationAttributeDefinition = locationAttributeDefinition
        )
    }
}

private fun EBuilderWorkflowRepository.insertInstanceDetails(
    configDatabase: ConfigDatabase,
    domainNames: List<String>,
    existingFormDefinition: FormDefinition,
    sectionsData: List<TransformedSectionsData>,
    actions: List<Pair<Action, ActionFormData?>>,
    actionDomainItemType: List<DomainItemType_Action>,
    workflowCommentsAttributeDisplayGroup: AttributeDisplayGroup,
    workflowCommentsAttributeDefinition: AttributeDefinition,
    workflowInstanceDetails: WorkflowInstanceDetails,
    locationDisplayGroup: AttributeDisplayGroup,
    locationAttributeDefinition: AttributeDefinition
) {
    // Deletions run before any insert. The attachments definition below is written under
    // existingFormDefinition._id, so a delete run after it would remove it as well.
    configDatabase.domainValueQueries.deleteByDomainNames(domainNames)
    // Keeps only the form's rows whose column name matches one of the ActivityCoreAttributes
    // entries, and removes every other attribute definition of this form.
    configDatabase.attributeDefinitionQueries.deleteByFormDefinitionExceptColumnNames(existingFormDefinition._id,
        ActivityCoreAttributes.entries.map { it.property.columnName() })
    configDatabase.saveSectionData(sectionsData)
    // Each action row goes through insertOrReplace, and its related records are written only when
    // the pair carries ActionFormData.
    actions.forEach { (action, actionFormData) ->
        configDatabase.actionQueries.insertOrReplace(action)
        // When the second element of the pair is null, only the action row is stored for that
        // action.
        if (actionFormData != null) {
            configDatabase.attributeDefinitionQueries.insertInto(actionFormData.parentAttribute)
            configDatabase.domainItemTypeMapLayerQueries.insert(actionFormData.mapLayer)
            configDatabase.domainItemClassificationQueries.insertInto(actionFormData.domainItemClassification)
            configDatabase.formDefinitionQueries.insertInto(actionFormData.formDefinition)
            configDatabase.domainItemTypeQueries.insertInto(actionFormData.domainItemType)
            configDatabase.saveSectionData(actionFormData.actionSectionData)
            configDatabase.action_DomainItemTypeQueries.insertInto(actionFormData.actionDomainItemType)
            configDatabase.module_DomainItemClassificationQueries.insertInto(actionFormData.moduleDomainItemClassification)
        }
    }
    // These links arrive separately from the per-action data and are written after all actions.
    actionDomainItemType.forEach {
        configDatabase.domainItemType_ActionQueries.insertInto(it)
    }

    // The comments group and field are inserted on every call, unlike the location pair.
    configDatabase.attributeDisplayGroupQueries.insertInto(workflowCommentsAttributeDisplayGroup)
    configDatabase.attributeDefinitionQueries.insertInto(workflowCommentsAttributeDefinition)

    // The location group and field are stored only when the instance allows setting a location.
    // Otherwise the objects passed in are not used.
    if (workflowInstanceDetails.canSetLocation) {
        configDatabase.attributeDisplayGroupQueries.insertInto(locationDisplayGroup)
        configDatabase.attributeDefinitionQueries.insertInto(locationAttributeDefinition)
    }

    // The group gets a fresh Sequence id on each call, a sort order of 100 and the existing form
    // as its owner. It is built first because the definition below needs its id.
    val workflowAttachmentsAttributeDisplayGroup = newAttributeDisplayGroup(
        Sequence.getNextValStr(),
        SharedRes.strings.attachments.text(),
        100L,
        existingFormDefinition._id
    )

    // Uses the attachments group's id as displayGroupId, an empty default value and the
    // FieldTypePhotos type. The definition takes a second Sequence id of its own.
    val workflowAttachmentAttributeDefinition = newAttributeDefinition(
        title = SharedRes.strings.attachments.text(),
        displayGroupId = workflowAttachmentsAttributeDisplayGroup._id,
        path = "attachments",
        defaultValue = "",
        fieldTitle = SharedRes.strings.attachments.text(),
        visible = true,
        readonly = false,
        formDefinitionId = existingFormDefinition._id,
        id = Sequence.getNextValStr(),
        configData = workflowInstanceDetails.attachmentsFolder?.folderId?.let {
            // configData stays null when attachmentsFolder or its folderId is null. Otherwise the
            // folder id is serialized to JSON inside an AttributeDefinitionData.Config.
            json.encodeToString(
                AttributeDefinitionData.Config(attachmentUploadFolder = it)
            )
        },
        sortOrder = 100L,
        fieldType = "FieldTypePhotos",
        version = 0L
    )

    // The group is inserted before its definition, the same order used for the comments and
    // location pairs.
    configDatabase.attributeDisplayGroupQueries.insertInto(workflowAttachmentsAttributeDisplayGroup)
    configDatabase.attributeDefinitionQueries.insertInto(workflowAttachmentAttributeDefinition)

    // Associated model attribute will be created only if Welvavex Connect is enabled
    if (GlobalState.isWelvavexConnectEnabled) {
        insertAssociatedModelAttribute(configDatabase, existingFormDefinition._id)
    }

}
