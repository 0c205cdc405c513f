/*
 * Downloads the create-time setup of one workflow domain item type from the server and writes it
 * into the config database. It loads the domain item type and its form definition, calls
 * `startWorkflow`, transforms the returned sections and maps the returned actions. It then stores
 * the sections, a location group and attribute, an attachments attribute for each section, the
 * actions with their optional modal configuration, and the create-status links. The
 * `createInfoLastSync` timestamp is written last inside the transaction and checked at the start
 * of the next call, so it limits how often the download runs. Three config caches are cleared
 * after the commit so readers reload the new rows.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.GlobalState
import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.util.InternetRequiredException
import com.welvavex.data.repository.util.json
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.guidFormat
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.encodeToString
import tables.forms.AttributeDefinition
import tables.forms.AttributeDisplayGroup
import tables.workflow.DomainItemType_Action
import tables.workflow.FormDefinitionDomainItemStatusType

/**
 * Gets workflow start details from the server and saves it to database.
 */
internal suspend fun CoroutineScope.fetchWorkflowStartDetailsBlock(
    repository: EBuilderWorkflowRepository,
    domainItemTypeId: String
) {
    // A missing API, user id or project id ends the call quietly, without throwing.
    val api = repository.ebuilderApi ?: return
    val userId = repository.credentialsService.userId ?: return
    val projectId = repository.credentialsService.projectId ?: return
    // `async { }.await()` runs the load in a child coroutine and suspends until it finishes. A
    // null domain item type ends the call without error.
    val domainItemType = async {
        loadDomainItemType(
            repository,
            domainItemTypeId
        )
    }.await()
        ?: return

    // Returns when the last sync was under three hours ago, or when an earlier sync exists but the
    // device is offline. For example, a sync 2h59m ago gives `inWholeHours` 2, so the call
    // returns.
    domainItemType.createInfoLastSync?.let {
        val lastSyncTime = Instant.fromEpochMilliseconds(it)
        val age = Clock.System.now() - lastSyncTime
        if (age.inWholeHours < 3 || !repository.connectivityUtil.isConnected.value) return
    }
    // Because an earlier sync already returned when offline, this only throws when the type has
    // never been synced.
    if (!repository.connectivityUtil.isConnected.value) throw InternetRequiredException
    // The workflow id is the text after the last "---", so "a---b---c" gives "c". An id with no
    // separator is used whole.
    val workflowId = domainItemTypeId.split("---").lastOrNull() ?: return
    val workflowStartInfo = try {
        api.workflow.startWorkflow(
            userId = userId,
            projectId = projectId,
            moduleId = workflowId
        )
    } catch (ex: Exception) {
        // Cancellation is rethrown unchanged so that cancelling the coroutine is not reported as a
        // server failure.
        if (ex is CancellationException) throw ex
        "Failed to load workflow start details for $domainItemTypeId".errorLog(
            ex
        )
        // Any other error is logged with the type id and surfaced as
        // `WorkflowServerOperationFailed`.
        throw WorkflowServerOperationFailed
    }
    ensureSectionHeadersAreNotEmpty(workflowStartInfo)
    val formDefinition = async {
        loadFormDefinition(
            repository = repository,
            domainItemType = domainItemType
        )
    }.await() ?: return
    // Main sections come before the optional extra sections. The domain item UUID is empty and
    // `isNewDomainItem` is true because these sections describe the create form.
    val savedSections = repository.transformSections(
        sections = workflowStartInfo.mainSections + (workflowStartInfo.sections ?: emptyList()),
        formDefinitionId = formDefinition._id,
        domainItemUUID = "",
        domainItemTypeUUID = workflowId.guidFormat(),
        isNewDomainItem = true,
        attachmentsFolder = workflowStartInfo.attachmentsFolder?.folderId
    )
    // For each returned action, this removes its earlier type links and create-action status rows
    // before the action is stored again. These deletes run before the transaction below.
    workflowStartInfo.actions?.forEach { action ->
        repository.configDatabase.action_DomainItemTypeQueries.deleteByActionId(action.actionId)
        repository.configDatabase.formDefinitionDomainItemStatusTypeQueries.deleteByDomainItemStatusIdAndType(
            toStatusId = null,
            fromStatusId = action.actionId,
            isCreateAction = true,
        )
    }
    // Clears every link from the create status for this type, so the links inserted in the
    // transaction replace the old set.
    repository.configDatabase.domainItemType_ActionQueries.deleteByDomainItemTypeAndFromStatus(
        domainItemTypeId = domainItemType._id,
        fromStatus = SharedRes.strings.create_status.text()
    )
    // Each item pairs an action with an optional modal. Actions with id "SaveDraft" are dropped
    // here, so they get no status rows, links or saved action.
    val savedActions =
        repository.mapActions(
            workflowStartInfo,
            formDefinition._id,
            domainItemType._id,
            isNewDomainItem = true
        ).filterNot {
            it.first._id == "SaveDraft"
        }
    // Builds one link per remaining action, from the create status to that action.
    val domainItemTypeActions = savedActions.map {
        DomainItemType_Action(
            domainItemTypeId = domainItemType._id,
            fromStatus = SharedRes.strings.create_status.text(),
            actionId = it.first._id
        )
    }
    // Records each action's target status against the form definition as a new-item status. These
    // rows are inserted outside the transaction.
    savedActions.forEach {
        repository.configDatabase.formDefinitionDomainItemStatusTypeQueries.insertInto(
            FormDefinitionDomainItemStatusType(
                formDefinitionId = formDefinition._id,
                domainItemStatusId = it.first.tostatus_id,
                domainItemTypeId = domainItemType._id,
                isNewDomainItem = true
            )
        )
    }
    // A location display group with order 200, under the form definition and with a fresh sequence
    // id.
    val workflowParentSectionGroup = AttributeDisplayGroup(
        Sequence.nextValStr,
        SharedRes.strings.location.text(),
        200L,
        formDefinition._id
    )
    // The position attribute placed in the location group. The long string lists pipe-separated
    // entries, each made of three semicolon-separated parts.
    val workflowParentSectionAttribute = AttributeDefinition(
        true,
        "Location",
        false,
        workflowParentSectionGroup._id,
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
        "x;Longitude;b|y;Latitude;b|horizontalAccuracy;H. Acc.;b|verticalAccuracy;V. Acc.;b|fixType;Fix Type;d|source;Source;d|pdop;PDOP;d|hdop;HDOP;d|geoidHeight;Geoid H.;d|geoidModel;Geoid Model;d|hamsl;H. MSL;b|hae;H. Ellips.;d|satellites;Satellites;d|dateTime;Date;d",
        null,
        false,
        200L,
        true,
        "FieldTypePositionMetaData",
        0L,
        true,
        null,
        null,
        false
    )

    val configDatabase = repository.configDatabase
    // Sections, attributes, actions, links and the sync timestamp commit together. If anything
    // inside fails, `createInfoLastSync` is left unchanged, so the next call retries the download.
    configDatabase.transaction {
        repository.saveSectionData(
            configDatabase = configDatabase,
            sections = savedSections
        )
        configDatabase.attributeDisplayGroupQueries.insertInto(workflowParentSectionGroup)
        configDatabase.attributeDefinitionQueries.insertInto(workflowParentSectionAttribute)

        // Add an attachments section to each saved section.
        savedSections.forEach {
            // Each saved section gets its own attachments group, with order 100, in that section's
            // form definition.
            val attachmentsAttributeDisplayGroup = AttributeDisplayGroup(
                Sequence.nextValStr,
                SharedRes.strings.attachments.text(),
                100L,
                it.displayGroup.formdefinition
            )
            // `fieldTypeFormat` holds a JSON config with the folder id only when the section has
            // an attachments folder. Otherwise it is null.
            val attachmentsAttributeDefinition = newAttributeDefinition(
                name = SharedRes.strings.attachments.text(),
                group = attachmentsAttributeDisplayGroup._id,
                attribute = "attachments",
                fieldTypeFormat = if (it.attachmentsFolderId == null) null else json.encodeToString(
                    AttributeDefinitionData.Config(
                        attachmentFolderId = it.attachmentsFolderId,
                    )
                ),
                description = "",
                displayFieldName = true,
                formDefinition = it.displayGroup.formdefinition,
                id = Sequence.nextValStr,
                fieldType = "FieldTypePhotos"
            )
            configDatabase.attributeDisplayGroupQueries.insertInto(
                attachmentsAttributeDisplayGroup
            )
            configDatabase.attributeDefinitionQueries.insertInto(attachmentsAttributeDefinition)
            // The associated-model attribute is added only when Welvavex Connect is enabled.
            if (GlobalState.isWelvavexConnectEnabled()) {
                repository.insertAssociatedModelAttribute(
                    configDatabase,
                    it.displayGroup.formdefinition
                )
            }
        }

        // Actions are inserted or replaced. For an action with a modal, existing domain values
        // under the domain names its sections use are deleted first. The modal's attribute, map
        // layer, classification, form definition, type and sections are then saved.
        savedActions.forEach { item ->
            configDatabase.actionQueries.insertOrReplace(item.first)
            item.second?.let { modal ->
                configDatabase.domainValueQueries.deleteByDomainNames(
                    modal.actionSectionData.flatMap { it.domainValues }.map { it.domainname }
                        .distinct()
                )
                configDatabase.attributeDefinitionQueries.insertInto(modal.parentAttribute)
                configDatabase.domainItemTypeMapLayerQueries.insert(modal.mapLayer)
                configDatabase.domainItemClassificationQueries.insertInto(modal.domainItemClassification)
                configDatabase.formDefinitionQueries.insertInto(modal.formDefinition)
                configDatabase.domainItemTypeQueries.insertInto(modal.domainItemType)
                repository.saveSectionData(configDatabase, modal.actionSectionData)
                configDatabase.action_DomainItemTypeQueries.insertInto(modal.actionDomainItemType)
                configDatabase.module_DomainItemClassificationQueries.insertInto(
                    modal.moduleDomainItemClassification
                )
            }
        }
        domainItemTypeActions.forEach {
            configDatabase.domainItemType_ActionQueries.insertOrReplace(it)
        }
        // The sync time is stamped last inside the transaction. It is the value that the age check
        // at the start of the next call compares against.
        configDatabase.domainItemTypeQueries.updateCreateInfoLastSync(
            currentTime = Clock.System.now().toEpochMilliseconds(),
            id = domainItemType._id
        )
    }
    // The caches are cleared after the commit so that attribute and display-group lookups read the
    // rows just written.
    repository.configCache.formDefinitionAttributeDefinitionsCache.clear()
    repository.configCache.attributeDisplayGroupsByFormDefinitionCache.clear()
    repository.configCache.attributeDefinitionDataByIdCache.clear()
}
