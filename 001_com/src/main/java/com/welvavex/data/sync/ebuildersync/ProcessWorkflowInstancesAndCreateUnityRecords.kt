/*
 * Turns a batch of fetched workflow instances into UnityRecord bundles, after writing the
 * reference data they need and pruning stale local items. Classifications, module links and map
 * layers are derived from the instances' workflow types and go into the config database in one
 * transaction. The work database then drops workflow comment items. Unless outdated items are
 * kept, it also deletes synced items whose instance is missing or has changed step. Each remaining
 * instance is mapped to a domain item type, a form definition, a domain item with a JSON value
 * map, a status group, attribute definitions and a status-to-form link, and the records are
 * returned to the caller.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.DatabaseUtil
import com.welvavex.data.Sequence
import com.welvavex.data.createDomainItemType
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData
import com.welvavex.data.repository.domainitem.DomainItemUtil
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.sync.ebuildersync.EBuilderConfigRepository.SearchInFilter
import com.welvavex.kmp.ebuilder.api.models.workflow.ModuleType
import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowInstance
import com.welvavex.kmp.ebuilder.gis.api.models.Location
import com.welvavex.kmp.util.guidFormat
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.joinAll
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
 * Suspends until every deletion it launches on the receiver scope has joined, so none of those
 * jobs is still running when the records come back.
 */
internal suspend fun CoroutineScope.processWorkflowInstancesAndCreateUnityRecords(
    repository: EBuilderWorkflowRepository,
    workflowInstances: List<WorkflowInstance>,
    existingDomainItemClassifications: Set<DomainItemClassification>,
    shouldKeepOutdatedItems: Boolean,
    searchInFilter: SearchInFilter,
    userId: String,
): List<EBuilderWorkflowRepository.UnityRecord> {
    // Process Reference Data First
    val configDatabase = repository.configDatabase
    // Builds classifications only for workflow types not yet stored. The subtract drops entries
    // equal to an existing one, and the id filter also drops any whose id matches an existing
    // entry even when other fields differ. Instances without a workflowType are skipped.
    val domainItemClassifications = workflowInstances.mapNotNull {
        it.workflowType?.let { workflowType -> Pair(workflowType, it.projectId) }
    }.distinctBy {
        // The key pairs the id derived from the type and project with the type itself, so
        // instances sharing both collapse into one classification.
        Pair(it.first.uniqueId(it.second), it.first)
    }.map { pair ->
        pair.first.toDomainClassification(
            "EBUILDER_CORE_FORM_DEFINITION",
            pair.first.canCreateNew,
            pair.second,
            true
        )
    }.subtract(existingDomainItemClassifications).filter { dic ->
        existingDomainItemClassifications.firstOrNull { it.id == dic.id } == null
    }

    // Keeps one (unique id, project id) pair per instance that has a workflow type, duplicates
    // included; they are removed when the module links are built.
    val workflowDomainItemTypes = workflowInstances.mapNotNull { instance ->
        instance.workflowType?.let { workflowType -> Pair(workflowType.uniqueId(instance.projectId), instance.projectId) }
    }

    // One link per distinct pair, using the raw projectId as application id, all with sort order
    // 1.
    val moduleDomainItemClassifications = workflowDomainItemTypes.distinct().map {
        Module_DomainItemClassification(
            application_id = it.second,
            domainitemclassification_id = it.first,
            sortOrder = 1L
        )
    }

    val mapLayerInfo = createMapLayers(moduleDomainItemClassifications)

    // Classifications, module links and map layer rows are written in a single config transaction;
    // module links use insertOrReplace, so an existing link is replaced.
    configDatabase.transaction {
        domainItemClassifications.forEach { dic ->
            configDatabase.domainItemClassificationQueries.insertInto(dic)
        }

        moduleDomainItemClassifications.forEach { mdic ->
            configDatabase.module_DomainItemClassificationQueries.insertOrReplace(mdic)
        }

        configDatabase.mapServiceQueries.insertInto(mapLayerInfo.mapService)
        configDatabase.mapLayerQueries.insertInto(mapLayerInfo.mapLayer)
        mapLayerInfo.mapLayerSelections.forEach {
            configDatabase.mapLayerSelectionQueries.insertInto(it)
        }
    }

    val workDb = repository.workDatabase
    // The async is awaited at once, so the comment ids are known before the work transaction
    // starts.
    val commentDomainIds = async { workDb.commentDomainItemIds() }.await()
    workDb.transaction {
        // The relationship delete runs only when comment ids exist; the comment items are then
        // removed by related item type in the same transaction.
        if (commentDomainIds.isNotEmpty()) {
            workDb.domainItemRelationshipQueries.deleteByChildDomainItems(commentDomainIds)
        }
        workDb.domainItemQueries.deleteByRelatedItemType(DPDDomainItemClassification.WORKFLOW_COMMENTS.domainItemClassificationString)
    }

    // Synced items whose workflow instance is gone or has moved to another step are outdated
    val allExistingFieldRelevantItems = workDb.domainItemQueries.selectAll().executeAsList()
    val outdatedDomainItems = allExistingFieldRelevantItems.filter { di ->
        val isNotADraft = di.externalid != null && di.sync_status == "SYNCED"
        // With no matching instance, firstOrNull yields null and null != false is true, so the
        // item is outdated. For example, status Review with step Approve gives true != false,
        // which is outdated, while an equal step and status gives false.
        val isOutdated = workflowInstances.firstOrNull {
            it.id.guidFormat() == di.externalid
        }?.run {
            stepName != di.domainitemstatus_id
        } != false
        // Items in DRAFT or Form status are never counted as outdated, whatever their instance
        // looks like.
        val isValidStatus = di.domainitemstatus_id != "DRAFT" && di.domainitemstatus_id != "Form"

        isNotADraft && isOutdated && isValidStatus
    }
    // Taken from the snapshot read before deletions, so outdated items deleted below still supply
    // their requires_user_action flag when records are built.
    val inCourtDomainItems = allExistingFieldRelevantItems.filter { di ->
        di.requires_user_action == true
    }
    if (shouldKeepOutdatedItems.not()) {
        outdatedDomainItems.map {
            // Each deletion runs as a child of the receiver scope. All deletions finish before
            // the records are built.
            launch {
                repository.processWorkflowInstancesDeleteBlock(it)
            }
        }.joinAll()
    }

    // Locations are fetched one instance at a time, and only for filters other than IN_MY_COURT.
    // Instances with no location are left out of the map and later get a null geometry.
    val workflowInstanceLocationMap: Map<String, Location> = if (searchInFilter == SearchInFilter.IN_MY_COURT) emptyMap() else buildMap {
        workflowInstances.forEach { workflowInstance ->
            repository.fetchWorkflowInstanceLocation(workflowInstance.id)?.run {
                put(workflowInstance.id, this)
            }
        }
    }

    // The value named existingDomainItem is true when no stored item has this instance's formatted
    // id with its step as status. An instance already stored at its current step is skipped unless
    // shouldKeepOutdatedItems is set, in which case every instance passes.
    val filteredInstances = workflowInstances.filter { workflowInstance ->
        val existingDomainItem = allExistingFieldRelevantItems.none {
            it.externalid == workflowInstance.id.guidFormat() && it.domainitemstatus_id == workflowInstance.stepName
        }
        existingDomainItem || shouldKeepOutdatedItems
    }

    return filteredInstances.map { workflowInstance ->
        var formDefinition = newFormDefinition()

        // Uses the stored type for the instance's unique id, or builds a new one when none exists.
        // A missing workflowType makes the id an empty string, and a new type takes its initial
        // status from the shared create_status string.
        val existingDomainItemType = DatabaseUtil.safeExecuteAsOneOrNull(
            configDatabase.domainItemTypeQueries.getById(
                workflowInstance.workflowType?.uniqueId(workflowInstance.projectId) ?: ""
            )
        ) ?: createDomainItemType(
            _id = workflowInstance.workflowType?.uniqueId(workflowInstance.projectId) ?: "",
            description = workflowInstance.workflowType?.name ?: "",
            application_id = workflowInstance.projectId,
            domain_item_classification_id = workflowInstance.workflowType?.uniqueId(workflowInstance.projectId) ?: "",
            internal_name = workflowInstance.internalName,
            can_create_new = workflowInstance.workflowType?.canCreateNew ?: false,
            initialstatus_id = SharedRes.strings.create_status.text()
        )

        // Reads the flag from the snapshot item with the same formatted external id; no match or a
        // null flag gives false.
        val requiresUserAction = inCourtDomainItems.firstOrNull {
            it.externalid == workflowInstance.id.guidFormat()
        }?.requires_user_action ?: false
        // Under IN_MY_COURT every instance counts as in court, whatever the stored flag says.
        val inCourt = requiresUserAction || searchInFilter == SearchInFilter.IN_MY_COURT
        // FORM types get DRAFT only when there is no step and the workflow status is DRAFT, and
        // Form otherwise. Other types use the step, then the status name, then OPEN; a non-form
        // instance with no step and status name Closed gets Closed.
        val domainItemStatusId =
            if (workflowInstance.workflowType?.workflowModuleType == ModuleType.FORM) {
                if (workflowInstance.stepName == null && workflowInstance.workflowStatus == "DRAFT") {
                    "DRAFT"
                } else {
                    "Form"
                }
            } else {
                workflowInstance.stepName ?: workflowInstance.status?.name ?: "OPEN"
            }

        // The lookup is keyed by status, type id and the in-court flag, so one status can resolve
        // to different form definitions for in-court and other items.
        DatabaseUtil.safeExecuteAsOneOrNull(
            configDatabase.formDefinitionDomainItemStatusTypeQueries.getFormDefinitionByDomainItemStatusAndTypeId(
                domainItemStatusId = domainItemStatusId,
                domainItemTypeId = existingDomainItemType._id,
                requiresUserAction = inCourt
            )
        )?.apply {
            formDefinition = this
        }

        // The application id here is the GUID-formatted project id, unlike the raw project id used
        // in the module links.
        val appDomainItemType = Application_DomainItemType(
            application_id = workflowInstance.projectId.guidFormat(),
            domainitemtype_id = existingDomainItemType._id,
            user_id = userId,
            parent = true
        )

        val location = workflowInstanceLocationMap[workflowInstance.id]
        val geometryStr = location?.toGeometry()
        // Geometry JSON is parsed only when the location produced one; its centre and spatial
        // reference fill the location entry of the value map.
        val mapGeometry = geometryStr.let {
            if (it != null) MapGeometry.parseJsonGeometry(it) else null
        }

        // An item already stored under the formatted external id is reused as it is, keeping its
        // status, dates and values; only searchIn and possibly Status are updated below. Otherwise
        // a new item is built with a fresh sequence id.
        val domainItem = DatabaseUtil.safeExecuteAsOneOrNull(
            workDb.domainItemQueries.findByExternalId(
                workflowInstance.id.guidFormat()
            )
        ) ?: DomainItem(
            userId,
            Sequence.nextVal,
            -1L,
            geometryStr,
            workflowInstance.id,
            existingDomainItemType._id,
            domainItemStatusId,
            null,
            null,
            null,
            null,
            null,
            workflowInstance.dateCreated?.let {
                // dateCreated and dueDate are local date-times read as UTC before conversion to
                // epoch milliseconds.
                it.toInstant(TimeZone.UTC).toEpochMilliseconds()
            },
            userId,
            null,
            userId,
            if (searchInFilter == SearchInFilter.IN_MY_COURT) userId else null,
            null,
            null,
            workflowInstance.dueDate?.let {
                it.toInstant(TimeZone.UTC).toEpochMilliseconds()
            },
            null,
            null,
            true,
            ValuesJson(valuesMap = buildJsonObject {
                // Null instance fields are stored as JSON null; ProcessDocument falls back to an
                // empty string instead.
                put("Name", workflowInstance.name)
                put("Subject", workflowInstance.subject)
                put("CurrentStep", workflowInstance.stepName)
                put("DueDate", workflowInstance.dueDate?.let {
                    it.toInstant(TimeZone.UTC).toEpochMilliseconds()
                })
                put("ProcessDocument", workflowInstance.name ?: "")
                put("Process", workflowInstance.workflowType?.name)
                put("Project", workflowInstance.projectName)
                put("LocationId", location?.id)
                if (mapGeometry != null) {
                    put("location", buildJsonObject {
                        put("x", mapGeometry.centre.x)
                        put("y", mapGeometry.centre.y)
                        // rawX and rawY repeat the centre coordinates, so both pairs hold the same
                        // values.
                        put("rawX", mapGeometry.centre.x)
                        put("rawY", mapGeometry.centre.y)
                        put("source", "Unity_Construct")
                        put("spatialReference", mapGeometry.spatialReference.id)
                    })
                }
            }.toMap(mutableMapOf())),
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
            searchInFilter == SearchInFilter.IN_MY_COURT
        )

        // Append List instead of overwriting it
        domainItem.run {
            // Uses any existing searchIn array, or starts from an empty one; a value that is not
            // an array is treated as empty and overwritten.
            val currentSearchIn = domainItem.values_json?.valuesMap?.get("searchIn") as? JsonArray ?: buildJsonArray { }
            val newSearchIn = buildJsonArray {
                addAll(currentSearchIn)
                // ALL and the filter name are appended without deduplication. An empty list with
                // IN_MY_COURT becomes [ALL, IN_MY_COURT], and a second run with the same filter
                // appends both again.
                add(JsonPrimitive("ALL"))
                add(JsonPrimitive(searchInFilter.name))
            }
            // The value map of a new item was copied into a mutable map, so this put works; an
            // item without values_json is left unchanged.
            domainItem.values_json?.valuesMap?.put(
                "searchIn",
                newSearchIn
            )

            // Status is written only when requires_user_action is exactly false, so a null flag
            // skips it, and never for FORM types.
            if (domainItem.requires_user_action == false) {
                if (workflowInstance.workflowType?.workflowModuleType != ModuleType.FORM) {
                    domainItem.values_json?.valuesMap?.put(
                        "Status",
                        JsonPrimitive(workflowInstance.workflowStatus)
                    )
                }
            }
        }

        // Each record's status is placed in the FIELD_RELEVANT group.
        val domainItemStatuses = DomainItemStatus_Group(
            domainitemstatus_id = domainItemStatusId,
            group_id = DomainItemStatusGroupData.Name.FIELD_RELEVANT.id
        )

        // Core attributes for the form definition id come first, followed by five instance
        // attributes. Each one takes a new sequence id and sort order 0 and is visible; this@run
        // is the form definition id.
        val attributeDefinitions = formDefinition._id.run {
            createCoreAttributes(this) + listOf(
                newAttributeDefinition(
                    aliasName = "Name",
                    columnName = "Name",
                    defaultValue = workflowInstance.name,
                    description = "WorkflowInstance.Name",
                    formdefinition = this@run,
                    id = Sequence.nextValStr,
                    sortOrder = 0L,
                    visibility = true,
                ),
                newAttributeDefinition(
                    aliasName = "Subject",
                    columnName = "Subject",
                    defaultValue = workflowInstance.subject,
                    description = "WorkflowInstance.Subject",
                    formdefinition = this@run,
                    id = Sequence.nextValStr,
                    sortOrder = 0L,
                    visibility = true,
                ),
                newAttributeDefinition(
                    aliasName = "Step Name",
                    columnName = "CurrentStep",
                    defaultValue = workflowInstance.stepName,
                    description = "CurrentStep",
                    formdefinition = this@run,
                    id = Sequence.nextValStr,
                    sortOrder = 0L,
                    visibility = true,
                ),
                newAttributeDefinition(
                    aliasName = "Status",
                    columnName = "Status",
                    defaultValue = workflowInstance.workflowStatus,
                    description = "Status",
                    formdefinition = this@run,
                    id = Sequence.nextValStr,
                    sortOrder = 0L,
                    visibility = true,
                ),
                newAttributeDefinition(
                    aliasName = "displayName",
                    columnName = DomainItemUtil.Property.displayName.columnName(),
                    defaultValue = workflowInstance.name,
                    description = "ProcessDocument",
                    formdefinition = this@run,
                    id = Sequence.nextValStr,
                    sortOrder = 0L,
                    visibility = true,
                ),
            )
        }

        val formDefinitionDomainItemStatusType = FormDefinitionDomainItemStatusType(
            formDefinitionId = formDefinition._id,
            domainItemStatusId = when (workflowInstance.workflowType?.workflowModuleType) {
                // This status is derived apart from domainItemStatusId. A FORM with step Review
                // and workflow status DRAFT gets item status Form but link status DRAFT, and a
                // non-form instance with no step gets DRAFT here while its item falls back to the
                // status name or OPEN.
                ModuleType.FORM -> if (workflowInstance.workflowStatus == "DRAFT") "DRAFT" else "Form"
                else -> if (workflowInstance.stepName == null) "DRAFT" else domainItemStatusId
            },
            domainItemTypeId = existingDomainItemType._id,
            requiresUserAction = inCourt
        )

        // appDomainItemTypes holds only the single link built above.
        EBuilderWorkflowRepository.UnityRecord(
            formDefinition = formDefinition,
            domainItemType = existingDomainItemType,
            domainItem = domainItem,
            appDomainItemTypes = listOf(appDomainItemType),
            domainItemStatusGroup = domainItemStatuses,
            attributeDefinitions = attributeDefinitions,
            formDefinitionDomainItemTypeStatusRelationship = formDefinitionDomainItemStatusType
        )
    }
}
