/*
 * Converts Pelnetix work orders and their entities into local DomainItem rows and prunes local
 * rows the server no longer returns. convertPelnetixWorkorderToDomainItems builds one parent item
 * per work order, merging instructions, comments, costs and tasks looked up by work order id. It
 * returns those items without saving them. convertWorkOrderEntitiesToAssociatedAssets then finds
 * each parent by server_id, builds "GeoServices" child items and relationships through the parent
 * type's assetToInspect attribute, prunes stale children, and bulk-inserts the result, so parents
 * must already be stored first. Reuse of internalid from existing local rows keeps repeated syncs
 * from duplicating items.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import com.esri.core.geometry.Point
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import com.welvavex.data.sync.cityworkssync.AllActivitySync
import com.welvavex.data.sync.cityworkssync.SERVICEREQUEST_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.INSPECTION_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.PELNETIX_DEFAULT_SPATIAL_REFERENCE_ID
import com.esri.core.geometry.SpatialReference
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.PrefUtils
import com.welvavex.data.Sequence
import com.welvavex.data.UserPrefUtils
import com.welvavex.data.WorkDatabaseUtil
import com.welvavex.data.WorkDatabaseUtil.deleteDomainItemTree
import com.welvavex.data.WorkDatabaseUtil.insertDomainItemRelationShip
import com.welvavex.data.WorkDatabaseUtil.insertDomainItems
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.parseToLatestPositionMetaDataFormat
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.DomainItemDataHelper.Companion.get
import com.welvavex.data.repository.domainitem.DomainItemDataHelper.Companion.set
import com.welvavex.data.repository.domainitem.DomainItemRelationshipType
import com.welvavex.data.repository.domainitem.Status
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.repository.domainitem.mainDomainItem
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.sync.cityworkssync.ShortCodes
import com.welvavex.data.sync.cityworkssync.UniversalCustomFieldsConfig
import com.welvavex.data.sync.cityworkssync.WorkorderAllAttributes
import com.welvavex.data.sync.cityworkssync.costs.domainitem.setWorkOrderEquipmentCosts
import com.welvavex.data.sync.cityworkssync.costs.domainitem.setWorkorderLaborCosts
import com.welvavex.data.sync.cityworkssync.costs.domainitem.setWorkOrderMaterialCost
import com.welvavex.data.sync.cityworkssync.PELNETIX_WORKORDER_RESOLUTION_DOMAIN_KEY
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.WOTask
import com.welvavex.kmp.pelnetix.api.models.WorkOrderBase
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderMaterialCost
import com.welvavex.kmp.pelnetix.api.models.workorder.WOCustField
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.WorkOrderEntity
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.info
import com.welvavex.unity.api.model.CommentsJson
import com.welvavex.work.WorkDatabase
import tables.DomainItem
import tables.DomainItemRelationship
import tables.pelnetix.CWEntity
import tables.forms.DomainValue
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import unnamed.PLATFORM_NAME

/**
 * Turns Pelnetix work orders and their entities into local domain items and relationships, and
 * deletes local copies the server no longer returns.
 */
class WorkOrdersDomainItemUtil(
    private val configCache: ConfigCacheInterface,
    private val customFieldConfig: CustomFieldConfigInterface,
    private val workOrderTasks: WorkOrderTasksInterface,
    val credentialsServiceInterface: CredentialsServiceInterface,
) : WorkOrdersDomainItemUtilInterface, DbClient {
    /**
     * Injected lazily: configDatabase supplies templates, domain values and entity types, while
     * workDatabase holds the synced domain items and relationships.
     */
    private val configDatabase: ConfigDatabase by injectDB()
    private val workDatabase: WorkDatabase by injectDB()

    /**
     * Decodes a CodeDesc JSON string kept in user prefs; a missing or blank pref gives null, and
     * text that is not valid CodeDesc JSON makes decodeFromString throw.
     */
    override fun getWorkOrderStartStatus(): CodeDesc? =
        UserPrefUtils.getStringPref("pk_pelnetix_wo_start_status", "")
            .takeIf { it.isNotBlank() }
            ?.let { Json.decodeFromString(CodeDesc.serializer(), it) }

    /**
     * Same pattern as the start status, read from the end-status pref key.
     */
    override fun getWorkOrderEndStatus(): CodeDesc? =
        UserPrefUtils.getStringPref("pk_pelnetix_wo_end_status", "")
            .takeIf { it.isNotBlank() }
            ?.let { Json.decodeFromString(CodeDesc.serializer(), it) }

    /**
     * Column names are the enum constant names, in declaration order.
     */
    override fun getWorkorderAttributeColumns(): List<String> =
        WorkorderAllAttributes.entries.map { it.name }

    /**
     * Used both to tag parent items and to query them back, so a different value would stop
     * findPelnetixWorkOrders from seeing rows stored under the old one.
     */
    val WORKORDER_RELATED_ITEM_TYPE = "Classification:${ShortCodes.CWW.shortCode}"

    /**
     * Only COMPLETE items of the work order related type; this list drives both internalid reuse
     * during conversion and the deletion candidates in validateAndRemoveWorkorders.
     */
    override fun findPelnetixWorkOrders(): List<DomainItem> = workDatabase.domainItemQueries
        .findByRelatedItemTypeAndStatus(
            WORKORDER_RELATED_ITEM_TYPE,
            "COMPLETE"
        ).executeAsList()

    /**
     * Runs on the IO dispatcher because executeAsList blocks; "GeoServices" is the related item
     * type that makeChildDomainItem gives to asset children.
     */
    override suspend fun findDeletedChildDomainItemFromWorkOrders(): List<DomainItem> {
        return withContext(Dispatchers.IO){
            workDatabase.domainItemQueries.findDeletedAssociatedAssetsWithRelatedItemTypeOf(
                "GeoServices", WORKORDER_RELATED_ITEM_TYPE
            ).executeAsList()
        }
    }

    /**
     * The same query runs once per related item type inside one transaction, and the three result
     * lists are concatenated in set iteration order.
     */
    override suspend fun findUnlinkedChildDomainItemFromWorkOrders(): List<DomainItem> {
        return withContext(Dispatchers.IO){
            workDatabase.transactionWithResult {
                setOf(
                    INSPECTION_RELATED_ITEM_TYPE,
                    WORKORDER_RELATED_ITEM_TYPE,
                    SERVICEREQUEST_RELATED_ITEM_TYPE
                ).flatMap { relatedItemType ->
                    workDatabase.domainItemQueries.findDeletedWorkActivitiesWithRelatedItemTypeOf(
                        relatedItemType,
                        WORKORDER_RELATED_ITEM_TYPE
                    ).executeAsList()
                }
            }
        }
    }

    /**
     * A null map is left alone; otherwise completedBySid is overwritten with the employee sid as a
     * JSON string, or JSON null when there is no sid.
     */
    override fun updateOnWorkOrderCompleteStatus(valueJsonMap: MutableMap<String, JsonElement>?) {
        valueJsonMap?.put(
            "completedBySid",
            Json.encodeToJsonElement(String.serializer().nullable, credentialsServiceInterface.getPelnetixEmployeeSid())
        )
    }

    /**
     * Each work order is serialized whole into a JSON object, then derived fields are added and
     * the status attribute is removed before the map becomes the item's values JSON. Missing
     * entries in the per-id maps simply skip that enrichment.
     */
    override fun convertPelnetixWorkorderToDomainItems(
        userId: String,
        workorders: List<WorkOrderBase>,
        instructions: MutableMap<String, String?>,
        comments: MutableMap<String, String?>,
        relatedBaseUrl: String,
        laborCostMap: MutableMap<String, List<WorkOrderLaborCost>?>,
        equipmentCostMap: MutableMap<String, List<WorkOrderEquipmentCost>?>,
        materialCostMap: MutableMap<String, List<WorkOrderMaterialCost>?>,
        workorderTaskMap: MutableMap<String, List<WOTask>?>,
        queryId: Int?,
    ): List<DomainItem> {
        info("Converting pelnetix workorder to domain items, totalWorkorders : ${workorders.size}")
        val domainItems: MutableList<DomainItem> = mutableListOf()

        // Template ids are keyed as strings to match woTemplateId; a work order whose template has
        // no entry gets an empty type id through orEmpty.
        val templateIdToDomainItemTypeId =
            configDatabase.cW_WOTemplateBaseQueries.selectAll().executeAsList()
                .associate { it.woTemplateId.toString() to it.workOrderTypeId }

        // Loaded once per call and shared by every getResolutionCode lookup below.
        val resolutionDomainValues =
            configDatabase.domainValueQueries.getDomainValuesByDomainName(PELNETIX_WORKORDER_RESOLUTION_DOMAIN_KEY)
                .executeAsList()

        // Fetched once; each work order then does a linear find over this list, so cost grows with
        // local count times server count.
        val localWorkOrders = findPelnetixWorkOrders()
        // Both storeroom flags are read once and only affect material cost handling.
        val isStoreroomLicensed = ConfigDatabaseUtil.isStoreroomLicensed(credentialsServiceInterface.getUserId())
        val isStoreroomEnabled = UserPrefUtils.getBooleanPref("pk_storeroom_enabled", false)
        workorders.forEach { workorder ->
            val workorderId = workorder.workOrderId
            // A match means the rebuilt item takes over the local row's internalid instead of
            // creating a second row for the same work order.
            val existingDomainItem = localWorkOrders.find { it.externaldomainitemid == workorderId }
            val valuesMap =
                Json.encodeToJsonElement(WorkOrderBase.serializer(), workorder).jsonObject.toMutableMap()
            // The raw resolution is replaced by the matching domain value id, or "" when nothing
            // matches.
            valuesMap["resolution"] =
                JsonPrimitive(getResolutionCode(resolutionDomainValues, workorder))
            //Pelnetix url
            valuesMap["cw_url"] =
                JsonPrimitive("${UnityApiConfiguration.pelnetixBaseURL}apps/respond/work-order/edit/$workorderId")
            valuesMap["cw_elm_url"] =
                JsonPrimitive("${UnityApiConfiguration.pelnetixBaseURL}apps/respond/work-order/edit/$workorderId/elm;type=wo")
            valuesMap["instruction"] =
                JsonPrimitive(instructions[workorderId])
            // The status attribute is dropped from the values JSON; the status goes to
            // mainDomainItem as its own argument, with "-1" when the server sends none.
            valuesMap.remove(WorkorderAllAttributes.work_order_status.maintainApiName)
            val x = workorder.woXCoordinate
            val y = workorder.woYCoordinate
            // The spatial reference id comes from prefs, with the Pelnetix default when the pref
            // is unset, and is reread for every work order.
            val wkId = PrefUtils(false).getLongPref("pk_pelnetix_spatial_reference_id", PELNETIX_DEFAULT_SPATIAL_REFERENCE_ID.toLong())
            // Geometry is built only when both coordinates are present; with either one missing
            // the geometry argument is null.
            val mapGeometry = if (x != null && y != null) {
                MapGeometry.create(Point(x, y), SpatialReference.create(wkId.toInt()))
            } else {
                null
            }
            // The boolean passed after the status is true only for a work order with no local copy
            // that arrived through the default user query.
            val domainItem =
                mainDomainItem(
                    existingDomainItem?.internalid ?: Sequence.nextVal,
                    0,
                    templateIdToDomainItemTypeId[workorder.woTemplateId]
                        .orEmpty(),
                    workorder.status ?: "-1",
                    existingDomainItem == null && queryId == AllActivitySync.DEFAULT_USER_QUERY_ID,
                    "COMPLETE",
                    "SYNCED",
                    userId,
                    mapGeometry?.formatJsonGeometry(),
                    workorderId,
                    null,
                    null,
                    null,
                    -1,
                    workorder.text1,
                    null,
                    null,
                    null,
                    null,
                    userId,
                    null,
                    null,
                    null,
                    null,
                    workorder.workOrderSid?.toString(),
                    ValuesJson(valuesMap as MutableMap<String?, JsonElement?>),
                    null,
                    workorderId,
                    relatedBaseUrl,
                    workorderId,
                    WORKORDER_RELATED_ITEM_TYPE,
                    null,
                    null,
                    null,
                    null,
                    true,
                ).also { domainItem ->

                    val parsedMetadata = parseToLatestPositionMetaDataFormat(workorder.metadata)
                    // Server metadata wins when it parses. Otherwise metadata is built by hand
                    // when at least one coordinate exists: x=100.0 and y=200.0 give x, rawX =
                    // 100.0, y, rawY = 200.0, spatialReference = wkId, and the geometry is
                    // interpolated as text.
                    if (parsedMetadata != null) {
                        domainItem.set("metadata", parsedMetadata)
                    } else if (x != null || y != null) {
                        domainItem.set("metadata", """
                                        {
                                        "data": [ 
                                        {
                                            "x": $x,
                                            "y": $y,
                                            "rawX": $x,
                                            "rawY": $y,
                                            "source": "${PLATFORM_NAME.name}_Maintain",
                                            "spatialReference": $wkId
                                            }
                                            ],
                                            "geometry" : "${mapGeometry?.formatJsonGeometry()}"
                                        }
                        """.trimIndent())
                    }

                    // Null or blank comments are skipped; a non-blank one becomes a single-entry
                    // comment list.
                    val comment = comments[workorderId]
                    if (!comment.isNullOrBlank())
                        domainItem.setWorkorderComments(comment)

                    // Each cost list is attached only when the map holds a non-empty list for this
                    // work order.
                    val laborCost = laborCostMap[workorderId].orEmpty()
                    if (laborCost.isNotEmpty())
                        domainItem.setWorkorderLaborCosts(laborCost)

                    val equipmentCost = equipmentCostMap[workorderId].orEmpty()
                    if (equipmentCost.isNotEmpty())
                        domainItem.setWorkOrderEquipmentCosts(equipmentCost)

                    // Material costs also take the storeroom license and preference flags read
                    // above.
                    val materialCost = materialCostMap[workorderId].orEmpty()
                    if (materialCost.isNotEmpty())
                        domainItem.setWorkOrderMaterialCost(materialCost, isStoreroomLicensed, isStoreroomEnabled)

                    // Tasks are delegated to the injected task helper, which writes them onto this
                    // same item.
                    val workorderTask = workorderTaskMap[workorderId].orEmpty()
                    if (workorderTask.isNotEmpty())
                        workOrderTasks.setWorkOrderTask(domainItem, workorderTask)
                }

            domainItems.add(domainItem)
        }

        return domainItems
    }

    /**
     * Children are matched to parents by comparing server_id with workOrderSid as a string, so
     * parents converted by the method above must already be stored with their server ids.
     */
    override fun convertWorkOrderEntitiesToAssociatedAssets(
        userId: String,
        parentDomainItems: List<DomainItem>,
        workOrderEntities: List<WorkOrderEntity>,
        queryId: Int?
    ) {
        info("Converting workorder entities to associated assets")

        val childDomainItems: MutableList<DomainItem> = mutableListOf()
        // Keeps entities with a non-blank featureType whose featureId is null or nonzero:
        // featureId 0 is dropped, while a null featureId with featureType "Pipe" is kept. The
        // filtered list is also what pruning compares against.
        val filteredCwQueryResults = workOrderEntities.filter {
            (it.featureId == null || it.featureId != 0) && it.featureType.isNullOrBlank().not()
        }
        // Entities are grouped so each parent is looked up once per work order rather than once
        // per entity.
        val workOrderSidToEntityMap = filteredCwQueryResults.groupBy { it.workOrderSid }

        val newDomainItemRelationships: MutableList<DomainItemRelationship> = mutableListOf()
        val assetToInspectAttributeList = mutableListOf<AttributeDefinitionData>()
        // Entity types with layer names are loaded once and passed to every makeChildDomainItem
        // call.
        val allEntityTypesWithLayerName = configDatabase.cWEntityQueries.findAllEntityTypesWithLayerName().executeAsList()
        workOrderSidToEntityMap.forEach { (workOrderSid, entityItems) ->
            parentDomainItems.find { it.server_id == workOrderSid?.toString() }?.let { parentDomainItem ->
                    val parentDomainItemTypeId = parentDomainItem.domainitemtype_id
                    // The cache key pairs the type id with requires_user_action. When that type
                    // has no assetToInspect attribute, this work order's entities are skipped.
                    val assetToInspectAttribute = configCache.attributeDefinitionsByDomainItemTypeCache[
                        parentDomainItem.domainitemtype_id to (parentDomainItem.requires_user_action == true)
                    ].orEmpty().values.find {
                        it.columnName == "assetToInspect"
                    } ?: return@forEach
                    // The attribute is collected even if no child type is found below, and the
                    // same attribute can be added once per parent sharing a type, so pruning may
                    // run more than once for it.
                    assetToInspectAttributeList.add(assetToInspectAttribute)
                    // Only the first child type id is used; with none, this work order's entities
                    // produce no children.
                    val childDomainItemTypeId =
                        ConfigDatabaseUtil.getChildDomainItemTypeIds(parentDomainItemTypeId, assetToInspectAttribute.id).firstOrNull()

                    childDomainItemTypeId?.let {
                        entityItems.forEach { entityItem ->
                            val associatedDomainItem =
                                makeChildDomainItem(childDomainItemTypeId, entityItem, parentDomainItem, userId, allEntityTypesWithLayerName)

                            // Each relationship links the child's internalid to the parent's
                            // internalid through the assetToInspect attribute id, with
                            // relationship type Null and status COMPLETE.
                            val newRelationship = DomainItemRelationship(
                                associatedDomainItem.internalid,
                                DomainItemRelationshipType.Null.ordinal.toLong(),
                                assetToInspectAttribute.id,
                                parentDomainItem.internalid,
                                "COMPLETE"
                            )

                            newDomainItemRelationships.add(newRelationship)
                            childDomainItems.add(associatedDomainItem)
                        }
                    }
            }
        }

        // Validate and remove outdated child domain items
        assetToInspectAttributeList.forEach {
            // Pruning runs before the inserts, so it only judges rows already stored. Children
            // matching the current entities survive it, and the inserts below write them again
            // under their reused ids.
            validateAndRemoveChildItems(filteredCwQueryResults, it.id, queryId)
        }

        childDomainItems.forEach {
            // Every child gets the sync time in epoch seconds, read from the clock for each item.
            it.set("lastSyncedTime", Clock.System.now().epochSeconds)
        }

        // One transaction, so the children and their relationships are written together or not at
        // all.
        workDatabase.apply {
            transaction {
                // Insert all domain items in bulk
                this@apply.insertDomainItems(childDomainItems)
                // Insert all child relationships in bulk
                this@apply.insertDomainItemRelationShip(newDomainItemRelationships)
            }
        }
    }

    /**
     * Missing coordinates become 0.0, so a child always gets a point geometry, at the origin when
     * the entity has no position.
     */
    private fun makeChildDomainItem(
        childDomainItemTypeId: String,
        entity: WorkOrderEntity,
        parentDomainItem: DomainItem,
        userId: String,
        allEntityTypesWithLayerName: List<CWEntity>
    ): DomainItem {
        val x = entity.x?.toDouble() ?: 0.0
        val y = entity.y?.toDouble() ?: 0.0
        val wkId = PrefUtils(false).getLongPref("pk_pelnetix_spatial_reference_id", PELNETIX_DEFAULT_SPATIAL_REFERENCE_ID.toLong())
        val mapGeometry =
            MapGeometry.create(Point(x, y), SpatialReference.create(wkId.toInt()))

        // For entityType WMAIN and entitySid 42 the link ends in
        // asset-details?EntityType=WMAIN&EntitySids=42; null values render as the text "null".
        val url = "${UnityApiConfiguration.pelnetixBaseURL}apps/respond/gis/" +
            "asset-details?EntityType=${entity.entityType}&EntitySids=${entity.entitySid}"

        // Null entity fields are stored as "", 0 or false, so pruning later reads a missing
        // featureId as 0.
        val valuesMap = mutableMapOf<String?, JsonElement?>(
            "entityUid" to JsonPrimitive(entity.entityUid ?: ""),
            "entitySid" to JsonPrimitive(entity.entitySid ?: 0),
            "entityType" to JsonPrimitive(entity.entityType ?: ""),
            "featureUid" to JsonPrimitive(entity.featureUid ?: ""),
            "featureId" to JsonPrimitive(entity.featureId ?: 0),
            "featureType" to JsonPrimitive(entity.featureType ?: ""),
            "workOrderSid" to JsonPrimitive(entity.workOrderSid ?: 0L),
            "workCompleted" to JsonPrimitive(entity.workCompleted ?: false),
            "cw_url" to JsonPrimitive(url),
            "parentDomainItemTypeId" to JsonPrimitive(parentDomainItem.domainitemtype_id),
            "ASSET_SYNC_STATUS" to JsonPrimitive("SYNCED")
        )
        debug(
            "MakeChildDomainItem WorkOrderId - ${entity.workOrderSid} - " +
                "ParentDomainItem $parentDomainItem"
        )

        // An existing GeoServices child of the same parent with equal entitySid and entityUid
        // keeps its internalid, so re-syncing replaces it instead of adding another row.
        val existingChild = workDatabase.domainItemQueries
            .findChildrenByDomainItemId(parentDomainItem.internalid).executeAsList()
            .find {
                it.relateditemtype == "GeoServices" &&
                    it.get("entitySid") == entity.entitySid?.toLong() &&
                    it.get("entityUid") == entity.entityUid
            }

        // workCompleted true selects the complete status id; false or null selects the
        // not-completed one.
        return mainDomainItem(
            existingChild?.internalid ?: Sequence.nextVal,
            0,
            childDomainItemTypeId,
            if (entity.workCompleted == true) {
                WorkOrderConfigurations.assetWorkCompleteStatusId
            } else {
                WorkOrderConfigurations.assetWorkNotCompletedStatusId
            },
            false,
            "COMPLETE",
            "SYNCED",
            userId,
            mapGeometry?.formatJsonGeometry(),
            entity.workOrderId,
            null,
            null,
            null,
            0,
            null,
            null,
            null,
            null,
            null,
            userId,
            null,
            null,
            null,
            null,
            null,
            ValuesJson(valuesMap),
            entity.entityType,
            "#${entity.entityUid}",
            entity.featureType,
            entity.workOrderId + " : " + entity.entityType + " : " + entity.entitySid,
            "GeoServices",
            getRelatedItemId1(entity),
            null,
            null,
            null,
            true
        )
    }

    /**
     * For entityType WMAIN and entitySid 42 this gives "WMAIN/42".
     */
    private fun getRelatedItemId1(entity: WorkOrderEntity): String {
        return "${entity.entityType}/${entity.entitySid}"
    }

    /**
     * Each of the five numeric fields passes through the universal custom field validator before
     * it is written to the item.
     */
    private fun setUniversalCustomFieldsNumValues(domainItem: DomainItem, workorder: WorkOrderBase) {
        domainItem.set("num1", UniversalCustomFieldsConfig.validateAndSetNumFieldValue(workorder.num1))
        domainItem.set("num2", UniversalCustomFieldsConfig.validateAndSetNumFieldValue(workorder.num2))
        domainItem.set("num3", UniversalCustomFieldsConfig.validateAndSetNumFieldValue(workorder.num3))
        domainItem.set("num4", UniversalCustomFieldsConfig.validateAndSetNumFieldValue(workorder.num4))
        domainItem.set("num5", UniversalCustomFieldsConfig.validateAndSetNumFieldValue(workorder.num5))
    }

    /**
     * Overwrites cw_comments_json with a one-element list whose comment is marked SYNCED,
     * replacing any list already on the item.
     */
    private fun DomainItem.setWorkorderComments(comment: String) {
        val commentsJsonList: MutableList<CommentsJson> = mutableListOf()
        val commentsJson = CommentsJson()
        commentsJson.comment = comment
        commentsJson.commentStatus = ChildAttributeStatus.SYNCED.toString()
        commentsJsonList.add(commentsJson)
        this.set("cw_comments_json", Json.encodeToJsonElement(ListSerializer(CommentsJson.serializer()), commentsJsonList))
    }

    /**
     * Candidates are local COMPLETE work orders not marked UNSYNCED; any whose external id is
     * absent from the server list are deleted. Local A, B and C with C unsynced and server list
     * [A] delete only B, and an empty server list deletes every candidate.
     */
    override fun validateAndRemoveWorkorders(workorders: List<String>) {
        val localPelneTixWorkOrders = findPelnetixWorkOrders()

        var deletableWorkOrders = localPelneTixWorkOrders.asSequence()
            .filter { it.sync_status != "UNSYNCED" }
            .mapNotNull { it.externaldomainitemid }.toSet()

        if (workorders.isNotEmpty())
            deletableWorkOrders -= workorders.toSet()
        if (deletableWorkOrders.isNotEmpty()) {
            val parentItemsToDelete = localPelneTixWorkOrders.asSequence()
                .filter { it.externaldomainitemid in deletableWorkOrders }
                .map { it.internalid }
                .toSet()
            // Pelnetix activity rows are removed first, then the parent and its whole tree.
            parentItemsToDelete.forEach {
                // first delete the pelnetix activity related to this domainItem
                workDatabase.domainItemQueries.deletePelnetixActivityByParent(it)
                // Each parent's tree is deleted in its own call, after its Pelnetix activity rows.
                workDatabase.deleteDomainItemTree(listOf(it), Status.COMPLETE)
            }
        }
    }

    /**
     * Decides which stored asset children under one assetToInspect attribute are out of date and
     * deletes them. queryId narrows which parents are in scope before any child is compared with
     * the fresh entities.
     */
    private fun validateAndRemoveChildItems(
        workOrderEntities: List<WorkOrderEntity>,
        assetToInspectAttribute: String,
        queryId: Int?
    ) {
        val domainItemRelationships = workDatabase.domainItemRelationshipQueries
            .findChildIdsByParentAttributeDefinitionId(listOf(assetToInspectAttribute)).executeAsList()
            .toMutableList()

        val domainItemQueries = workDatabase.domainItemQueries
        val parentDomainItems = domainItemQueries.findByInternalIds(domainItemRelationships.map { it.parentDomainItem }).executeAsList()

        // With a queryId, only parents whose server id appears in that query's stored results keep
        // their relationships in scope.
        if(queryId != null){
            //when queryId not null just fetch local parent domain items with server id with this queryId
            val workOrdersToBeDeleted = workDatabase.cWWorkOrderQueryResultsQueries
                .findByQueryId(queryId = queryId.toLong()).executeAsList().map { it.workOrderSid.toString() }
            val localParentDomainItems = parentDomainItems.asSequence()
                .filter{
                    it.server_id != null && it.server_id in workOrdersToBeDeleted
                }
                .map { it.internalid }.toList()
            domainItemRelationships.removeAll { it.parentDomainItem !in localParentDomainItems }
        }else{
            // Without a queryId, the scope is COMPLETE parents whose numeric server id appears in
            // no stored query result.
            val workOrdersToBeDeleted = workDatabase.cWWorkOrderQueryResultsQueries.selectAll()
                .executeAsList().map { it.workOrderSid }
            //when queryId is null fetch all local success parent domain items which does not belong to current user,
            // which need to be remove form local db
            val localParentDomainItems = parentDomainItems.filter { it.status == "COMPLETE" }
            // A null or non-numeric server id is never in the list,
            // so that parent's children stay in the check.
            val otherUserRelatedWorkorderIds = localParentDomainItems.filterNot { it.server_id?.toLongOrNull() in workOrdersToBeDeleted }.map{it.internalid}
            domainItemRelationships.removeAll { it.parentDomainItem !in otherUserRelatedWorkorderIds }
        }

        // Children are grouped by the workOrderSid stored in their values; a child without one
        // lands in the -1 group.
        val woIdToChildDomainItems = workDatabase.domainItemQueries.findByInternalIds(
            domainItemRelationships.map {
                it.childDomainItem
            }
        ).executeAsList().groupBy {
            it.get("workOrderSid")?.toString()?.toLong() ?: -1L
        }
        // Entities with no workOrderSid are keyed -1, but the -1 branch below never consults them.
        val newWOIdToEntities = workOrderEntities.groupBy { it.workOrderSid ?: -1L }
        val deletableIds = ArrayList<Long>()

        woIdToChildDomainItems.forEach { (woId, childDomainItems) ->
            if (woId != -1L) {
                val woEntityFeatureIds = newWOIdToEntities[woId].orEmpty()
                childDomainItems.forEach {
                    // A child is kept only when an entity of the same work order has an equal
                    // featureId and entityUid. A missing featureId reads as 0 on both sides, as
                    // it was stored.
                    val childFeatureId = it.get("featureId")?.toString()?.toIntOrNull() ?: 0
                    val childEntityUId = it.get("entityUid")
                    val isChildDomainItemValid = woEntityFeatureIds.any { woEntity ->
                        (woEntity.featureId ?: 0) == childFeatureId && woEntity.entityUid == childEntityUId
                    }
                    if (!isChildDomainItemValid) {
                        deletableIds.add(it.internalid)
                    }
                }
            } else {
                // Children with no stored work order id are deleted unless they are local drafts.
                info("childDomainItems for workOrderSid -1: $childDomainItems")
                childDomainItems.forEach { childDomainItem ->
                    val amLocalDraftingThisFeature = childDomainItem.status == "DRAFT"
                    if(!amLocalDraftingThisFeature){
                        deletableIds.add(childDomainItem.internalid)
                    }
                }
            }
        }
        info("Pelnetix WorkOrder Child deletable ids $deletableIds")
        // Returns early so nothing is opened when no child is out of date.
        deletableIds.ifEmpty { return }
        // Each child gets its own transaction, so its tree and its parent links are removed
        // together even if a later deletion fails.
        deletableIds.forEach { deletableId ->
            workDatabase.transaction {
                workDatabase.deleteDomainItemTree(listOf(deletableId), Status.COMPLETE)
                workDatabase.domainItemRelationshipQueries
                    .deleteByChildDomainItem(deletableId)
            }
        }
    }

    /**
     * Writes each work order's custom fields onto the matching in-memory items only; the caller
     * must still persist them, for example through updateDomainItemValuesJson.
     */
    override fun persistWorkOrderCustomFields(
        domainItems: List<DomainItem>,
        workOrderCustomFields: Map<String, List<WOCustField>?>
    ) {
        // Work orders with a null or empty field list are dropped, and items whose external id has
        // no remaining entry are skipped.
        val customFieldsWithValues = workOrderCustomFields.filter { !it.value.isNullOrEmpty() }
        val filteredDomainItems = domainItems.filter {  it.externaldomainitemid in customFieldsWithValues.keys }
        filteredDomainItems.forEach { domainItem ->
            customFieldsWithValues[domainItem.externaldomainitemid].orEmpty().forEach { woCustomField ->
                val columnName = customFieldConfig.getCustomFieldColumnName(woCustomField.custFieldId?.toLong(), woCustomField.custFieldName ?: "")
                if(!woCustomField.codeType.isNullOrEmpty()){
                    val resolutionDomainValues =
                        configDatabase.domainValueQueries.getDomainValuesByDomainName(domainName = "cw_ct_${woCustomField.codeType?.lowercase()}")
                            .executeAsList()
                    if(woCustomField.useCodeForDisplay != true){    //if it is false need to be converted form text to id
                        val selectedDomainValue =  resolutionDomainValues.find { value ->
                            value.description == woCustomField.value
                        }
                        // The value is matched against domain descriptions and stored as that
                        // domain value's id, or "" when no description matches.
                        domainItem.set(columnName, selectedDomainValue?.id ?: "")
                    }else{
                        domainItem.set(columnName, woCustomField.value)
                    }
                }else{
                    domainItem.set(columnName, woCustomField.value) //text codetype
                }
            }
        }
    }

    override fun updateDomainItemValuesJson(parentDomainItem: DomainItem) {
        // Only values_json is written, found by internalid; other columns of the row stay as
        // stored.
        workDatabase.domainItemQueries.updateValuesJsonByInternalidAndStatus(
            values_json = parentDomainItem.values_json,
            internalid = parentDomainItem.internalid
        )
    }

    private fun getResolutionCode(
        resolutionDomainValues: List<DomainValue>?,
        workorder: WorkOrderBase
    ): String {
        // The resolution may arrive as either an id or a description, and both give the id: a
        // resolution "Fixed" equal to the description of a value with id FX returns FX. A null
        // list or no match returns "".
        resolutionDomainValues?.find { it.id == workorder.resolution || it.description == workorder.resolution }?.id?.let { return it }
        return ""
    }
}
