/*
 * Rewrites the config database rows behind one workflow instance's form, all inside a single
 * transaction. It first deletes the values of the given domains and the form's non-core attribute
 * definitions. It then re-inserts sections, actions with their optional action forms, action
 * links, a comments field, an optional location field and a freshly built attachments field.
 * Callers prepare every row except the attachments rows, so this class mainly fixes the order of
 * the writes.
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
import com.welvavex.shared.resources.text
import com.welvavex.shared.resources.SharedRes
import kotlinx.serialization.encodeToString
import tables.action.Action
import tables.forms.AttributeDefinition
import tables.forms.AttributeDisplayGroup
import tables.forms.FormDefinition
import tables.workflow.DomainItemType_Action

/**
 * Rebuilds one form definition's config rows for a workflow instance.
 */
internal class InstanceDetailsSaveTransaction(
    val repository: EBuilderWorkflowRepository,
    val domainNames: List<String>,
    val existingFormDefinition: FormDefinition,
    val sectionsData: List<TransformedSectionsData>,
    val actions: List<Pair<Action, ActionFormData?>>,
    val actionDomainItemType: List<DomainItemType_Action>,
    val workflowCommentsAttributeDisplayGroup: AttributeDisplayGroup,
    val workflowCommentsAttributeDefinition: AttributeDefinition,
    val workflowInstanceDetails: WorkflowInstanceDetails,
    val locationDisplayGroup: AttributeDisplayGroup,
    val locationAttributeDefinition: AttributeDefinition,
) {
    /**
     * Runs inside the repository's scope, so configDatabase, saveSectionData and
     * insertAssociatedModelAttribute all resolve against that repository. Every delete and insert
     * sits in one transaction block.
     */
    operator fun invoke(): ConfigDatabase = with(repository) {
        val configDatabase = configDatabase
        configDatabase.transaction {

            //delete old values
            configDatabase.domainValueQueries.deleteByDomainNames(domainNames)
            // The exclusion list is the column name of each ActivityCoreAttributes entry, so core
            // activity fields stay on the form and only the other definitions are removed before
            // they are re-inserted.
            configDatabase.attributeDefinitionQueries.deleteByFormDefinitionExceptColumnNames(
                formDefinitionId = existingFormDefinition._id,
                columnNames = ActivityCoreAttributes.entries.map { it.property.columnName() }
            )

            // Section rows are written before any action row.
            configDatabase.saveSectionData(sectionsData)

            configDatabase.apply {
                // Action rows use insertOrReplace, so an existing action with the same key is
                // overwritten rather than duplicated.
                actions.forEach { (action, actionFormData) ->
                    this.actionQueries.insertOrReplace(action)
                    // An action without form data gets only its action row. For one with form
                    // data, the parent attribute, map layer, classification, form definition and
                    // domain item type are inserted before the section data and the two link rows.
                    actionFormData?.let {
                        this.attributeDefinitionQueries.insertInto(it.parentAttribute)
                        this.domainItemTypeMapLayerQueries.insert(it.mapLayer)
                        this.domainItemClassificationQueries.insertInto(it.domainItemClassification)
                        this.formDefinitionQueries.insertInto(it.formDefinition)
                        this.domainItemTypeQueries.insertInto(it.domainItemType)
                        configDatabase.saveSectionData(it.actionSectionData)
                        this.action_DomainItemTypeQueries.insertInto(it.actionDomainItemType)
                        this.module_DomainItemClassificationQueries.insertInto(
                            it.moduleDomainItemClassification
                        )
                    }
                }

                // These link rows come from the caller unchanged and are inserted after all
                // actions and action forms.
                actionDomainItemType.forEach {
                    this.domainItemType_ActionQueries.insertInto(it)
                }

                // The comments display group is inserted before its attribute definition.
                this.attributeDisplayGroupQueries.insertInto(workflowCommentsAttributeDisplayGroup)

                this.attributeDefinitionQueries.insertInto(workflowCommentsAttributeDefinition)

                // When canSetLocation is false, neither the location group nor its definition is
                // written.
                if (workflowInstanceDetails.canSetLocation) {
                    this.attributeDisplayGroupQueries.insertInto(locationDisplayGroup)

                    this.attributeDefinitionQueries.insertInto(locationAttributeDefinition)
                }

                // The attachments group is built here rather than passed in, and it takes a new id
                // from Sequence.nextValStr on each run. It shares sortorder 100 with its field.
                val workflowAttachmentsAttributeDisplayGroup = newAttributeDisplayGroup(
                    _id = Sequence.nextValStr,
                    description = SharedRes.strings.attachments.text(),
                    sortorder = 100,
                    formdefinition = existingFormDefinition._id
                )

                // Photo field for workflow attachments, linked to the attachments folder when one exists
                val workflowAttachmentAttributeDefinition = newAttributeDefinition(
                    aliasName = SharedRes.strings.attachments.text(),
                    attributeDisplayGroup = workflowAttachmentsAttributeDisplayGroup._id,
                    columnName = "attachments",
                    config = if (workflowInstanceDetails.attachmentsFolder?.folderId != null) {
                        // When the instance has an attachments folder id, the config points photos
                        // at that folder as their destination.
                        json.encodeToString(AttributeDefinitionData.Config(
                            destinationFolderId = workflowInstanceDetails.attachmentsFolder?.folderId,
                            isWorkflowAttachment = true
                        ))
                    } else {
                        // Without a folder id, destinationFolderId is left out and only the
                        // workflow attachment flag is encoded.
                        json.encodeToString(AttributeDefinitionData.Config(
                            isWorkflowAttachment = true
                        ))
                    },
                    defaultValue = "",
                    description = SharedRes.strings.attachments.text(),
                    visibility = true,
                    mandatory = false,
                    formdefinition = existingFormDefinition._id,
                    id = Sequence.nextValStr,
                    sortOrder = 100,
                    type = "FieldTypePhotos",
                    version = 0
                )

                // The group goes in before the definition that refers to its _id.
                this.attributeDisplayGroupQueries.insertInto(workflowAttachmentsAttributeDisplayGroup)

                this.attributeDefinitionQueries.insertInto(workflowAttachmentAttributeDefinition)

                // The associated model attribute for this form is added only while this global
                // flag is on.
                if (GlobalState.isWelvavexConnectEnabled) {
                    configDatabase.insertAssociatedModelAttribute(
                        existingFormDefinition._id
                    )
                }
            }
        }
        // Returns the same database instance that the transaction wrote to.
        return configDatabase
    }
}
