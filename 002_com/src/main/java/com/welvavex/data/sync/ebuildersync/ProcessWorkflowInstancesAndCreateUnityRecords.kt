/*
 * Turns a batch of fetched workflow instances into local records for one sync pass. It first
 * derives classification rows and module-link rows from the instances' workflow types, then writes
 * them together with map layers in one config-database transaction. Next it compares the instances
 * with the items already stored in the work database to find outdated ones, which are processed in
 * background coroutines unless the caller keeps them. Finally, each instance that still needs an
 * update becomes a UnityRecord holding its type, form definition, item, application links, status
 * group and attribute definitions. These records are returned, not stored here.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.DatabaseUtil.safeExecuteAsOneOrNull
import com.welvavex.data.GlobalState
import com.welvavex.data.Sequence
import com.welvavex.data.createDomainItemType
import com.welvavex.data.repository.attributedefinition.newAttributeDefinition
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData
import com.welvavex.data.repository.domainitem.DomainItemUtil
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.repository.map.toPositionMetaDataOfPointType
import com.welvavex.data.repository.toJsonString
import com.welvavex.kmp.ebuilder.api.models.workflow.ModuleType
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstance
import com.welvavex.kmp.ebuilder.gis.api.models.Location
import com.welvavex.kmp.util.guidFormat
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import tables.DomainItem
import tables.apps.Application_DomainItemType
import tables.apps.Module_DomainItemClassification
import tables.domain.DomainItemClassification
import tables.workflow.DomainItemStatus_Group
import tables.workflow.FormDefinitionDomainItemStatusType

/**
 * Runs in the caller's CoroutineScope, so outdated-item processing is launched as children of that
 * scope and can outlive this call's return. shouldKeepOutdatedItems does two things: it stops that
 * processing and it keeps unchanged instances in the result. searchInFilter decides whether
 * locations are fetched, whether items count as in court, and which tag is added to searchIn.
 */
private suspend fun CoroutineScope.processWorkflowInstancesAndCreateUnityRecords(
    workflowInstances: List<WorkflowInstance>,
    existingDomainItemClassifications: Set<DomainItemClassification>,
    ebuilderWorkflowRepository: EBuilderWorkflowRepository,
    shouldKeepOutdatedItems: Boolean,
    searchInFilter: EBuilderConfigRepository.SearchInFilter,
    userId: String
): List<EBuilderWorkflowRepository.UnityRecord> {

    //region create DomainItemClassifications
    val domainItemClassifications = workflowInstances
        .mapNotNull { it.workflowType?.let { type -> type to it.projectId } }
        .distinctBy { (workflow, projectId) -> workflow.uniqueId(projectId) to workflow }
        .map { (workflow, projectId) ->
            workflow.toDomainClassification("EBUILDER_CORE_FORM_DEFINITION", workflow.canCreateNew, projectId, true)
        }
        .subtract(existingDomainItemClassifications)
        .filter { newClassification ->
            existingDomainItemClassifications.none { it.id == newClassification.id }
        }
    //endregion

    //region create Module_DomainItemClassification
    val moduleDomainItemClassifications = workflowInstances
        .mapNotNull { instance -> instance.workflowType?.let { it.uniqueId(instance.projectId) to instance.projectId } }
        .distinct()
        .map { (classificationId, moduleId) ->
            Module_DomainItemClassification(moduleId, classificationId, 1L)
        }
    //endregion

    //region create map layers
    val mapLayers = moduleDomainItemClassifications.createMapLayers()
    // All classification, module-link and map-layer writes share one transaction, so a failing
    // insert leaves none of them applied.
    ebuilderWorkflowRepository.configDatabase.transaction {
        for (classification in domainItemClassifications) {
            // Only classifications with a new id reach this loop. Both equal objects and objects
            // with the same id as an existing classification were removed above.
            ebuilderWorkflowRepository.configDatabase.domainItemClassificationQueries.insertInto(classification)
        }
        for (mcl in moduleDomainItemClassifications) {
            // Module links are replaced rather than inserted, so a repeated sync with the same
            // project and workflow type rewrites the same row.
            ebuilderWorkflowRepository.configDatabase.module_DomainItemClassificationQueries.insertOrReplace(mcl)
        }
        // createMapLayers gives one map service and one map layer for all module links in this
        // batch, plus one selection row per entry in mapLayerSelections.
        ebuilderWorkflowRepository.configDatabase.mapServiceQueries.insertInto(mapLayers.mapService)
        ebuilderWorkflowRepository.configDatabase.mapLayerQueries.insertInto(mapLayers.mapLayer)
        for (mapLayerSelection in mapLayers.mapLayerSelections) {
            ebuilderWorkflowRepository.configDatabase.mapLayerSelectionQueries.insertInto(mapLayerSelection)
        }
    }
    //endregion

    // Get all domain items except workflow comments and line items
    val existingDomainItems = ebuilderWorkflowRepository.workDatabase.domainItemQueries.selectAll().executeAsList()
        .filterNot {
            // Comment and line-item records are excluded here, so they are never treated as
            // outdated, in court, or as a match for an instance.
            it.relateditemtype == DPDDomainItemClassification.WORKFLOW_COMMENTS.domainItemClassificationString
                    || it.relateditemtype == "LineItem"
        }
    // Decides which items are outdated. A synced item whose external id matches no fetched
    // instance is outdated, while an item with a null external id or sync_status "UNSYNCED" never
    // is. A matched item is outdated only when its status differs from the instance's step name,
    // the instance is not a form, and the item's status is not "DRAFT".
    val outdatedDomainItems = existingDomainItems.filter { ebuilderDomainItem ->
        val workflowInstance = workflowInstances.find {
            // Matching compares the guid-formatted instance id with the stored external id.
            it.id.guidFormat() == ebuilderDomainItem.externalid
        }
        val itemExistsOnEBuilderOrLocalDraft =
            ebuilderDomainItem.externalid == null || ebuilderDomainItem.sync_status == "UNSYNCED"
        val itemIsAServerDraft = ebuilderDomainItem.domainitemstatus_id == "DRAFT"
        val isForm =
            workflowInstance?.workflowType?.workflowModuleType == ModuleType.FORM
        val stepNameHasChanged = workflowInstance?.stepName != ebuilderDomainItem.domainitemstatus_id
        if (workflowInstance == null) {
            // item was not found on E-Builder
            !itemExistsOnEBuilderOrLocalDraft
        } else {
            // item was found on E-Builder
            !itemExistsOnEBuilderOrLocalDraft &&
                    stepNameHasChanged &&
                    !isForm &&
                    !itemIsAServerDraft
        }
    }
    // These are items flagged for user action. An instance matching one of them is treated as in
    // court below, even when the filter is not IN_MY_COURT.
    val inCourtItems = existingDomainItems.filter {
        it.requires_user_action == true
    }
    if (!shouldKeepOutdatedItems) {
        // Each launch returns at once, so processing runs alongside the mapping below and may
        // finish after this function returns.
        outdatedDomainItems.forEach { ebuilderDomainItem ->
            launch {
                ebuilderWorkflowRepository.processOutdatedDomainItem(ebuilderDomainItem)
            }
        }
    }

    //region fetch workflow instance locations for precise geometry
    val workflowInstanceLocationsMap: Map<String, Location> =
        if (searchInFilter != EBuilderConfigRepository.SearchInFilter.IN_MY_COURT) {
            // Locations are fetched one instance at a time. An instance with no location gets no
            // entry here, so its geometry and LocationId stay null.
            mutableMapOf<String, Location>().apply {
                workflowInstances.forEach { workflow ->
                    ebuilderWorkflowRepository.fetchWorkflowInstanceLocation(workflow.id)?.let { location ->
                        put(workflow.id, location)
                    }
                }
            }
        } else {
            // With IN_MY_COURT no location is fetched, so every new item built in that mode has no
            // geometry.
            emptyMap()
        }
    //endregion

    return workflowInstances.filterNot { workflow ->
        existingDomainItems.any {
            // An instance is dropped when a stored item has the same guid-formatted id and a
            // status equal to the instance's step name, unless outdated items are kept. For
            // example, a stored item with status "Review" and an instance at step "Review" is
            // skipped, while an instance at step "Approve" is rebuilt.
            it.externalid == workflow.id.guidFormat() &&
                    (it.domainitemstatus_id == workflow.stepName)
        } && !shouldKeepOutdatedItems
    }.map { workflowInstance ->

        // get form definition and create if needed
        var formDefinition = newFormDefinition()
        // The type is looked up by the workflow type's unique id and created in memory when
        // missing. A null workflow type gives an empty-string id.
        val domainItemType = ebuilderWorkflowRepository.configDatabase.domainItemTypeQueries.getById(
            workflowInstance.workflowType?.uniqueId(workflowInstance.projectId)?: ""
        ).safeExecuteAsOneOrNull() ?: createDomainItemType(
            id = workflowInstance.workflowType?.uniqueId(workflowInstance.projectId)?: "",
            name = workflowInstance.workflowType?.name?: "",
            statusName = text(SharedRes.strings.create_status),
            moduleId = workflowInstance.projectId,
            externalId = workflowInstance.workflowType?.uniqueId(workflowInstance.projectId)?: "",
            internalName = workflowInstance.internalName,
            canCreateNew = workflowInstance.workflowType?.canCreateNew?: false
        )
        // inCourt also selects which form definition is looked up and is stored on the relation
        // row at the end.
        val inCourt = inCourtItems.any { it.externalid == workflowInstance.id.guidFormat() }
                || searchInFilter == EBuilderConfigRepository.SearchInFilter.IN_MY_COURT

        // A form with no step name and workflowStatus "DRAFT" gets "DRAFT", and any other form
        // gets "Form". A non-form uses the step name, then the status name, then "OPEN".
        val domainItemStatusId = if (workflowInstance.workflowType?.workflowModuleType== ModuleType.FORM) {
            // check if form is in Draft mode
            if (workflowInstance.stepName != null || workflowInstance.workflowStatus != "DRAFT") "Form" else "DRAFT"
        } else {
            workflowInstance.stepName ?: workflowInstance.status?.name ?: "OPEN"
        }
        // When no row matches this status, type and inCourt, formDefinition stays the fresh one
        // from newFormDefinition(). Its _id is what the attributes and relation below point at.
        ebuilderWorkflowRepository.configDatabase.formDefinitionDomainItemStatusTypeQueries
            .getFormDefinitionByDomainItemStatusAndTypeId(domainItemStatusId, domainItemType._id, inCourt)
            .safeExecuteAsOneOrNull()
            ?.let { formDefinition = it }

        // Links the type both to the project's guid and to "ALL_ACTIVITY_TYPES", each with the
        // user id in the moduleId slot.
        val appDomainItemTypes = listOf(
            Application_DomainItemType(
                applicationId = workflowInstance.projectId.guidFormat(),
                domainItemTypeId = domainItemType._id,
                moduleId = userId,
                isActive = true
            ),
                Application_DomainItemType(
                    applicationId = "ALL_ACTIVITY_TYPES",
                    domainItemTypeId = domainItemType._id,
                    moduleId = userId,
                    isActive = true
                )

        )

        //region precise geometry
        val precisePositionLocation = workflowInstanceLocationsMap[workflowInstance.id]
        // The location's geometry string is stored on a new item and also parsed, so a point
        // position can be written under "location".
        val mapLocationGeometry = precisePositionLocation?.toGeometry()
        val mapGeometry = mapLocationGeometry?.let { MapGeometry.parseJsonGeometry(it) }
        //endregion

        val domainItem =
            ebuilderWorkflowRepository.workDatabase.domainItemQueries.findByExternalId(
                externalId = workflowInstance.id.guidFormat()
            ).safeExecuteAsOneOrNull() ?: DomainItem(
                userId,
                Sequence.nextVal,
                -1L,
                mapLocationGeometry,
                workflowInstance.id,
                domainItemType._id,
                domainItemStatusId,
                null,
                null,
                null,
                null,
                null,
                workflowInstance.dateCreated?.toInstant(TimeZone.UTC)?.toEpochMilliseconds(),
                userId,
                null,
                userId,
                if (searchInFilter != EBuilderConfigRepository.SearchInFilter.IN_MY_COURT) null else userId,
                null,
                null,
                workflowInstance.dueDate?.toInstant(TimeZone.UTC)?.toEpochMilliseconds(),
                null,
                null,
                true,
                ValuesJson(buildJsonObject {
                    // A stored item found by external id is reused as it is, so this values map
                    // and the fields around it apply only when the item is new.
                    put("Name", workflowInstance.name)
                    put("Subject", workflowInstance.subject)
                    put("CurrentStep", workflowInstance.stepName)
                    put(
                        "DueDate",
                        workflowInstance.dueDate?.toInstant(TimeZone.UTC)?.toEpochMilliseconds()
                    )
                    // ProcessDocument falls back to an empty string, while Name stays JSON null
                    // when the instance has no name.
                    put("ProcessDocument", workflowInstance.name ?: "")
                    put("Process", workflowInstance.workflowType?.name)
                    put("Project", workflowInstance.projectName)
                    put(
                        ActivityCoreAttributes.creationDate.property.columnName(),
                        workflowInstance.dateCreated?.toInstant(TimeZone.UTC)?.toEpochMilliseconds()
                    )
                    put(
                        "LocationId",
                        workflowInstanceLocationsMap[workflowInstance.id]?.id
                    )
                    // The "location" key is written only when the geometry parsed and yields point
                    // metadata; otherwise the key is absent.
                    mapGeometry?.toPositionMetaDataOfPointType()?.toJsonString()?.let {
                        put("location", JsonPrimitive(it))
                    }
                }.toMutableMap()),
                null,
                workflowInstance.name,
                null,
                null,
                "COMPLETE",
                workflowInstance.workflowType?.id?.guidFormat() ?: "",
                null,
                null,
                null,
                null,
                "PENDING_DETAILS",
                searchInFilter == EBuilderConfigRepository.SearchInFilter.IN_MY_COURT,
            )

        // searchIn is read from the item's values, whether the item was reused or is new. A
        // missing or non-array value starts from an empty array.
        val oldSearchInList = domainItem.values_json?.valuesMap?.get("searchIn") as? JsonArray ?: JsonArray(
            listOf()
        )
        // Old entries are kept and "ALL" plus the filter name are appended, so nothing already
        // listed is removed.
        val updatedList = buildJsonArray {
            addAll(oldSearchInList)
            add(JsonPrimitive("ALL"))
            add(JsonPrimitive(searchInFilter.name))
        }
        // The item's map is changed in place. When values_json is null, no searchIn is stored.
        domainItem.values_json?.valuesMap?.put("searchIn", updatedList)

        // Status is written only when requires_user_action is false, not when it is true or null,
        // and never for forms.
        if (domainItem.requires_user_action == false) {
            if (workflowInstance.workflowType?.workflowModuleType != ModuleType.FORM) {
                domainItem.values_json?.valuesMap?.put(
                    "Status",
                    JsonPrimitive(workflowInstance.workflowStatus)
                )
            }
        }

        // Only the keys in keysToCopy are taken from the stored item with the same raw instance
        // id, and they overwrite any values on the new map. Other old keys are not carried over.
        if(GlobalState.isWelvavexConnectEnabled()){
            val keysToCopy = setOf("associated_models", "3d_models", "bcf_topic_url")
            existingDomainItems.find { it.externalid == workflowInstance.id }?.let { existing ->
                val oldValuesMap = existing.values_json?.valuesMap
                val newValuesMap = domainItem.values_json?.valuesMap

                if (oldValuesMap != null && newValuesMap != null) {
                    newValuesMap.putAll(oldValuesMap.filterKeys { keysToCopy.contains(it) })
                }
            }
        }

        // Every record puts its status into the FIELD_RELEVANT group.
        val statusGroup = DomainItemStatus_Group(
            domainItemStatusId = domainItemStatusId,
            domainItemStatusGroupId = DomainItemStatusGroupData.Name.FIELD_RELEVANT.id
        )
        // Core attributes plus six fixed, read-only attributes, each with a fresh sequence id and
        // version 0. All of them are tied to the chosen form definition's _id.
        val attributeDefinitions = createCoreAttributes(formDefinition._id, domainItemStatusId) + listOf(
            newAttributeDefinition(
                name = "Name",
                value = workflowInstance.name,
                fieldExternalId = "WorkflowInstance.Name",
                columnName = "Name",
                formDefinitionId = formDefinition._id,
                id = Sequence.nextValStr,
                version = 0L,
                isEditable = false,
            ),
            newAttributeDefinition(
                name = "Subject",
                value = workflowInstance.subject,
                fieldExternalId = "WorkflowInstance.Subject",
                columnName = "Subject",
                formDefinitionId = formDefinition._id,
                id = Sequence.nextValStr,
                version = 0L,
                isEditable = false,
            ),
            newAttributeDefinition(
                name = "Step Name",
                value = workflowInstance.stepName,
                fieldExternalId = "CurrentStep",
                columnName = "CurrentStep",
                formDefinitionId = formDefinition._id,
                id = Sequence.nextValStr,
                version = 0L,
                isEditable = false,
            ),
            newAttributeDefinition(
                name = "Status",
                value = workflowInstance.workflowStatus,
                fieldExternalId = "Status",
                columnName = "Status",
                formDefinitionId = formDefinition._id,
                id = Sequence.nextValStr,
                version = 0L,
                isEditable = false,
            ),
            newAttributeDefinition(
                name = "displayName",
                value = workflowInstance.name,
                fieldExternalId = "ProcessDocument",
                columnName = DomainItemUtil.Property.displayName.columnName(),
                formDefinitionId = formDefinition._id,
                id = Sequence.nextValStr,
                version = 0L,
                isEditable = false,
            ),
            newAttributeDefinition(
                name = "Project",
                value = workflowInstance.projectName,
                fieldExternalId = "Project",
                columnName = "Project",
                formDefinitionId = formDefinition._id,
                id = Sequence.nextValStr,
                version = 0L,
                isEditable = false,
            ),

            )

        // relation between the form definition, the status and the domain item type
        val fdditst = FormDefinitionDomainItemStatusType(
            formDefinitionId = formDefinition._id,
            domainItemStatusId = if (workflowInstance.workflowType?.workflowModuleType == ModuleType.FORM) {
                // check if form is in Draft mode
                if (workflowInstance.workflowStatus != "DRAFT") "Form" else "DRAFT"
            } else {
                // For a non-form this is always domainItemStatusId. A form with a step name and
                // status "DRAFT" gets "DRAFT" here but "Form" above.
                domainItemStatusId
            },
            domainItemTypeId = domainItemType._id,
            inCourt = inCourt
        )

        // The record carries everything built for this instance; nothing in it is written to a
        // database in this function.
        EBuilderWorkflowRepository.UnityRecord(
            formDefinition = formDefinition,
            domainItemType = domainItemType,
            domainItem = domainItem,
            domainItemTypeApplications = appDomainItemTypes,
            statusGroup = statusGroup,
            attributeDefinitions = attributeDefinitions,
            formDefinitionDomainItemStatusType = fdditst
        )
    }
}
