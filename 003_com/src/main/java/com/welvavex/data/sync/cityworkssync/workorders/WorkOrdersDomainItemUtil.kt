package com.welvavex.data.sync.cityworkssync.workorders

import com.esri.core.geometry.Point
import com.esri.core.geometry.SpatialReference
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.PrefUtils
import com.welvavex.data.PrefUtilsInterface
import com.welvavex.data.PreferenceType
import com.welvavex.data.Sequence
import com.welvavex.data.WorkDatabaseUtil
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
import com.welvavex.data.repository.util.isoStringToEpochMillis
import com.welvavex.data.sync.cityworkssync.CommentsStatus
import com.welvavex.data.sync.cityworkssync.INSPECTION_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.SERVICEREQUEST_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.ShortCodes
import com.welvavex.data.sync.cityworkssync.UniversalCustomFieldsConfig
import com.welvavex.data.sync.cityworkssync.WorkorderAllAttributes
import com.welvavex.data.sync.cityworkssync.costs.domainitem.setWorkOrderEquipmentCosts
import com.welvavex.data.sync.cityworkssync.costs.domainitem.setWorkOrderMaterialCost
import com.welvavex.data.sync.cityworkssync.costs.domainitem.setWorkorderLaborCosts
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
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import tables.DomainItem
import tables.DomainItemRelationship
import tables.pelnetix.CWEntity
import tables.forms.DomainValue
import unnamed.PLATFORM_NAME

/**
 * Turns Pelnetix work orders and their entities into local domain items and relationships, and
 * prunes local items the server no longer returns.
 */
class WorkOrdersDomainItemUtil(
    private val configCache: ConfigCacheInterface,
    private val customFieldConfig: CustomFieldConfigInterface,
    private val workOrderTasks: WorkOrderTasksInterface,
    val credentialsServiceInterface: CredentialsServiceInterface,
) : WorkOrdersDomainItemUtilInterface, DbClient {

    private val configDatabase by injectDB<ConfigDatabase>()
    private val userPreferences: PrefUtilsInterface by inject(named(PreferenceType.USER))
    private val workDatabase by injectDB<WorkDatabase>()
    /**
     * Marks work order domain items; lookups and deletions in this class filter on this value.
     */
    val WORKORDER_RELATED_ITEM_TYPE = "Classification:${ShortCodes.CWW.shortCode}"
    /**
     * Retrieves the work order start status from user preferences.
     *
     * If a start status is stored in preferences, it decodes the JSON string into a CodeDesc object.
     * If no start status is stored or the string is blank, it returns null.
     *
     * @return CodeDesc? - The work order start status as a CodeDesc object, or null if not set.
     */
    override fun getWorkOrderStartStatus() : CodeDesc? {
        // A blank preference means no start status. Any other value must be CodeDesc JSON;
        // malformed text makes decodeFromString throw.
        val startStatusPreference = userPreferences.getStringPref("pk_pelnetix_wo_start_status", "")
        return if (startStatusPreference.isNotBlank()) {
            Json.decodeFromString(
                CodeDesc.serializer(), startStatusPreference
            )
        } else {
            null
        }
    }
    /**
     * Retrieves the work order end status from user preferences.
     *
     * If an end status is stored in preferences, it decodes the JSON string into a CodeDesc object.
     * If no end status is stored or the string is blank, it returns null.
     *
     * @return CodeDesc? - The work order end status as a CodeDesc object, or null if not set.
     */
    override fun getWorkOrderEndStatus() : CodeDesc? {
        // Same rules as the start status: blank gives null, malformed JSON throws.
        val endStatusPreference = userPreferences.getStringPref("pk_pelnetix_wo_end_status", "")
        return if (endStatusPreference.isNotBlank()) {
            Json.decodeFromString(
                CodeDesc.serializer(), endStatusPreference
            )
        } else {
            null
        }
    }

    /**
     * Returns the enum constant names in declaration order.
     */
    override fun getWorkorderAttributeColumns(): List<String> {
        return WorkorderAllAttributes.values().map { it.name }
    }

    override fun findPelnetixWorkOrders(): List<DomainItem> {
        // Only COMPLETE work orders are returned.
        return workDatabase.domainItemQueries.findByRelatedItemTypeAndStatus(WORKORDER_RELATED_ITEM_TYPE, Status.COMPLETE.name).executeAsList()
    }

    override suspend fun findDeletedChildDomainItemFromWorkOrders(): List<DomainItem> {
        return withContext(Dispatchers.IO){
            workDatabase.domainItemQueries.findDeletedAssociatedAssetsWithRelatedItemTypeOf(
                "GeoServices", WORKORDER_RELATED_ITEM_TYPE
            ).executeAsList()
        }
    }

    override suspend fun findUnlinkedChildDomainItemFromWorkOrders(): List<DomainItem> {
        return withContext(Dispatchers.IO){
            workDatabase.transactionWithResult {
                // Read inside one transaction so the three lookups see the same database state.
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

    override fun updateOnWorkOrderCompleteStatus(valueJsonMap: MutableMap<String, JsonElement>?) {
        // Does nothing when the map is null.
        valueJsonMap?.put(
            "completedBySid", Json.encodeToJsonElement(
                String.serializer(),
                userPreferences.getStringPref("pk_cw_employee_sid")
            )
        )
    }

    override fun convertPelnetixWorkorderToDomainItems(
        userId: String,
        workorders: List<WorkOrderBase>,
        instructions: Map<String, String>,
        comments: Map<String, String>,
        relatedBaseUrl: String,
        laborCostMap :  Map<String, List<WorkOrderLaborCost>>,
        equipmentCostMap : Map<String, List<WorkOrderEquipmentCost>>,
        materialCostMap : Map<String, List<WorkOrderMaterialCost>>,
        workorderTaskMap: Map<String, List<WOTask>>,
        queryId: Int?
    ): List<DomainItem> {
        info("Converting pelnetix workorder to domain items, totalWorkorders : ${workorders.size}")

        val domainItems = mutableListOf<DomainItem>()
        // Keyed by the template id as a string so it can be looked up directly with
        // workorder.woTemplateId.
        val templateIdToDomainItemTypeId = configDatabase.cW_WOTemplateBaseQueries.selectAll().executeAsList().associateBy({ it.woTemplateId.toString() }, { it.workOrderTypeId })
        val resolutionDomainValues = configDatabase.domainValueQueries.getDomainValuesByDomainName("cw_ct_woreso").executeAsList()
        // Read once before the loop. Matching on externaldomainitemid reuses the stored internal
        // id, so a re-synced work order overwrites its row instead of adding a second one. Items
        // built in this batch are not in this list, so two inputs with the same id and no stored
        // row each get a new sequence id.
        val localWorkOrders = findPelnetixWorkOrders()

        // Read once per batch and passed to every material cost conversion below.
        val isStoreroomLicensed = ConfigDatabaseUtil.isStoreroomLicensed(credentialsServiceInterface.getUserId())
        val isStoreroomEnabled = userPreferences.getBooleanPref("pk_storeroom_enabled", false)

        workorders.forEach { workorder ->
            val workorderId = workorder.workOrderId
            val existingDomainItem = localWorkOrders.firstOrNull { it.externaldomainitemid == workorderId }

            // The whole server model is serialized into the values map, then derived fields are
            // added. The status key is removed because the item's status id is taken from
            // workorder.status below.
            val valuesMap = Json.encodeToJsonElement(WorkOrderBase.serializer(), workorder).jsonObject.toMutableMap().apply {
                put("resolution", JsonPrimitive(getResolutionCode(resolutionDomainValues, workorder)))
                // Concatenated directly, so the base URL must end with a slash. For work order
                // 1234 the two links end in apps/respond/work-order/edit/1234 and
                // apps/respond/work-order/edit/1234/elm;type=wo.
                put("cw_url", JsonPrimitive(UnityApiConfiguration.pelnetixBaseURL + "apps/respond/work-order/edit/" + workorderId))
                put("cw_elm_url", JsonPrimitive(UnityApiConfiguration.pelnetixBaseURL + "apps/respond/work-order/edit/" + workorderId + "/elm;type=wo"))
                // A work order with no instruction is stored as a JSON null, not an empty string.
                put("instruction", JsonPrimitive(instructions[workorderId]))
                remove(WorkorderAllAttributes.work_order_status.maintainApiName)
            }

            val domainItemId = existingDomainItem?.internalid ?: Sequence.nextVal

            // An unknown template gives an empty type id rather than skipping the work order.
            val domainItemTypeId = templateIdToDomainItemTypeId[workorder.woTemplateId] ?: ""
            // A work order without a status is stored with status id "-1".
            val domainItemStatusId = workorder.status ?: "-1"

            val x = workorder.woXCoordinate
            val y = workorder.woYCoordinate
            // Falls back to 102100 when the preference is unset.
            val wkId = PrefUtils(false).getLongPref("pk_pelnetix_spatial_reference_id", 102100L)

            // Geometry is set only when both coordinates are present; otherwise the item has no
            // location.
            val mapGeometry = if(x != null && y != null) {
                MapGeometry.create(Point(x, y), SpatialReference.create(wkId.toInt()))
            } else {
                null
            }
            // Counts as a new local item only when no stored work order matches and queryId is
            // exactly -1; a null queryId does not qualify.
            val isNewLocalItem = existingDomainItem == null && queryId == -1
            @Suppress("UNCHECKED_CAST")
            val workorderDomainItem = mainDomainItem(domainItemId, 0L,
                domainItemType = domainItemTypeId,
                domainItemStatusId = domainItemStatusId,
                isNewLocalItem = isNewLocalItem,
                status = "COMPLETE",
                syncStatus = "SYNCED",
                userId = userId,
                geographicLocation = mapGeometry?.formatJsonGeometry(),
                internalDomainItemId = workorderId,
                sortOrder = -1L,
                description = workorder.text1,
                dateInitiated = workorder.initiateDate?.isoStringToEpochMillis(),
                completedDate =  workorder.dateSubmitTo?.isoStringToEpochMillis(),
                completedByUser = userId,
                external_db_id = workorder.workOrderSid?.toString(),
                values_json = ValuesJson(valuesMap as MutableMap<String?, JsonElement?>),
                catalogcode = null,
                colorcode = workorderId,
                partnumber = relatedBaseUrl,
                domainItemName = workorderId,
                relateditemtype = WORKORDER_RELATED_ITEM_TYPE,
                opsTabSearchEligible = true
            )

            // Server position metadata wins when it parses. Otherwise fallback metadata is built
            // if at least one coordinate exists. With only one coordinate, the missing one is
            // written as null and geometry as the text null, because mapGeometry needs both.
            parseToLatestPositionMetaDataFormat(workorder.metadata)?.let{ positionMetaData ->
                workorderDomainItem["metadata"] = positionMetaData
            } ?: run {
                if (x != null || y != null) {
                    workorderDomainItem["metadata"] = """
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
    """.trimIndent()
                }
            }

            // Blank comments are skipped. A non-blank comment replaces cw_comments_json with a
            // single SYNCED entry.
            comments[workorderId]?.takeIf { it.isNotBlank() }?.let { comment ->
                setWorkorderComments(workorderDomainItem, comment)
            }
            // Empty or missing cost and task lists are skipped, so the setters are never called
            // with an empty list and leave existing values alone.
            laborCostMap[workorderId]
                ?.takeIf { it.isNotEmpty() }
                ?.let { laborCosts ->
                    setWorkorderLaborCosts(workorderDomainItem, laborCosts)
                }

            equipmentCostMap[workorderId]
                ?.takeIf { it.isNotEmpty() }
                ?.let { equipmentCosts ->
                    setWorkOrderEquipmentCosts(workorderDomainItem, equipmentCosts)
                }

            materialCostMap[workorderId]
                ?.takeIf { it.isNotEmpty() }
                ?.let { materialCosts ->
                    setWorkOrderMaterialCost(workorderDomainItem, materialCosts, isStoreroomLicensed, isStoreroomEnabled)
                }

            workorderTaskMap[workorderId]
                ?.takeIf { it.isNotEmpty() }
                ?.let { workorderTask ->
                    workOrderTasks.setWorkOrderTask(workorderDomainItem, workorderTask)
                }

            domainItems.add(workorderDomainItem)
        }
        return domainItems
    }

    /**
     * Converts a list of [WorkOrderEntity] objects into associated asset domain items and their relationships.
     *
     * This function processes work order entities, creates child domain items (assets) based on the configuration,
     * and manages their relationships with parent domain items (work orders). It also validates and removes
     * outdated or invalid child items based on the provided data.
     *
     * @param userId The ID of the user performing the operation.
     * @param parentDomainItems A list of parent domain items (work orders) that the entities belong to.
     * @param workOrderEntities A list of [WorkOrderEntity] objects to be converted into child domain items.
     * @param queryId An optional query ID used to select which work order relationships are validated.
     * @return Unit, this function performs the conversion and persists the domain items and relationships into the database.
     */
    override fun convertWorkOrderEntitiesToAssociatedAssets(
        userId: String,
        parentDomainItems: List<DomainItem>,
        workOrderEntities: List<WorkOrderEntity>,
        queryId : Int?
    ) {
        info("Converting workorder entities to associated assets")
        val childDomainItems = mutableListOf<DomainItem>()
        // Entities with featureId 0 or without a featureType are dropped. A null featureId is
        // kept.
        val filteredWoEntities =
            workOrderEntities.filter { (it.featureId == null || it.featureId != 0) && !it.featureType.isNullOrBlank() }
        val woEntitiesMap = filteredWoEntities.groupBy { it.workOrderSid }

        val newDomainItemRelationships = mutableListOf<DomainItemRelationship>()

        val allEntities =
            configDatabase.cWEntityQueries.findAllEntityTypesWithLayerName().executeAsList()
        val assetToInspectAttributeList = mutableListOf<AttributeDefinitionData>()

        // Iterate through the grouped work order entities
        woEntitiesMap.forEach { (workorderSid, woEntities) ->

            val matchedDomainParentItem =
                parentDomainItems.firstOrNull { it.server_id == workorderSid?.toString() }

            matchedDomainParentItem?.let { parentDomainItem ->
                val domainItemTypeId = parentDomainItem.domainitemtype_id

                // Retrieve the asset-to-inspect attribute from the cache
                val assetToInspectAttribute = configCache.attributeDefinitionsByDomainItemTypeCache[Pair(
                    parentDomainItem.domainitemtype_id,
                    parentDomainItem.requires_user_action
                )]?.values?.firstOrNull {
                    it.columnName == "assetToInspect"
                } ?: return@forEach
                // A parent type without an assetToInspect attribute has its entities skipped
                // above; the other parents of this batch still get their children.
                assetToInspectAttributeList.add(assetToInspectAttribute)
                // Retrieve child domain item type IDs based on the configuration
                val childDomainItemTypeIds = ConfigDatabaseUtil.getChildDomainItemTypeIds(domainItemTypeId, assetToInspectAttribute.id)
                // Only the first configured child type is used; if none is configured, this
                // parent's entities produce no children.
                val childDomainItemTypeId = childDomainItemTypeIds.firstOrNull()

                // Create child domain items for each work order entity
                childDomainItemTypeId?.let { id ->
                    woEntities.forEach { woEntity ->
                        val childDomainItem = makeChildDomainItem(id, woEntity, parentDomainItem, userId, allEntities)
                        newDomainItemRelationships.add(
                            DomainItemRelationship(
                                childDomainItem.internalid,
                                DomainItemRelationshipType.Null.ordinal.toLong(),
                                assetToInspectAttribute?.id,
                                parentDomainItem.internalid,
                                Status.COMPLETE.name
                            )
                        )
                        childDomainItems.add(childDomainItem)
                    }
                }
            }
        }

        // Validate and remove invalid child items for each asset-to-inspect attribute
        assetToInspectAttributeList.forEach {
            // Runs before the new children are inserted, so it prunes children stored by earlier
            // syncs. A stored child that still matches a current entity is kept, and the insert
            // below overwrites it under the same internal id. Runs once per matched parent, so one
            // attribute id can be validated several times.
            validateAndRemoveChildItems(filteredWoEntities, it.id, queryId)
        }

        // Set the last synced time for the child domain items
        childDomainItems.forEach { childDomainItem ->
            childDomainItem["lastSyncedTime"] = Clock.System.now().epochSeconds
        }

        // Persist the child domain items and their relationships in a transaction
        workDatabase.apply {
            // Children and their relationships are committed together, so a failure leaves neither
            // half written.
            transaction {
                WorkDatabaseUtil.insertDomainItems(this@apply, childDomainItems)
                WorkDatabaseUtil.insertDomainItemRelationShip(this@apply, newDomainItemRelationships)
            }
        }
    }


    /**
     * Creates a child [DomainItem] associated with a parent [DomainItem] and a [WorkOrderEntity].
     *
     * This function generates a child domain item of the specified type, linking it to the provided
     * parent domain item and work order entity. It also sets its geometry, status and values JSON
     * based on the work order entity's data.
     *
     * @param childDomainItemTypeId The type ID of the child domain item to create.
     * @param woEntity The [WorkOrderEntity] containing related work order details.
     * @param domainItem The parent [DomainItem] associated with the child item.
     * @param userId The ID of the user creating the child domain item.
     * @param cwEntityList A list of [CWEntity] objects representing Pelnetix entities.
     * @return A newly created child [DomainItem].
     */
    private fun makeChildDomainItem(
        childDomainItemTypeId: String,
        woEntity: WorkOrderEntity,
        domainItem: DomainItem,
        userId: String,
        cwEntityList: List<CWEntity>,
    ): DomainItem {

        // Missing entity coordinates become 0.0, so a child always has a geometry, unlike a work
        // order.
        val x = woEntity.x ?: 0.0
        val y = woEntity.y ?: 0.0
        val wkId = PrefUtils(false).getLongPref("pk_pelnetix_spatial_reference_id", 102100L)

        // Create a MapGeometry object from the X and Y coordinates
        val mapGeometry = MapGeometry.create(Point(x, y), SpatialReference.create(wkId.toInt()))


        // For entityType WMAIN and entitySid 42 this ends in
        // asset-details?EntityType=WMAIN&EntitySids=42. A null part is written as the text null.
        val assetUrl = "${UnityApiConfiguration.pelnetixBaseURL}apps/respond/gis/asset-details?EntityType=${woEntity.entityType}&EntitySids=${woEntity.entitySid}"
        // Construct the cwValuesJsonMap with relevant details
        val cwValuesJsonMap: MutableMap<String?, JsonElement?> = mutableMapOf(
            "entityUid" to JsonPrimitive(woEntity.entityUid ?: ""),
            "entitySid" to JsonPrimitive(woEntity.entitySid ?: 0),
            "entityType" to JsonPrimitive(woEntity.entityType ?: ""),
            "featureUid" to JsonPrimitive(woEntity.featureUid ?: ""),
            "featureId" to JsonPrimitive(woEntity.featureId ?: 0),
            "featureType" to JsonPrimitive(woEntity.featureType ?: ""),
            "workOrderSid" to JsonPrimitive(woEntity.workOrderSid ?: 0L),
            "workCompleted" to JsonPrimitive(woEntity.workCompleted ?: false),
            "cw_url" to JsonPrimitive(assetUrl),
            "parentDomainItemTypeId" to JsonPrimitive(domainItem.domainitemtype_id),
            "ASSET_SYNC_STATUS" to JsonPrimitive(
                "SYNCED"
            )
        )

        debug("MakeChildDomainItem WorkOrderId - ${woEntity.workOrderSid} - ParentDomainItem $domainItem")

        // Queried once per entity. An existing GeoServices child with the same entitySid and
        // entityUid keeps its internal id, so it is updated instead of duplicated.
        val childDomainItems = workDatabase.domainItemQueries.findChildrenByDomainItemId(domainItem.internalid).executeAsList()
        val existingChildDomainItem = childDomainItems.firstOrNull {
            it.relateditemtype == "GeoServices" &&
                    (it["entitySid"] == woEntity.entitySid?.toLong() && it["entityUid"] == woEntity.entityUid)
        }

        val domainItemId = existingChildDomainItem?.internalid ?: Sequence.nextVal

        // A null workCompleted is treated as not completed.
        val statusId = if(woEntity.workCompleted == true) {
            WorkOrderConfigurations.assetWorkCompleteStatusId
        } else {
            WorkOrderConfigurations.assetWorkNotCompletedStatusId
        }
        val childDomainItem = mainDomainItem(domainItemId, 0L,
            domainItemType = childDomainItemTypeId,
            domainItemStatusId = statusId,
            isNewLocalItem = false,
            status = "COMPLETE",
            syncStatus = "SYNCED",
            userId = userId,
            geographicLocation = mapGeometry.formatJsonGeometry(),
            internalDomainItemId = woEntity.workOrderId,
            sortOrder = 0L,
            completedByUser = userId,
            values_json = ValuesJson(cwValuesJsonMap),
            domainItemName = woEntity.workOrderId + " : " + woEntity.entityType + " : " + woEntity.entitySid,
            partnumber = woEntity.featureType,
            catalogcode = woEntity.entityType,
            colorcode = "#${woEntity.entityUid}",
            externaldomainitemid = getRelatedItemId1(woEntity),
            relateditemtype = "GeoServices",
            opsTabSearchEligible = true
        )
        return childDomainItem
    }
    /**
     * For entityType WMAIN and entitySid 42 this gives "WMAIN/42".
     */
    private fun getRelatedItemId1(woEntity: WorkOrderEntity) : String {
        return "${woEntity.entityType}/${woEntity.entitySid}"
    }

    private fun setUniversalCustomFieldsNumValues(workorderDomainItem: DomainItem, workorder: WorkOrderBase){
        workorderDomainItem["num1"] = UniversalCustomFieldsConfig.validateAndSetNumFieldValue(workorder.num1)
        workorderDomainItem["num2"] = UniversalCustomFieldsConfig.validateAndSetNumFieldValue(workorder.num2)
        workorderDomainItem["num3"] = UniversalCustomFieldsConfig.validateAndSetNumFieldValue(workorder.num3)
        workorderDomainItem["num4"] = UniversalCustomFieldsConfig.validateAndSetNumFieldValue(workorder.num4)
        workorderDomainItem["num5"] = UniversalCustomFieldsConfig.validateAndSetNumFieldValue(workorder.num5)
    }

    private fun setWorkorderComments(workorderDomainItem: DomainItem, commentValues: String){
        val cwCommentsJson: MutableList<CommentsJson> = mutableListOf()
        cwCommentsJson.add(CommentsJson().apply {
            comment = commentValues
            commentStatus = CommentsStatus.SYNCED.toString()
        })

        workorderDomainItem["cw_comments_json"] =
            Json.encodeToJsonElement(ListSerializer(CommentsJson.serializer()), cwCommentsJson)
    }

    /**
     * Validates and removes local Pelnetix work order domain items that are not part of the server-provided list.
     *
     * This function compares the local work order domain items against the list of work order IDs received from the server.
     * If a local work order is no longer present in the server list, it is marked for deletion along with its child
     * relationships. Only completed work orders are considered for deletion.
     *
     * @param workorders A list of work order IDs received from the server.
     *
     */
    override fun validateAndRemoveWorkorders(workorders: List<String>) {

        // UNSYNCED work orders are never deleted here, so pending local edits survive the sync.
        val localWOs = findPelnetixWorkOrders()

        val localWOIds = localWOs.filter {
            it.sync_status != "UNSYNCED"
        }.mapNotNull { it.externaldomainitemid }

        // An empty server list marks every synced local work order for deletion.
        val deletableIds = if (workorders.isEmpty()) {
            localWOIds
        } else {
            localWOIds.filterNot { workorders.contains(it) }
        }

        if (deletableIds.isNotEmpty()) {
            val deletableWOs = localWOs.filter { deletableIds.contains(it.externaldomainitemid) }
            val deletableWOInternalIds = deletableWOs.map { it.internalid }

            // Each deleted work order takes its deletable activity children with it. The parent id
            // is appended so the tree delete removes the parent as well.
            val deletableChildIds = deletableWOInternalIds.flatMap { internalId ->
                val ids =
                    workDatabase.domainItemQueries.findDeletableActivityChildIdsByParent(internalId)
                        .executeAsList()
                ids + internalId
            }

            WorkDatabaseUtil.deleteDomainItemTree(
                workDatabase,
                deletableChildIds,
                Status.COMPLETE
            )
        }
    }

    /**
     * Validates and removes child domain items that are no longer associated with valid work orders.
     *
     * This function identifies and removes local child domain items linked to work orders that have been
     * deleted or are invalid. It compares the child domain items with the provided work order entities
     * and specific asset-to-inspect attribute IDs to determine which items need to be removed.
     *
     * @param workOrderEntities A list of [WorkOrderEntity] objects representing valid work orders.
     * @param assetToInspectAttributeId The internal ID of the asset-to-inspect attribute used to filter relationships.
     *
     * The function performs the following steps:
     * 1. Fetches domain item relationships and parent domain items linked to the specified attribute.
     * 2. Filters relationships based on the stored work order query results.
     * 3. Groups child domain items by their associated work order IDs.
     * 4. Compares child domain items with the provided work order entities to identify invalid items.
     * 5. Deletes invalid child domain items and their relationships from the local database.
     */
    private fun validateAndRemoveChildItems(workOrderEntities: List<WorkOrderEntity>, assetToInspectAttributeId: String, queryId : Int?) {

        // Fetch all relationships for the specified asset-to-inspect attribute
        var domainItemRelationships = workDatabase.domainItemRelationshipQueries
            .findChildIdsByParentAttributeDefinitionId(listOf(assetToInspectAttributeId))
            .executeAsList()

        // Get the parent domain items associated with these relationships
        val parentDomainItems =
            workDatabase.domainItemQueries.findByInternalIds(domainItemRelationships.map { it.parentDomainItem })
                .executeAsList()
        // With a query id, only children of parents in that query's stored results are checked.
        // Without one, only children of COMPLETE parents that appear in no query result are
        // checked. Parents outside the chosen set keep all their children.
        if(queryId != null){
            // Get the work orders based on the current query ID
            var workOrdersToBeDeleted = workDatabase.cWWorkOrderQueryResultsQueries
                .findByQueryId(queryId.toLong()).executeAsList().map{ it.workOrderSid.toString() }

            val localParentDomainItems = parentDomainItems
                .filter { it.server_id != null &&
                        workOrdersToBeDeleted.any { id -> id == it.server_id }
                }.map { it.internalid }

            domainItemRelationships =  domainItemRelationships.filter {
                localParentDomainItems.contains(it.parentDomainItem)
            }
        }
        else {
            // Keep relationships of completed work orders that are not part of any query result
            var workOrdersToBeDeleted =
                workDatabase.cWWorkOrderQueryResultsQueries.selectAll().executeAsList()
                    .map { it.workOrderSid }

            val nonMaintainApiWOIds =
                parentDomainItems.filter { it.status == "COMPLETE" }
                    .filterNot {
                        // A null or non-numeric server id is never in the list.
                        workOrdersToBeDeleted.contains(it.server_id?.toLongOrNull())
                    }.map { it.internalid }

            domainItemRelationships = domainItemRelationships.filter {
                nonMaintainApiWOIds.contains(it.parentDomainItem)
            }
        }
        // Fetch child domain items associated with the filtered relationships
        val childDomainItems =
            workDatabase.domainItemQueries.findByInternalIds(domainItemRelationships.map { it.childDomainItem } as List<Long?>)
                .executeAsList()

        // Group child domain items by their associated work order IDs
        val workOrderSidChildsMap = childDomainItems.groupBy {
            // Children without a workOrderSid go into the -1 group handled below.
            it["workOrderSid"]?.toString()?.toLong() ?: -1
        }
        // These are the filtered entities, so a stored child survives only if an entity with the
        // same workOrderSid, featureId and entityUid passed the featureId and featureType filter.
        val editWorkOrdersMap = workOrderEntities.groupBy { it.workOrderSid ?: -1 }
        val deletableDomainItemIds: MutableList<Long> = mutableListOf()

        // Identify child domain items that no longer have valid work order relationships
        workOrderSidChildsMap.forEach {
            val workorderSid = it.key
            if(workorderSid != -1L){
                val assets =
                    editWorkOrdersMap[workorderSid] ?: emptyList() // Fetch valid assets for the work order

                it.value.forEach {
                    val workOrderDomainItem = it
                    // A missing featureId is read as 0.
                    val dtFeatureId = workOrderDomainItem["featureId"] ?.toString()?.toIntOrNull() ?: 0
                    val dtEntityUId = workOrderDomainItem["entityUid"]
                    if (assets.none { (it.featureId ?: 0) == dtFeatureId && it.entityUid == dtEntityUId }) {
                        deletableDomainItemIds.add(workOrderDomainItem.internalid)
                    }
                }
            }else{
                // Children with no readable workOrderSid cannot be matched to an entity, so all of
                // them are deleted except local DRAFT items.
                info("childDomainItems for workOrderSid -1: ${it.value}")
                it.value.forEach {
                    val isLocalDraft = it.status == "DRAFT"
                    if(!isLocalDraft) deletableDomainItemIds.add(it.internalid)
                }
            }
        }
        info("Pelnetix WorkOrder Child deletable ids $deletableDomainItemIds")
        // Delete invalid child domain items and their relationships from the database
        if(deletableDomainItemIds.isNotEmpty()) {
            WorkDatabaseUtil.deleteDomainItemTree(
                workDatabase,
                deletableDomainItemIds,
                Status.COMPLETE
            )
        }
    }

    override fun persistWorkOrderCustomFields(domainItems: List<DomainItem>, workOrderCustomFields: Map<String, List<WOCustField>>) {
        // Work orders with an empty custom field list are skipped entirely.
        val validCustomFieldsWO = workOrderCustomFields.filter { (_, customFields) -> customFields.isNotEmpty() }
        domainItems.filter { domainItem -> validCustomFieldsWO.keys.contains(domainItem.externaldomainitemid) }
            .forEach { domainItem ->
                val customFields = validCustomFieldsWO[domainItem.externaldomainitemid] ?: listOf()
                customFields.forEach { customField ->
                    val columnName = customFieldConfig.getCustomFieldColumnName(
                        customField.custFieldId?.toLong(),
                        defaultColumnName = customField.custFieldName.orEmpty()
                    )
                    val codeType = customField.codeType
                    // Without a code type, the raw value is stored. With one, values come from the
                    // domain "cw_ct_" plus the lowercased code type, for example codeType WOCAT
                    // reads cw_ct_wocat.
                    if (codeType.isNullOrEmpty()) {
                        domainItem[columnName] = customField.value
                    } else {
                        val domainValues = configDatabase.domainValueQueries
                            .getDomainValuesByDomainName("cw_ct_${codeType.lowercase()}")
                            .executeAsList()
                        val value = customField.value
                        // Unless the code itself is shown, the description is mapped to its domain
                        // value id; a description with no match stores an empty string.
                        if (customField.useCodeForDisplay != true) {
                            val domainValueId =
                                domainValues.firstOrNull { it.description == value }?.id ?: ""
                            domainItem[columnName] = domainValueId
                        } else {
                            domainItem[columnName] = value
                        }
                    }

                }
            }
    }

    override fun updateDomainItemValuesJson(parentDomainItem: DomainItem) {
        // Writes only values_json; other changed fields on the item are not saved.
        workDatabase.domainItemQueries.updateValuesJsonByInternalidAndStatus(parentDomainItem.values_json, parentDomainItem.internalid)
    }
    /**
     * The server resolution may hold either a code or a description. Both map to the domain value
     * id. For example, a resolution equal to a value's description returns that value's id, and no
     * match returns an empty string.
     */
    private fun getResolutionCode(
        resolutionDomainValues: List<DomainValue>?,
        workorder: WorkOrderBase
    ) : String {
        // Use the resolutionDomainValues to map the resolution code
        val matchingValue = resolutionDomainValues?.firstOrNull { workorder.resolution == it.id || workorder.resolution == it.description }
        return matchingValue?.id ?: ""
    }
}
