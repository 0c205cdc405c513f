package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.DatabaseUtil
import com.welvavex.data.Sequence
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.createDomainItemType
import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.newAttributeDefinition
import com.welvavex.data.repository.newAttributeDisplayGroup
import com.welvavex.data.repository.util.json
import com.welvavex.di.DbClient
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.models.workflow.ModuleType
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceDetails
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstanceStatus
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.guidFormat
import com.welvavex.kmp.util.isGuidFormat
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import tables.DomainItem
import tables.apps.Application_DomainItemType
import tables.forms.AttributeDefinition
import tables.workflow.DomainItemType_Action
import tables.workflow.FormDefinitionDomainItemStatusType

class EBuilderWorkflowRepository(
    private val credentialsService: CredentialsServiceInterface,
    private val dispatcher: CoroutineDispatcher,
    private val configCache: ConfigCacheInterface,
    private val eBuilderFileRepository: EBuilderFileRepositoryInterface,
) : EBuilderWorkflowRepositoryInterface, DbClient {

    companion object

    /**
     * Maps server-side workflow instance details onto the local config and work tables, and
     * returns the updated domain item. It returns null when no local item exists for the instance
     * or when any step fails.
     */
    private suspend fun mapAndSaveInstanceDetails(
        coroutineScope: CoroutineScope,
        workflowInstanceDetails: WorkflowInstanceDetails,
        projectId: String,
        itemTypeDescription: String,
    ): DomainItem? {
        try {
            // FORM modules get the step "DRAFT" or "Form" from their instance status. Other
            // modules use the "CurrentStep" field of the first main section, and fall back to
            // "DRAFT" when it is absent.
            val stepName = if (workflowInstanceDetails.moduleType == ModuleType.FORM) {
                if (workflowInstanceDetails.instanceStatus == WorkflowInstanceStatus.DRAFT) "DRAFT" else "Form"
            } else {
                workflowInstanceDetails.mainSections.firstOrNull()?.values
                    ?.firstOrNull { it.fieldId == "CurrentStep" }?.value ?: "DRAFT"
            }

            // Look up the domain item type of the workflow, creating it when missing
            val domainType = coroutineScope.async {
                configDatabase.domainItemTypeQueries
                    .getById("$projectId---${workflowInstanceDetails.workflowTypeId}")
                    .executeAsOneOrNull()?._id
                    ?: run {
                        // A new type id takes the form "<projectId>---<formatted workflowTypeId>".
                        // The type is linked to the current user's application in the same
                        // transaction.
                        val newId = "$projectId---${guidFormat(workflowInstanceDetails.workflowTypeId)}"
                        val newType = createDomainItemType(
                            newId,
                            itemTypeDescription,
                            SharedRes.strings.create_status.text(),
                            projectId,
                            iconName = "",
                            externalId = newId,
                            internalName = workflowInstanceDetails.internalName,
                            canStartWorkflow = workflowInstanceDetails.canStartWorkflow
                        )
                        val applicationDomainItemType = Application_DomainItemType(
                            projectId,
                            newType._id,
                            credentialsService.userId ?: "",
                            true
                        )
                        configDatabase.apply {
                            transaction {
                                domainItemTypeQueries.insertOrReplaceInto(newType)
                                application_DomainItemTypeQueries.insertInto(applicationDomainItemType)
                            }
                        }
                        newType._id
                    }
            }.await()

            val existingDomainItem = coroutineScope.async {
                workDatabase.domainItemQueries.findByExternalId(workflowInstanceDetails.workflowInstanceId)
                    .executeAsList()
                    .firstOrNull { it.domainitemstatus_id != "Comment" }
            }.await()
            // Only an item that already exists is updated; this method never creates one. Records
            // with status "Comment" share the instance's external id, so they are skipped when
            // looking for it.
            var domainItem: DomainItem = existingDomainItem ?: return null
            // For FORM modules the local status is forced to the same value as stepName. This
            // keeps the form lookup below and the status-action links keyed alike.
            if (workflowInstanceDetails.moduleType == ModuleType.FORM) {
                domainItem = domainItem.copy(
                    domainitemstatus_id = if (workflowInstanceDetails.instanceStatus == WorkflowInstanceStatus.DRAFT) "DRAFT" else "Form"
                )
            }

            // Look up the form definition for the current step, creating it when missing
            val formDefinition = coroutineScope.async {
                // A null requires_user_action counts as true here. It must do the same when the
                // mapping is inserted, or the lookup would never match what was created.
                DatabaseUtil.safeExecuteAsOneOrNull(
                    configDatabase.formDefinitionDomainItemStatusTypeQueries.getFormDefinitionByDomainItemStatusAndTypeId(
                        stepName,
                        domainType,
                        domainItem.requires_user_action ?: true
                    )
                ) ?: run {
                    val newForm = newFormDefinition()
                    val formDefinitionDomainItemStatusType = FormDefinitionDomainItemStatusType(
                        newForm._id,
                        stepName,
                        domainType,
                        domainItem.requires_user_action ?: true
                    )
                    configDatabase.apply {
                        transaction {
                            formDefinitionQueries.insertInto(newForm)
                            formDefinitionDomainItemStatusTypeQueries.insertInto(formDefinitionDomainItemStatusType)
                        }
                    }
                    newForm
                }
            }.await()

            // Section headers must be filled in before the sections are turned into attributes.
            ensureSectionHeadersAreNotEmpty(workflowInstanceDetails)
            val sectionsData = transformSections(
                workflowInstanceDetails.mainSections + (workflowInstanceDetails.sections ?: emptyList()),
                formDefinition._id,
                workflowInstanceDetails.workflowInstanceId,
                workflowInstanceDetails.workflowTypeId,
                attachmentsFolderId = workflowInstanceDetails.attachmentsFolder?.folderId,
                stepName = stepName
            )

            // This launch is not awaited. The final updateOrInsert writes the whole item again
            // with the new type anyway.
            if (domainItem.domainitemtype_id != domainType) {
                domainItem = domainItem.copy(domainitemtype_id = domainType)
                //update domain item type separately to carry on with requests
                coroutineScope.launch { workDatabase.domainItemQueries.updateOrInsert(domainItem) }
            }

            val valuesJson = domainItem.values_json
            // The values map is changed in place, and the copy keeps the same object. When
            // values_json is null the flag is simply not stored.
            valuesJson?.valuesMap?.set(
                "CanAddPrivateComment",
                JsonPrimitive(workflowInstanceDetails.canPrivateComment)
            )
            domainItem = domainItem.copy(values_json = valuesJson)

            // Handle comments
            val commentDomainTypeId: String? = coroutineScope.async {
                DatabaseUtil.safeExecuteAsOneOrNull(
                    configDatabase.domainItemTypeQueries.getDomainTypeIdByInternalName("WorkflowCommentsInternalName")
                )
            }.await()
            val workflowCommentsAttributeDisplayGroup = newAttributeDisplayGroup(
                Sequence.nextValStr,
                SharedRes.strings.dpd_workflow_comment_attribute_display_group_description.text(),
                100,
                formDefinition._id
            )
            // An existing "comments" definition for this form is reused so that its id stays
            // stable for the comment records. Only when none exists is a new one built, at
            // sequence 100.
            val workflowCommentsAttributeDefinition: AttributeDefinition = DatabaseUtil.safeExecuteAsOneOrNull(
                configDatabase.attributeDefinitionQueries
                    .findByColumnNameAndFormDefinitionId(
                        "comments",
                        formDefinition._id
                    )
            ) ?: newAttributeDefinition(
                SharedRes.strings.dpd_workflow_comment_attribute_definition_label.text(),
                attributeDisplayGroupId = workflowCommentsAttributeDisplayGroup._id,
                columnName = "comments",
                config = json.encodeToString(
                    AttributeDefinitionData.Config.serializer(),
                    AttributeDefinitionData.Config(canCameraSelect = true)
                ),
                labelText = "",
                label = SharedRes.strings.dpd_workflow_comment_attribute_definition_label.text(),
                canEdit = workflowInstanceDetails.canAddComment,
                canView = workflowInstanceDetails.canAddComment,
                formDefinitionId = formDefinition._id,
                id = Sequence.nextValStr,
                sequence = 100,
                fieldType = "FieldTypeDomainItems",
                decimalPlaces = 0L
            )

            // Parsing comments
            val transformedCommentsData = transformComments(
                domainItem.internalid,
                workflowCommentsAttributeDefinition.id,
                commentDomainTypeId ?: "",
                workflowInstanceDetails.comments?.sortedBy { it.createdDate },
            )

            val locationAttributeDisplayGroup = newAttributeDisplayGroup(
                Sequence.nextValStr,
                SharedRes.strings.location.text(),
                sequence = 200,
                formDefinition._id
            )
            val locationAttributeDefinition = newAttributeDefinition(
                "Location",
                attributeDisplayGroupId = locationAttributeDisplayGroup._id,
                columnName = "location",
                labelText = "",
                label = "Location",
                canEdit = true,
                canView = true,
                formDefinitionId = formDefinition._id,
                id = Sequence.nextValStr,
                fieldMap = "x;Longitude;b|y;Latitude;b|horizontalAccuracy;H. Acc.;b|verticalAccuracy;V. Acc.;b|fixType;Fix Type;d|source;Source;d|pdop;PDOP;d|hdop;HDOP;d|geoidHeight;Geoid H.;d|geoidModel;Geoid Model;d|hamsl;H. MSL;b|hae;H. Ellips.;d|satellites;Satellites;d|dateTime;Date;d",
                sequence = 200,
                fieldType = "FieldTypePositionMetaData",
                decimalPlaces = 0L
            )

            // Domain names are collected from every section and deduplicated, so each domain is
            // handled once when saving.
            val allDomainNames = sectionsData.flatMap { it.domainValues }.map { it.domainname }.distinct()

            // Load actions
            // clear action cache, all actions will be reloaded
            (workflowInstanceDetails.actions ?: emptyList()).forEach { action ->
                configDatabase.action_DomainItemTypeQueries.deleteByActionId(action.actionId)
            }
            // Any action id in GUID format counts as new capabilities. Actions are then offered
            // whatever the assignee is, and the item is assigned to the current user.
            val hasNewCapabilities = workflowInstanceDetails.actions?.find { action ->
                isGuidFormat(action.actionId)
            } != null
            // SaveDraft is always dropped, and Delete is dropped while the item is in DRAFT.
            // Without new capabilities, only the assignee gets any actions.
            val actions =
                if (hasNewCapabilities || domainItem.assignedtouser_id == credentialsService.userId) {
                    workflowInstanceDetails.mapActions(
                        formDefinition._id,
                        domainType, false
                    ).filter { it.first._id != "SaveDraft" }
                } else {
                    listOf()
                }.let { if (domainItem.domainitemstatus_id == "DRAFT") it.filter { action -> action.first._id != "Delete" } else it }
            if (hasNewCapabilities) {
                domainItem = domainItem.copy(assignedtouser_id = credentialsService.userId)
            }
            // Each action's target status is mapped to the same form definition, so the item still
            // finds its form after it moves to that status.
            actions.forEach { action ->
                configDatabase.formDefinitionDomainItemStatusTypeQueries.insertInto(
                    FormDefinitionDomainItemStatusType(
                        formDefinition._id,
                        action.first.tostatus_id,
                        domainType,
                        domainItem.requires_user_action ?: true
                    )
                )
            }
            val actionsDomainItemTypes: MutableList<DomainItemType_Action> = mutableListOf()
            // An item whose status is pending sync gets no status-action links.
            if (domainItem.domainitemstatus_id != SharedRes.strings.pending_sync_status.text()) {
                val domainItemStatusActionsDomainItemTypes =
                    actions.map { DomainItemType_Action(domainType, domainItem.domainitemstatus_id, it.first._id) }
                actionsDomainItemTypes.addAll(domainItemStatusActionsDomainItemTypes)
            }
            coroutineScope.async {
                saveSectionsAndActions(
                    allDomainNames,
                    formDefinition,
                    sectionsData,
                    actions,
                    actionsDomainItemTypes,
                    workflowCommentsAttributeDisplayGroup,
                    workflowCommentsAttributeDefinition,
                    workflowInstanceDetails,
                    locationAttributeDisplayGroup,
                    locationAttributeDefinition
                )
            }.await()

            // files
            val transformedFilesData = transformFiles(workflowInstanceDetails.files ?: emptyList(), domainItem.internalid)

            // Later sections override earlier ones when keys repeat. If there are no sections,
            // reduce throws, and the catch turns that into a null result.
            val completeValuesMap = sectionsData.map { it.values }.reduce { acc, map ->
                acc + map
            }
            domainItem.values_json?.valuesMap?.putAll(completeValuesMap)
            domainItem = domainItem.copy(
                sync_status = "SYNCED"
            )

            // Everything below runs on the injected dispatcher. The work-database changes sit in
            // one transaction, so attachments are never left half replaced.
            coroutineScope.async(dispatcher) {
                workDatabase.apply {
                    transaction {
                        // Only SYNCED attachments are removed, so attachments that are still
                        // pending sync survive the refresh.
                        attachmentQueries.deleteByRelatedInternalIdAndSyncStatus(
                            domainItem.internalid,
                            AttachmentSyncStatus.SYNCED.ordinalValue
                        )
                        transformedFilesData.first.forEach { fileQueries.insert(it) }
                        // Link each attachment to the attribute definitions whose values reference it
                        transformedFilesData.second.forEach { attachment ->
                            val filteredValues = completeValuesMap.filterValues { value ->
                                value.toString().contains(attachment.fileGlobalId)
                            }
                            // An attachment is matched by a substring of each value's text. It is
                            // inserted once for every column that references it, and without an
                            // attribute definition when no column does.
                            filteredValues.keys.forEach { key ->
                                DatabaseUtil.safeExecuteAsOneOrNull(
                                    configDatabase.attributeDefinitionQueries
                                        .findByColumnNameAndFormDefinitionId(key, formDefinition._id)
                                )?.let { attributeDefinition ->
                                    attachmentQueries.insert(attachment.copy(attributeDefinitionId = attributeDefinition.id))
                                }
                            }
                            // This keeps attachments that no value references, so they are not
                            // lost.
                            if (filteredValues.isEmpty()) {
                                attachmentQueries.insert(attachment)
                            }
                        }
                        // Remove synced children whose type is no longer linked to an action
                        domainItemQueries.findChildrenByDomainItemId(domainItem.internalid).executeAsList()
                            .forEach { childDomainItem ->
                                if (childDomainItem.sync_status == "SYNCED" &&
                                    DatabaseUtil.safeExecuteAsOneOrNull(
                                        configDatabase.action_DomainItemTypeQueries
                                            .findByActionId(childDomainItem.domainitemtype_id)
                                    ) == null
                                ) {
                                    // Only synced children are removed. Children with unsent local
                                    // changes are kept even when their type is no longer an
                                    // action.
                                    domainItemQueries.deleteById(childDomainItem.internalid)
                                }
                            }
                        transformedCommentsData.commentDomainItems.forEach { commentDomainItem ->
                            domainItemQueries.insert(commentDomainItem)
                        }
                        transformedCommentsData.domainItemRelationships.forEach { domainItemRelationship ->
                            domainItemRelationshipQueries.insertFullObject(domainItemRelationship)
                        }
                        transformedCommentsData.files?.forEach { file ->
                            fileQueries.insert(file.toTablesFile())
                        }
                        transformedCommentsData.attachments?.forEach { attachment ->
                            attachmentQueries.insert(attachment)
                        }
                    }
                }
                // Downloads start only after the transaction has committed, so the file rows
                // already exist.
                workflowInstanceDetails.files?.let { filesToDownload ->
                    eBuilderFileRepository.fetchWorkflowFiles(filesToDownload)
                }
                // The config tables were rewritten above, so cached definitions, display groups
                // and domain values have to be dropped before they are read again.
                configCache.formDefinitionAttributeDefinitionsCache.clear()
                configCache.attributeDisplayGroupsByFormDefinitionCache.clear()
                configCache.attributeDefinitionDataByIdCache.clear()
                configCache.domainValueDataByDomainNameCache.clear()
                configCache.domainValueByDomainNameCache.clear()
                // The item is written last with SYNCED status, after its attachments, children and
                // comments are in place.
                workDatabase.domainItemQueries.updateOrInsert(domainItem)
            }.await()

            return domainItem
        } catch (e: Exception) {
            errorLog(
                e.message
                    ?: "Error while fetching and storing workflow instance details - ${workflowInstanceDetails.workflowInstanceId}",
                e
            )
            // Cancellation is rethrown so the caller's coroutine still gets cancelled. Every other
            // failure is only logged and turns into a null result.
            if (e is CancellationException) {
                throw e
            }
            return null
        }
    }
}
