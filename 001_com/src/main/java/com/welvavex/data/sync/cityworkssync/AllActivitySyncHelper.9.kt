package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.repository.domainitem.FilterConfigHelperInterface
import com.welvavex.data.repository.util.iso8601TimestampToLocalDateTimeString
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestDomainItemUtilInterface
import com.welvavex.data.sync.cityworkssync.workorders.CustomFieldConfigInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTasksInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderTemplatesSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrdersDomainItemUtilInterface
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.WOTask
import com.welvavex.kmp.pelnetix.api.models.WorkOrderBase
import com.welvavex.kmp.pelnetix.api.models.comments.CommentActivityType
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderMaterialCost
import com.welvavex.kmp.pelnetix.api.models.servicerequest.entities.ServiceRequestEntity
import com.welvavex.kmp.pelnetix.api.models.workorder.WOCustField
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.WorkOrderEntity
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import tables.DomainItem

/**
 * Fetches Pelnetix work orders with their templates, comments, costs, tasks, custom fields and
 * entities, and stores them as domain items plus config rows.
 */
class AllActivitySyncHelper(
    private val commonConfigSyncHelper: CommonConfigSyncInterface,
    private val workOrderTemplatesSync: WorkOrderTemplatesSyncInterface,
    private val customFieldConfig: CustomFieldConfigInterface,
    private val workOrdersDomainItemUtil: WorkOrdersDomainItemUtilInterface,
    private val serviceRequestDomainItemUtil: ServiceRequestDomainItemUtilInterface,
    private val filterConfigHelper: FilterConfigHelperInterface,
    private val workOrderTasks: WorkOrderTasksInterface,
) : AllActivitySyncHelperInterface, DbClient {

    /**
     * Returns the domain items for the work orders that were stored. Work orders whose template
     * cannot be fetched are left out of every later fetch and are not stored.
     */
    override suspend fun fetchAndPersistWorkorders(
        pelnetixService: PelnetixServiceInterface,
        workOrderIds: List<String>,
        userId: String,
        employeeSid: Int,
        queryId: Int?,
        tempDb: Boolean,
    ): List<DomainItem> {
        // Fetch workorders from pelnetix
        val workOrderBases = pelnetixService.fetchWorkOrderByIds(workOrderIds)
        workOrderBases.forEach { base ->
            info(
                "${base.workOrderId}, ${base.description}, " +
                        "${base.woTemplateId}, ${base.status}"
            )
        }
        info("")
        // Delete work orders that are no longer available from the query results
        if (queryId != null) {
            // Ids that were requested but not returned are removed from this query's results. For
            // example, requesting 1, 2 and 3 and getting back sids 1 and 3 deletes 2. toLong()
            // throws on any id that is not numeric.
            val nonAvailableWorkOrders = workOrderIds.map { it.toLong() } -
                    workOrderBases.map { it.workOrderSid }.toSet()
            workDatabase.cWWorkOrderQueryResultsQueries.deleteByQueryIdAndWorkOrderSid(
                queryId.toLong(),
                nonAvailableWorkOrders
            )
        }

        info("-- WorkOrder Templated Ids --")
        val workorderTemplateIds = workOrderBases.mapNotNull { woBases ->
            woBases.woTemplateId
        }.toSet().toList()
        info(workorderTemplateIds.joinToString())
        info("-----")

        val existingTemplateIds = configDatabase.cW_WOTemplateBaseQueries.selectAll()
            .executeAsList()
            .map { it.woTemplateId.toString() }
        // Only templates missing from the config database are downloaded. The stored ids are
        // turned into strings so they can be compared with the template ids of the fetched work
        // orders.
        val newTemplateIds = workorderTemplateIds - existingTemplateIds.toSet()
        // These start as every fetched work order and are narrowed only when a template lookup
        // comes back short. All later fetches use the narrowed ids.
        var filteredWorkOrders = workOrderBases
        var filteredWorkOrderIds = workOrderBases.mapNotNull { it.workOrderId }
        if (newTemplateIds.isNotEmpty()) {
            info("-- New WorkOrder Templates Downloading --")
            info("Downloading - ${newTemplateIds.joinToString()}")
            val workOrderTemplates = pelnetixService.fetchWoTemplateByIds(
                newTemplateIds
            )
            // A count mismatch means some requested templates were not returned, so the work
            // orders that use them are dropped.
            if (workOrderTemplates.size != newTemplateIds.size) {
                val unavailableTemplateIds = newTemplateIds - workOrderTemplates.map {
                    it.woTemplateId
                }
                warn("WorkOrder Templates are not found for templateIds - $unavailableTemplateIds")
                // skip workorders for which templates are not found
                filteredWorkOrders = workOrderBases.filter {
                    !unavailableTemplateIds.contains(it.woTemplateId)
                }
                filteredWorkOrderIds = filteredWorkOrders.mapNotNull { it.workOrderId }
                // Delete work orders without a template from the query results
                if (queryId != null) {
                    // These rows are deleted by work order sid alone. Unlike the earlier delete,
                    // queryId is not passed here.
                    val nonAvailableWorkOrders = workOrderBases
                        .filter { unavailableTemplateIds.contains(it.woTemplateId) }
                        .map { it.workOrderSid }
                    workDatabase.cWWorkOrderQueryResultsQueries.deleteByWorkOrderId(
                        nonAvailableWorkOrders
                    )
                }
            }
            workOrderTemplates.forEach { workOrderTemplate ->
                info("${workOrderTemplate.woTemplateId}, ${workOrderTemplate.description}")
            }

            // Templates are stored before their tasks, map layers and filter config are built from
            // them.
            workOrderTemplatesSync.persistWorkOrderTemplates(
                configDb = configDatabase, workOrderTemplates = workOrderTemplates
            )
            workOrderTasks.fetchAndPersistWorkOrderTemplateTasks(
                pelnetixService,
                configDatabase,
                workOrderTemplates.filter {
                    // A null autoCreateTask counts as false, so task fetching is skipped for that
                    // template.
                    it.autoCreateTask == true
                }.mapNotNull {
                    it.woTemplateId
                })
            info("Persisting DomainItemType MapLayer...")
            // Templates are grouped by the entity they apply to. A null applyToEntity forms its
            // own group.
            val applyToEntityMap = workOrderTemplates.groupBy { it.applyToEntity }
            commonConfigSyncHelper.persistDomainItemTypeMapLayer(
                outdoorView = false,
                mapOfCode = emptyMap(), mapOfTask = emptyMap(),
                mapOfENtityToEntitySubypeWithEntityAtt = applyToEntityMap,
                mapOfInspectionDescription = emptyMap()
            )
            info("")
            // The filter config is refreshed only when new templates arrived.
            filterConfigHelper.updateFilterConfig()
        }

        // Fetch workorder instructions
        info("-- Workorder Instructions --")
        val instructions: Map<String, String> =
            pelnetixService.fetchWorkOrderInstructions(
                workOrderIds = filteredWorkOrderIds
            )
        instructions.forEach { (id, instruction) ->
            info("Id- $id, Instruction - $instruction")
        }
        info("")

        // Fetch workorder comments
        info("-- Workorder Comments --")
        val workorderIdsWithCommentsListMap = pelnetixService.fetchCommentsByIds(
            activityIds = filteredWorkOrderIds,
            activityType = CommentActivityType.WorkOrder
        )
        // Only work orders with a non-empty comment list get an entry. If every comment text in
        // the list is empty, the entry is an empty string.
        val workorderIdsWithComments = buildMap<String, String> {
            workorderIdsWithCommentsListMap.forEach { (workorderId, commentList) ->
                if (commentList.isNotEmpty()) {
                    var commentsFormatted = ""
                    commentList.forEachIndexed { index, comments ->
                        val commentString = comments.comments.orEmpty()
                        if (commentString.isNotEmpty()) {
                            // The separator depends on the list index, not on how many comments
                            // were written. So if the first comment is skipped, the next one still
                            // starts with "\n". Two comments give "By A : <date>\ntext1\n\nBy B :
                            // <date>\ntext2\n".
                            commentsFormatted += "${if (index == 0) "" else "\n"}" +
                                    "By ${comments.authorName} : " +
                                    "${comments.dateCreated?.iso8601TimestampToLocalDateTimeString()}" +
                                    "\n" +
                                    "$commentString\n"
                        }
                    }
                    put(workorderId, commentsFormatted)
                }
            }
        }
        workorderIdsWithComments.forEach { (id, comment) ->
            info("Id- $id, Comment - $comment")
        }
        info("")


        info("-- WorkOrder Custom Field Categories --")
        // Null and 0 category ids are ignored. Only ids not yet in the config are downloaded, and
        // each is tagged "WORKORDER".
        val customFieldCategoryIDsNew = filteredWorkOrders
            .mapNotNull { it.woCustFieldCatId }
            .filter { it != 0 }
            .toSet().toList()
        val customFieldCategoryIDsExisting = configDatabase.cWCustomFieldQueries
            .findAllCategoryIds().executeAsList()
            .mapNotNull { it.categoryId?.toInt() }.toSet()
        val categoryIdsToBeDownloaded = customFieldCategoryIDsNew - customFieldCategoryIDsExisting
        if (categoryIdsToBeDownloaded.isNotEmpty()) {
            customFieldConfig.fetchCustomFields(
                pelnetixService = pelnetixService,
                customFieldCategoryIDs = categoryIdsToBeDownloaded.associateWith { "WORKORDER" },
                outdoorView = false
            ).let { customFields ->
                if (customFields.isNotEmpty()) {
                    // Code types are stored only when the fetch returned custom fields.
                    commonConfigSyncHelper.fetchAndPersistCustomFieldsCodeTypes(
                        configDb = configDatabase, customFields = customFields, cacheUrls = emptyList()
                    )
                }
            }
        }

        // Fetch workorder labor costs
        info("-- Workorder Labor Costs --")
        val workorderLaborCostList = pelnetixService
            .fetchWorkOrderLaborCosts(
                workOrderIds = filteredWorkOrderIds
            )
        val workorderLaborCostListWithId =
            buildMap<String, MutableList<WorkOrderLaborCost>> {
                workorderLaborCostList.forEach {
                    info("${it.workOrderId}, ${it.laborName}")
                    // Costs without a work order id are grouped under "0". add() returns a
                    // non-null Boolean, so put runs only for the first cost of each id.
                    val id = it.workOrderId ?: "0"
                    get(id)?.add(it) ?: put(id, mutableListOf(it))
                }
            }
        info("")

        // Fetch workorder equipment costs
        info("-- Workorder Equipment Costs --")
        val workorderEquipmentCostList = pelnetixService
            .fetchWorkOrderEquipmentCost(workOrderIds = filteredWorkOrderIds)
        val workorderEquipmentCostListWithId =
            buildMap<String, MutableList<WorkOrderEquipmentCost>> {
                workorderEquipmentCostList.forEach {
                    info("${it.workOrderId}, ${it.equipmentCostId}")
                    val id = it.workOrderId ?: "0"
                    get(id)?.add(it) ?: put(id, mutableListOf(it))
                }
            }
        info("")

        // Fetch workorder material costs
        info("-- Workorder Material Costs --")
        val workorderMaterialCostList = pelnetixService
            .fetchWorkOrderMaterialCost(workOrderIds = filteredWorkOrderIds)
        val workorderMaterialCostListWithId =
            buildMap<String, MutableList<WorkOrderMaterialCost>> {
                workorderMaterialCostList.forEach {
                    info("${it.workOrderId}, ${it.materialCostId}")
                    val id = it.workOrderId ?: "0"
                    get(id)?.add(it) ?: put(id, mutableListOf(it))
                }
            }
        info("")

        // Fetch workorder custom fields
        info("-- WorkOrder Custom Fields --")
        // Ids that are not numeric are silently dropped here, unlike the toLong() conversion used
        // for the query-result delete.
        val workOrderSids = filteredWorkOrderIds.mapNotNull {
            it.toLongOrNull()
        }
        val workorderCustomFieldsMap =
            pelnetixService.fetchWorkOrderCustomFields(workOrderIds = workOrderSids)
        info("-----")


        info("-- WorkOrder Entities --")
        val workOrderEntities =
            pelnetixService.fetchWorkOrderEntitiesByWorkOrderIds(
                workOrderSids = workOrderSids, outdoorView = false
            )
        info("-----")


        // Fetch workorder tasks
        info("-- WorkOrder Tasks --")
        val workorderTaskList =
            pelnetixService.fetchWorkOrderTasks(workOrderIds = filteredWorkOrderIds)
        val workOrderTaskSidList = workorderTaskList.mapNotNull {
            it.taskSid
        }
        // If two tasks share a taskSid, the last one wins. A null taskSid is kept as a key.
        val workOrderTaskListSidtoTaskCode = workorderTaskList.associate {
            it.taskSid to it.taskCode
        }
        // The response codes, labels and values for the tasks are stored before the work orders
        // themselves.
        pelnetixService.fetchWorkOrderTasksResponseCodeAndLabel(
            workOrderTaskList = workOrderTaskSidList,
            workOrderTaskListSidtoTaskCode = workOrderTaskListSidtoTaskCode
        ).also { (responseCodeMap, responseLabelMap, responseValue) ->
            workOrderTasks.persistResponseCodeLabelAndValue(
                responseCodeMap = responseCodeMap,
                responseLabelMap = responseLabelMap,
                responseValue = responseValue
            )
        }
        val workorderTaskListWithId =
            buildMap<String, MutableList<WOTask>> {
                workorderTaskList.forEach {
                    info("${it.workOrderId}, ${it.woTaskId}")
                    val id = it.workOrderId ?: "0"
                    get(id)?.add(it) ?: put(id, mutableListOf(it))
                }
            }

        // Persist workorders as domain items
        info("-- Persist Pelnetix Workorders --")
        // Work orders are stored first because entity conversion links each entity to its parent
        // domain item.
        val woDomainItems = persistWorkOrders(
            userId = userId,
            workOrders = filteredWorkOrders,
            instructions = instructions,
            comments = workorderIdsWithComments,
            workorderLaborCostListWithId = workorderLaborCostListWithId,
            workorderEquipmentCostListWithId = workorderEquipmentCostListWithId,
            workorderMaterialCostListWithId = workorderMaterialCostListWithId,
            workorderTaskListWithId = workorderTaskListWithId,
            workorderCustomFieldsMap = workorderCustomFieldsMap,
            queryId = queryId
        )
        info("Persist Citywork WorkOrder Entities")
        persistWorkOrderChildItems(
            parentDomainItems = woDomainItems,
            workOrderEntities = workOrderEntities,
            userId = userId,
            queryId = queryId
        )
        return woDomainItems
    }

    private fun persistWorkOrders(
        userId: String, workOrders: List<WorkOrderBase>,
        instructions: Map<String, String>, comments: Map<String, String>,
        workorderLaborCostListWithId: Map<String, MutableList<WorkOrderLaborCost>>,
        workorderEquipmentCostListWithId: Map<String, MutableList<WorkOrderEquipmentCost>>,
        workorderMaterialCostListWithId: Map<String, MutableList<WorkOrderMaterialCost>>,
        workorderTaskListWithId: Map<String, MutableList<WOTask>>,
        workorderCustomFieldsMap: Map<String, List<WOCustField>>,
        queryId: Int?
    ): List<DomainItem> {
        // This prefix is passed to the conversion for building related inspection paths.
        val relatedBasePath = "${UnityApiConfiguration.pelnetixBaseURL}Services/AMS/Inspection/ByIds"
        val woDomainItems = workOrdersDomainItemUtil.convertPelnetixWorkorderToDomainItems(
            userId = userId, workOrders = workOrders,
            instructions = instructions, comments = comments,
            relatedBasePath = relatedBasePath,
            workorderLaborCostListWithId = workorderLaborCostListWithId,
            workorderEquipmentCostListWithId = workorderEquipmentCostListWithId,
            workorderMaterialCostListWithId = workorderMaterialCostListWithId,
            workorderTaskListWithId = workorderTaskListWithId, queryId = queryId
        )
        // Custom fields are attached to the converted items before those items are written.
        workOrdersDomainItemUtil.persistWorkOrderCustomFields(
            domainItems = woDomainItems, workorderCustomFieldsMap = workorderCustomFieldsMap
        )
        val workorderIdAndInternalId = buildMap<Long, Any?> {
            woDomainItems.forEach {
                // This throws if a domain item has a null or non-numeric externalid. Each item is
                // upserted into the work database.
                put(it.externalid!!.toLong(), it.internalid)
                workDatabase.domainItemQueries.updateOrInsert(it)
            }
        }
        return woDomainItems
    }

    private fun persistWorkOrderChildItems(
        parentDomainItems: List<DomainItem>, workOrderEntities: List<WorkOrderEntity>,
        userId: String, queryId: Int?
    ) {
        workOrdersDomainItemUtil.convertWorkOrderEntitiesToAssociatedAssets(
            userId = userId, parentDomainItems = parentDomainItems,
            workOrderEntities = workOrderEntities, queryId = queryId
        )
    }

    private fun persistServiceRequestChildItems(
        parentDomainItems: List<DomainItem>, serviceRequestEntities: List<ServiceRequestEntity>,
        userId: String, queryId: Int?
    ) {
        serviceRequestDomainItemUtil.convertServiceRequestEntitiesToAssociatedAssets(
            userId = userId, parentDomainItems = parentDomainItems,
            serviceRequestEntities = serviceRequestEntities, queryId = queryId
        )
    }
}
