package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.GlobalState
import com.welvavex.data.Sequence
import com.welvavex.data.cache.ClearableCache
import com.welvavex.data.repository.newAttributeDisplayGroup
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.attributedefinition.newAttributeDefinition
import com.welvavex.data.repository.util.InternetRequiredException
import com.welvavex.data.repository.util.json
import com.welvavex.di.DbClient
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.ebuilder.api.models.workflow.CostIntegrationType
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowType
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.guidFormat
import com.welvavex.shared.resources.SharedRes.strings
import com.welvavex.shared.resources.text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.encodeToString
import tables.workflow.DomainItemType_Action
import tables.workflow.FormDefinitionDomainItemStatusType

public class EBuilderWorkflowRepository(
    private val credentialsService: CredentialsServiceInterface,
    private val dispatcher: CoroutineDispatcher,
): EBuilderWorkflowRepositoryInterface, DbClient {

    companion object

    /**
     * Refreshes the start (create) configuration of one domain item type from the server and
     * stores it. It returns with no effect when the API, user, project, type or form definition is
     * missing.
     */
    override suspend fun fetchWorkflowStartDetails(domainItemTypeId: String) {
        withContext(dispatcher) {
            val api = getEbuilderApi() ?: return@withContext
            val userId = credentialsService.getUserId() ?: return@withContext
            val projectId = credentialsService.getProjectId() ?: return@withContext

            val domainItemType = async { loadDomainItemType(domainItemTypeId) }.await() ?: return@withContext

            // Keep the cached start details when they were synced less than 3 hours ago or when offline
            val lastSync = domainItemType.createInfoLastSync
            if (lastSync != null) {
                val lastSyncDateTime = Instant.fromEpochMilliseconds(lastSync)
                val now = Clock.System.now()
                // inWholeHours truncates, so a sync 2 h 59 min old still counts as fresh. A type
                // that has never synced (null) always goes on to fetch.
                if ((now - lastSyncDateTime).inWholeHours < 3 || !getConnectivityUtil().isConnected().value) {
                    return@withContext
                }
            }

            // This is reached offline only when the type has never synced, because a stale type
            // returns quietly above when offline.
            if (!getConnectivityUtil().isConnected().value) throw InternetRequiredException
            // The workflow type id is the last "---" separated part of the domain item type id
            val workflowTypeId = domainItemTypeId.split("---").lastOrNull() ?: return@withContext
            val details = try {
                api.workflow.startWorkflow(userId, projectId, workflowTypeId)
            } catch (ex: Exception) {
                // Cancellation is rethrown so the coroutine still cancels instead of being
                // reported as a server failure.
                if (ex is CancellationException) throw ex
                errorLog("Failed to load workflow start details for $domainItemTypeId", ex)
                throw WorkflowServerOperationFailed
            }
            details.ensureSectionHeadersAreNotEmpty()
            val formDefinition = async { loadFormDefinition(domainItemType) }.await() ?: return@withContext

            // Main sections come first, and null sections count as empty.
            val add = details.mainSections + (details.sections ?: emptyList())

            val sectionsData = transformSections(
                add,
                formDefinition._id,
                "",
                workflowTypeId.guidFormat(),
                parseToStatus = true,
                attachmentsFolderId = details.attachmentsFolder?.folderId,
                statusOnCreate = text(strings.create_status)
            )

            // Rows for every action id in the response are removed first, so the inserts below
            // replace them instead of duplicating. These deletes run outside the transaction
            // further down.
            val oldActions = details.actions ?: emptyList()
            oldActions.forEach { action ->
                getConfigDatabase().action_DomainItemTypeQueries.deleteByActionId(actionId = action.actionId)
                getConfigDatabase().formDefinitionDomainItemStatusTypeQueries.deleteByDomainItemStatusIdAndType(null, action.actionId,true)
            }
            // Clears every transition from the create status for this type, so actions the server
            // no longer returns do not linger.
            getConfigDatabase().domainItemType_ActionQueries.deleteByDomainItemTypeAndFromStatus(
                domainItemType._id,
                text(strings.create_status)
            )
            val actionsPair = details.mapActions(formDefinition._id, domainItemType._id, toStart = true).filterNot {
                it.first._id == "SaveDraft"  // filter out "SaveDraft" action
            }
            val actionDomainItem = actionsPair.map { action ->
                DomainItemType_Action(
                    domainItemTypeId = domainItemType._id,
                    fromstatus_id = text(strings.create_status),
                    action_id = action.first._id
                )
            }

            // Each start action's target status is linked to the form definition with isCreateInfo
            // = true.
            actionsPair.forEach {
                val formDefinitionDomainItemStatusType = FormDefinitionDomainItemStatusType(
                    formDefinition_id = formDefinition._id,
                    domainItemStatus_id = it.first.tostatus_id,
                    domainItemType_id = domainItemType._id,
                    isCreateInfo = true
                )
                getConfigDatabase().formDefinitionDomainItemStatusTypeQueries.insertInto(
                    formDefinitionDomainItemStatusType
                )
            }

            val locationDisplayGroup = newAttributeDisplayGroup(
                spaid = Sequence.nextValStr,
                name = text(strings.location),
                sequenceNumber = 200,
                formDefinitionId = formDefinition._id
            )

            // Built on every call but stored only when details.canSetLocation is true.
            val locationAttributeDefinition = newAttributeDefinition(
                "Location",
                false,
                locationDisplayGroup._id,
                false,
                "location",
                null,
                "",
                null,
                "Location",
                true,
                true,
                formDefinition._id,
                Sequence.nextValStr,
                0L,
                false,
                null,
                null,
                "x;Longitude;b|y;Latitude;b|" +
                        "horizontalAccuracy;H. Acc.;b|verticalAccuracy;V. Acc.;b|fixType;Fix Type;d|source;Source;d|" +
                        "pdop;PDOP;d|hdop;HDOP;d|geoidHeight;Geoid H.;d|geoidModel;Geoid Model;d|" +
                        "hamsl;H. MSL;b|hae;H. Ellips.;d|satellites;Satellites;d|dateTime;Date;d",
                null,
                false,
                200L,
                true,
                "FieldTypePositionMetaData",
                0L,
                true,
                true,
                null,
                null,
                false,
            )
            getConfigDatabase().apply {
                // All writes below commit together. If any one fails, createInfoLastSync keeps its
                // old value, so the next call fetches again.
                transaction {
                    saveSectionData(
                        sectionsData = sectionsData
                    )
                    if (details.canSetLocation) {
                        attributeDisplayGroupQueries.insertInto(locationDisplayGroup)
                        attributeDefinitionQueries.insertInto(locationAttributeDefinition)
                    }
                    // Every section gets its own attachments group and read-only photo field.
                    sectionsData.forEach { section ->
                        val workflowAttachmentsAttributeDisplayGroup = newAttributeDisplayGroup(
                            spaid = Sequence.nextValStr,
                            name = text(strings.attachments),
                            sequenceNumber = 100,
                            formDefinitionId = section.displayGroup.formdefinition
                        )
                        val workflowAttachmentAttributeDefinition = newAttributeDefinition(
                            text(strings.attachments),
                            sectionId = workflowAttachmentsAttributeDisplayGroup._id,
                            fieldId = "attachments",
                            searchString = "",
                            showInMobile = true,
                            formDefinitionId = section.displayGroup.formdefinition,
                            id = Sequence.nextValStr,
                            fieldType = "FieldTypePhotos",
                            configJson = if (section.attachmentsFolderId == null) {
                                // Without an attachments folder the field is configured as
                                // read-only only.
                                json.encodeToString(
                                    AttributeDefinitionData.Config(
                                        readonly = true
                                    )
                                )
                            } else {
                                json.encodeToString(
                                    AttributeDefinitionData.Config(
                                        attachmentFolder = section.attachmentsFolderId,
                                        readonly = true
                                    )
                                )
                            }
                        )
                        attributeDisplayGroupQueries.insertInto(workflowAttachmentsAttributeDisplayGroup)
                        attributeDefinitionQueries.insertInto(workflowAttachmentAttributeDefinition)
                        // The associated-model attribute is added only when the global flag is on.
                        if (GlobalState.isWelvavexConnectEnabled) {
                            insertAssociatedModelAttribute(formdDefinitionId = section.displayGroup.formdefinition)
                        }
                    }
                    actionsPair.forEach { actionPair ->
                        with(actionPair) {
                            actionQueries.insertOrReplace(first)
                            // Map out actionFormData
                            second?.run {
                                // Domain values for every domain name the action sections use are
                                // deleted before saveSectionData writes them again. distinct drops
                                // names repeated across sections.
                                domainValueQueries.deleteByDomainNames(
                                    actionSectionData.flatMap { it.domainValues }.map { it.domainname }.distinct()
                                )
                                attributeDefinitionQueries.insertInto(parentAttribute)
                                domainItemTypeMapLayerQueries.insert(mapLayer)
                                domainItemClassificationQueries.insertInto(domainItemClassification)
                                formDefinitionQueries.insertInto(this.formDefinition)
                                domainItemTypeQueries.insertInto(this.domainItemType)
                                saveSectionData(
                                    sectionsData = actionSectionData,
                                )
                                action_DomainItemTypeQueries.insertInto(actionDomainItemType)
                                module_DomainItemClassificationQueries.insertInto(moduleDomainItemClassification)
                            }
                        }
                    }
                    // insertOrReplace keeps a repeated domain type, status and action triple from
                    // failing the transaction.
                    actionDomainItem.forEach { domainItemType_ActionQueries.insertOrReplace(it) }

                    // Written last, so the 3-hour window starts only once everything above is
                    // saved.
                    domainItemTypeQueries.updateCreateInfoLastSync(
                        createInfoLastSync = Clock.System.now().toEpochMilliseconds(),
                        _id = domainItemType._id
                    )
                }
            }
            // Runs only after the transaction commits, so cached readers then load the new
            // configuration.
            ClearableCache.clearCaches()
        }
    }
    /**
     * Cost workflows can be created only with DynamicCommitmentLineItems integration, and any
     * workflow needs its own canCreateNew flag.
     */
    private fun WorkflowType.canCreateNew(): Boolean =
        canCreateNew &&
                (!isCostWorkflow ||
                        costIntegrationType == CostIntegrationType.DynamicCommitmentLineItems)
}
