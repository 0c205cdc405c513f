/*
 * Sends locally created or edited Pelnetix work order domain items to the server and then writes
 * the server's answer back into the local work database. A new item is first created from its
 * template or from its linked parent case, inspection, service request or work order. It is saved
 * with the new id and then passed through the same update path that edited items use. A successful
 * update marks the item SYNCED and then, in order, moves its location, pushes child asset
 * entities, comments, tasks and costs. Two separate passes remove deleted child assets from their
 * work orders and unlink deleted work activities, cleaning up the local rows and relationships
 * afterwards.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import app.cash.sqldelight.db.QueryResult
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.WorkDatabaseUtil
import com.welvavex.data.WorkDatabaseUtil.deleteAsset
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.domainitem.DomainItemDataHelper.Companion.get
import com.welvavex.data.repository.domainitem.DomainItemDataHelper.Companion.set
import com.welvavex.data.repository.util.truncateToSeconds
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.CommentsSyncInterface
import com.welvavex.data.sync.cityworkssync.CommonUtilInterface
import com.welvavex.data.sync.cityworkssync.WorkorderAllAttributes
import com.welvavex.data.sync.cityworkssync.costs.CostsSyncInterface
import com.welvavex.data.sync.cityworkssync.PELNETIX_WORKORDER_RESOLUTION_DOMAIN_KEY
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.models.ActivityLinkActivityType
import com.welvavex.kmp.pelnetix.api.models.FieldDataType
import com.welvavex.kmp.pelnetix.api.models.WorkOrderBase
import com.welvavex.kmp.pelnetix.api.models.workorder.AddEntitiesApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.MoveWorkOrderApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.RemoveWorkOrderEntityPayload
import com.welvavex.kmp.pelnetix.api.models.workorder.create.CreateWOFromInspection
import com.welvavex.kmp.pelnetix.api.models.workorder.create.CreateWOFromServiceRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.create.CreateWOFromWorkOrder
import com.welvavex.kmp.pelnetix.api.models.workorder.create.CreateWorkOrder
import com.welvavex.kmp.pelnetix.api.models.workorder.create.PostWorkOrderBase
import com.welvavex.kmp.pelnetix.api.models.workorder.create.UpdateWorkOrder
import com.welvavex.kmp.pelnetix.api.models.workorder.create.WorkOrderCreateFromCaseApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.UpdateWorkOrderEntity
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.WorkOrderEntity
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.ValueUtils
import com.welvavex.work.WorkDatabase
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import tables.DomainItem
import tables.forms.DomainValue
import unnamed.getInitiatedByApp

/**
 * Pushes local Pelnetix work order domain items to the server. This covers creating and updating
 * work orders and adding, updating, removing and unlinking their child items.
 */
internal class WorkOrderPush(
    private val commonUtil: CommonUtilInterface,
    private val commentsSync: CommentsSyncInterface,
    private val costsSync: CostsSyncInterface,
    private val configCache: ConfigCacheInterface,
    private val workOrdersDomainItemUtil: WorkOrdersDomainItemUtilInterface,
    private val customFieldConfig: CustomFieldConfigInterface,
    private val workOrderTasks: WorkOrderTasksInterface
) : WorkOrderPushInterface, DbClient {
    private val configDatabase: ConfigDatabase by injectDB()
    private val workDatabase: WorkDatabase by injectDB()

    /**
     * Queries the database again on every read. It keeps each Pelnetix work order with no external
     * id, whatever its sync_status, so an item whose create failed is picked up again on the next
     * read.
     */
    override val newDomainItems: List<DomainItem> get() {
        val existingDomainItems = workOrdersDomainItemUtil.findPelnetixWorkOrders()
        // New means not yet created in Pelnetix. sync_status is not checked here.
        return existingDomainItems.filter { it.externaldomainitemid == null }
    }

    // Find domainitems that belong to Pelnetix - WorkOrders that are already created in Pelnetix and have been updated
    override val updatedDomainItems: List<DomainItem> get() {
        // Also re-queried on each read. An item that was created but whose follow-up update failed
        // stays UNSYNCED with an external id, so it lands here and its update is retried without
        // being created twice.
        val existingDomainItems = workOrdersDomainItemUtil.findPelnetixWorkOrders()
        // These already exist in Pelnetix and hold local edits not yet sent.
        return existingDomainItems.filter { it.sync_status == "UNSYNCED" &&
                it.externaldomainitemid != null
        }
    }

    /**
     * Runs the create, stores the server id locally, then calls updateWorkOrder with isCreate
     * true. That call sends the fields the create request does not carry and flips the item to
     * SYNCED only if the update succeeds.
     */
    override suspend fun pushNewWorkOrderAndUpdateLocal(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    ) {
        val newWorkorderBase = createWorkOrder(pelnetixService, domainItem)
        // A missing response and a returned work order without an id both collapse to 0, which is
        // treated as a failed create. The item keeps no external id and stays in newDomainItems.
        val newWorkOrderId = newWorkorderBase?.workOrderId ?: 0
        if (newWorkOrderId == 0) {
            errorLog("Failed to create Pelnetix WorkOrder for Domain Item: ${domainItem.internalid}")
            return
        }
        // update the domain item with the work order id
        val updatedDomainItem = domainItem.copy(
            externaldomainitemid = newWorkOrderId.toString(),
            externalid = newWorkOrderId.toString(),
            externaldomainitemurl = UnityApiConfiguration.pelnetixBaseURL + "Services/AMS/WorkOrder/ByIds",
            sync_status = "UNSYNCED"
        )
        // These attributes are read back by removeWorkOrderEntities to build its remove payload,
        // so they must be set before the item is saved.
        updatedDomainItem.set("workOrderId", newWorkOrderId.toString())
        updatedDomainItem.set("workOrderSid", newWorkOrderId)

        // Saved as UNSYNCED before the update call. If the update below fails, the item then shows
        // up in updatedDomainItems rather than being created again.
        workDatabase.domainItemQueries.updateOrInsert(updatedDomainItem)
        info("Successfully Created Pelnetix WorkOrder id: $newWorkOrderId")

        updateWorkOrder(pelnetixService, updatedDomainItem, true)
    }


    /**
     * Returns the first work order in a successful response, or null. Success needs a non-null
     * value and status 0.
     */
    private suspend fun createWorkOrder(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    ): WorkOrderBase? {
        // Only the first related item returned is used as the parent. Its domain item type selects
        // which create endpoint is called.
        val relatedParentDomainItem =
            workDatabase.domainItemQueries.findPelnetixRelatedChildren(domainItem.internalid)
                .executeAsList().firstOrNull()
        // Null when there is no related item. It also stays null when the cache has no entry for
        // the type, and that case falls through to the create-from-parent-work-order branch below.
        val parentTypeSource = relatedParentDomainItem?.let {
            configCache.pelnetixDomainItemTypeSourceCache
                .get(it.domainitemtype_id)
        }
        val entityType = domainItem.get("applyToEntity")?.toString().toString()
        val woTemplateId = domainItem.get("woTemplateId")?.toString().toString()

        // A parent that has no Pelnetix id yet cannot be referenced. The work order is then
        // created from its template, exactly as if it had no parent.
        val response = if (relatedParentDomainItem == null || relatedParentDomainItem.externaldomainitemid == null) {
            // Related Parent/Linked Pelnetix Id does not exist, create from Template
            val request = makeWorkOrderModel(woTemplateId, entityType, domainItem)
            info("Pelnetix Create WorkOrder Post Model \n $request \n")
            pelnetixService.createWorkOrder(request)
        } else {
            // Related Parent/Linked Pelnetix Id exists, create from Parent
            when (parentTypeSource) {
                // Each parent kind has its own request model and endpoint. A parent type not
                // listed here is treated as a parent work order.
                PelnetixDomainItemSource.PELNETIX_CASE -> {
                    val request = makeWorkOrderFromCaseModel(
                        entityType,
                        woTemplateId,
                        domainItem,
                        relatedParentDomainItem
                    )
                    info("Pelnetix Create WorkOrderFromCase Post Model \n $request \n")
                    pelnetixService.createWorkOrderFromCase(request) ?: return null
                }
                PelnetixDomainItemSource.PELNETIX_INSPECTION -> {
                    val request = makeWorkOrderFromInspectionModel(
                        entityType,
                        woTemplateId,
                        domainItem,
                        relatedParentDomainItem
                    )
                    info("Pelnetix Create WorkOrderFromInspection Post Model \n $request \n")
                    pelnetixService.createWorkOrderFromInspection(request)
                }
                PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST -> {
                    val request = makeWorkOrderFromServiceRequestModel(
                        entityType,
                        woTemplateId,
                        domainItem,
                        relatedParentDomainItem
                    )
                    info("Pelnetix Create WorkOrderFromServiceRequest Post Model \n $request \n")
                    pelnetixService.createWorkOrderFromServiceRequest(request)
                }
                else -> {
                    val request = makeWorkOrderFromParentModel(
                        entityType,
                        woTemplateId,
                        domainItem,
                        relatedParentDomainItem
                    )
                    info("Pelnetix Create WorkOrderFromParent Post Model \n $request \n")
                    pelnetixService.createWorkOrderFromParent(request)
                }
            }
        }
        // Example: status 0 with a value list of one work order returns that work order. Status 0
        // with an empty list returns null through firstOrNull.
        if (response.value != null && response.status == 0) {
            return response.value?.firstOrNull(); // returns valid work order or null
        } else {
            errorLog("Response Status Code: ${response.status}\nResponse Message: ${response.message}")

            // Status 2 gets its own permission message. Every other non-zero status logs the
            // server message and code.
            if (response.status == 2) {
                errorLog("Failed to create Pelnetix WorkOrder due to insufficient create permissions.")
            } else {
                errorLog("Pelnetix WorkOrder Create API Failed: `${response.message}` (${response.status})")
            }
            return null;
        }
    }

    /**
     * Builds the create-from-template request. Its location is the centre of the item's projected
     * geometry, and x and y are null when no geometry can be projected.
     */
    private fun makeWorkOrderModel(
        woTemplateId: String,
        entityType: String,
        currentDomainItem: DomainItem,
    ): CreateWorkOrder {
        val projectedMapGeometry = commonUtil.getPelnetixProjectedGeometry(currentDomainItem)
        val x = projectedMapGeometry?.centre?.x
        val y = projectedMapGeometry?.centre?.y

        val workOrderModel = CreateWorkOrder(
            entityType = entityType,
            templateId = woTemplateId,
            x = x,
            y = y,
            initiatedByApp = getInitiatedByApp
        )
        // Add Core Attributes
        makeBaseWorkOrderModel(workOrderModel, currentDomainItem)

        return workOrderModel
    }

    /**
     * The parent id is sent both as text and as a number. An id that does not parse as a Long is
     * sent as 0 in the numeric field. No entities are attached.
     */
    private fun makeWorkOrderFromParentModel(
        entityType: String,
        woTemplateId: String,
        currentDomainItem: DomainItem,
        relatedParentDomainItem: DomainItem
    ): CreateWOFromWorkOrder {
        val parentPelnetixId = relatedParentDomainItem.externaldomainitemid ?: ""
        val parentSid = relatedParentDomainItem.externaldomainitemid?.toLongOrNull() ?: 0L
        val workOrderFromParentModel = CreateWOFromWorkOrder(
            entityType = entityType,
            parentWorkOrderId = parentPelnetixId,
            parentWorkOrderSid = parentSid,
            templateId = woTemplateId
        )

        makeBaseWorkOrderModel(workOrderFromParentModel, currentDomainItem)
        workOrderFromParentModel.entities = emptyList()

        return workOrderFromParentModel
    }

    private fun makeWorkOrderFromCaseModel(
        entityType: String,
        woTemplateId: String,
        currentDomainItem: DomainItem,
        relatedParentDomainItem: DomainItem
    ): WorkOrderCreateFromCaseApiRequest {
        // The case id is read as a Long through ValueUtils rather than parsed directly, so its
        // fallback for a missing or bad id is whatever that helper returns.
        val parentPelnetixId = ValueUtils.getLongOrDefault(relatedParentDomainItem.externaldomainitemid)
        val workOrderFromCaseRequest = WorkOrderCreateFromCaseApiRequest(
            caseId = parentPelnetixId,
            entityType = entityType,
            templateId = woTemplateId
        )

        makeBaseWorkOrderModel(workOrderFromCaseRequest, currentDomainItem)

        // Placeholder entity with zero ids
        val emptyWorkOrderEntity = WorkOrderEntity().apply {
            this.entityType = entityType
            featureType = entityType
            entitySid = 0
            entityUid = "0"
            featureId = 0
            featureUid = "0"
        }
        workOrderFromCaseRequest.entities = listOf(emptyWorkOrderEntity)
        return workOrderFromCaseRequest
    }

    private fun makeWorkOrderFromInspectionModel(
        entityType: String,
        woTemplateId: String,
        currentDomainItem: DomainItem,
        relatedParentDomainItem: DomainItem
    ): CreateWOFromInspection {
        // The parent was checked to have an external id before this branch was chosen, so the 0
        // fallback only matters if that check changes.
        val parentPelnetixId = relatedParentDomainItem.externaldomainitemid?.toInt() ?: 0
        val workOrderFromInspectionModel = CreateWOFromInspection(
            entityType = entityType,
            inspectionSid = parentPelnetixId,
            templateId = woTemplateId
        )

        makeBaseWorkOrderModel(workOrderFromInspectionModel, currentDomainItem)

        // Placeholder entity with zero ids
        val emptyWorkOrderEntity = WorkOrderEntity().apply {
            this.entityType = entityType
            featureType = entityType
            entitySid = 0
            entityUid = "0"
            featureId = 0
            featureUid = "0"
        }
        workOrderFromInspectionModel.entities = listOf(emptyWorkOrderEntity)
        return workOrderFromInspectionModel
    }

    private fun makeWorkOrderFromServiceRequestModel(
        entityType: String,
        woTemplateId: String,
        domainItem: DomainItem,
        relatedParentDomainItem: DomainItem
    ): CreateWOFromServiceRequest {
        // Unlike the case and inspection requests, the service request request is sent with an
        // empty entity list.
        val parentPelnetixId = relatedParentDomainItem.externaldomainitemid?.toInt() ?: 0
        val workOrderFromWSRModel = CreateWOFromServiceRequest(
            entityType = entityType,
            serviceRequestSid = parentPelnetixId,
            templateId = woTemplateId
        )

        makeBaseWorkOrderModel(workOrderFromWSRModel, domainItem)

        workOrderFromWSRModel.entities = emptyList()

        return workOrderFromWSRModel
    }

    // This Funciton modifies the workOrder reference passed
    private fun makeBaseWorkOrderModel(
        model: PostWorkOrderBase,
        currentDomainItem: DomainItem,
    ) {
        // Add Core Attributes
        val startDateInstant = currentDomainItem.get("projStartDate")?.toString()
        // On success the start date is reformatted as an Instant without fractional seconds. If
        // parsing fails, the raw string is sent unchanged and the error is logged.
        try {
            // Parse the date string as an Instant, truncate it to whole seconds and format it back as a string
            startDateInstant?.let { model.projectedStartDate = Instant.parse(it).truncateToSeconds().toString() }
        } catch (e: Exception) {
            errorLog(
                "Failed to parse projected start date for work order internalId: ${currentDomainItem.internalid} serverId: ${currentDomainItem.server_id}: ${startDateInstant}. Use date/time as is assuming server can handle it.",
                e
            )
            model.projectedStartDate = startDateInstant
        }
        // The item's own status is used unless it is "-1" or the configured start status. In those
        // cases the work_order_status attribute is used instead.
        val domainitemstatus_id = if ((currentDomainItem.domainitemstatus_id != "-1") && currentDomainItem.domainitemstatus_id != WorkOrderConfigurations.startStatusId) {
            currentDomainItem.domainitemstatus_id
        } else {
            currentDomainItem.get(WorkorderAllAttributes.work_order_status.maintainApiName)?.toString()
        }
        // A "-1" from either source clears the status. Example: the item's status equals the start
        // status and the attribute holds "-1", so status is sent as null.
        model.status = if (domainitemstatus_id.toString() == "-1") {
            null
        } else {
            domainitemstatus_id
        }
        model.priority = currentDomainItem.get("priority")?.toString()
        model.instructions = currentDomainItem.get("instruction")?.toString()

        // A missing or non-integer submit-to or supervisor value is sent as 0, not null.
        model.submitToSid = currentDomainItem.get("submitToSid")?.toString()?.toIntOrNull() ?: 0
        model.supervisorSid = currentDomainItem.get("supervisorSid")?.toString()?.toIntOrNull() ?: 0
        // Add custom attributes
        model.levelId =  currentDomainItem.get("levelId")?.toString()
        model.facilityId =  currentDomainItem.get("facilityId")?.toString()
        model.address =  currentDomainItem.get("woAddress")?.toString()
        model.metadata =  currentDomainItem.get("metadata")?.toString()

        model.date1 =  currentDomainItem.get("date1")?.toString() ?: ""
        model.date2 =  currentDomainItem.get("date2")?.toString() ?: ""
        model.date3 =  currentDomainItem.get("date3")?.toString() ?: ""
        model.date4 =  currentDomainItem.get("date4")?.toString() ?: ""
        model.date5 =  currentDomainItem.get("date5")?.toString() ?: ""

        model.num1 =  currentDomainItem.get("num1")?.toString()?.toDoubleOrNull() ?: 0.0
        model.num2 =  currentDomainItem.get("num2")?.toString()?.toDoubleOrNull() ?: 0.0
        model.num3 =  currentDomainItem.get("num3")?.toString()?.toDoubleOrNull() ?: 0.0
        model.num4 =  currentDomainItem.get("num4")?.toString()?.toDoubleOrNull() ?: 0.0
        model.num5 =  currentDomainItem.get("num5")?.toString()?.toDoubleOrNull() ?: 0.0

        model.text1 =  currentDomainItem.get("text1")?.toString() ?: ""
        model.text2 =  currentDomainItem.get("text2")?.toString() ?: ""
        model.text3 =  currentDomainItem.get("text3")?.toString() ?: ""
        model.text4 =  currentDomainItem.get("text4")?.toString() ?: ""
        model.text5 =  currentDomainItem.get("text5")?.toString() ?: ""

        model.text6 =  currentDomainItem.get("text6")?.toString() ?: ""
        model.text7 =  currentDomainItem.get("text7")?.toString() ?: ""
        model.text8 =  currentDomainItem.get("text8")?.toString() ?: ""
        model.text9 =  currentDomainItem.get("text9")?.toString() ?: ""
        model.text10 =  currentDomainItem.get("text10")?.toString() ?: ""

        model.text11 =  currentDomainItem.get("text11")?.toString() ?: ""
        model.text12 =  currentDomainItem.get("text12")?.toString() ?: ""
        model.text13 =  currentDomainItem.get("text13")?.toString() ?: ""
        model.text14 =  currentDomainItem.get("text14")?.toString() ?: ""
        model.text15 =  currentDomainItem.get("text15")?.toString() ?: ""

        model.text16 =  currentDomainItem.get("text16")?.toString() ?: ""
        model.text17 =  currentDomainItem.get("text17")?.toString() ?: ""
        model.text18 =  currentDomainItem.get("text18")?.toString() ?: ""
        model.text19 =  currentDomainItem.get("text19")?.toString() ?: ""
        model.text20 =  currentDomainItem.get("text20")?.toString() ?: ""
    }

    /**
     * The order matters. The main update must succeed before anything else runs. Moving, entities,
     * comments, tasks and costs then follow, each using the saved SYNCED copy, except the move and
     * the task push, which read the item as passed in.
     */
    override suspend fun updateWorkOrder(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem,
        isCreate: Boolean
    ){
        val postWorkOrderBase = makePostWorkOrderBase(domainItem)
        info("Update WorkOrders...")
        val updateWorkorderResponse = pelnetixService.updateWorkOrder(postWorkOrderBase)

        val response = updateWorkorderResponse.getOrNull()
        // A Result failure or any non-zero status counts as failure. On failure the item keeps
        // its current sync_status and none of the follow-up
        // steps run.
        if (updateWorkorderResponse.isFailure || (response?.status ?: 0) != 0) {
            errorLog("Pelnetix WorkOrder Update API Failed: `${response?.message}` (${response?.errorMessages})")
            return
        }

        // Marked SYNCED before the follow-up calls. A failure in any of them does not revert this
        // flag.
        val updatedDomainItem = domainItem.copy(sync_status = "SYNCED")
        workDatabase.domainItemQueries.updateOrInsert(updatedDomainItem)
        info("Successfully Updated Pelnetix WorkOrder id: ${updatedDomainItem.externaldomainitemid}")

        // Call Move API - Specifically for GeoLocation
        val projectedGeometry = commonUtil.getPelnetixProjectedGeometry(domainItem)
        // The move runs only when a projected geometry exists. A failed move is logged but does
        // not stop the entity, comment, task or cost pushes.
        if (projectedGeometry != null) {
            val spatialReferenceId = projectedGeometry.spatialReference.id
            val externaldomainitemid = domainItem.externaldomainitemid
            val moveRequest = MoveWorkOrderApiRequest(
                spatialReferenceId = spatialReferenceId,
                workOrderSId = externaldomainitemid?.toInt(),
                newX = projectedGeometry.centre.x,
                newY = projectedGeometry.centre.y
            )
            val moveResponse = pelnetixService.updateWorkOrderCoordinates(moveRequest)
            when {
                // Only a failed Result or a status of 1 is reported. Other non-zero statuses from
                // the move call pass silently.
                moveResponse.isFailure || moveResponse.getOrNull()?.status == 1 -> {
                    errorLog("Failed to move work order id: ${updatedDomainItem.externaldomainitemid}")
                }
            }
        }
        // Sync Workorder entities
        syncWorkOrderEntities(pelnetixService, updatedDomainItem)

        commentsSync.workOrderCommentsPush(pelnetixService, listOf(updatedDomainItem))

        val rawTaskJson = updatedDomainItem.get("cw_tasks_json")
        // The tasks attribute may hold a raw string or a parsed JSON element. Both are handed on
        // as JSON text, and an absent attribute gives null.
        val workOrderTaskJsonString = when (rawTaskJson) {
            is String -> rawTaskJson
            is JsonElement -> rawTaskJson.toString()
            else -> rawTaskJson?.toString()
        }
        // Tasks are pushed before costs.
        workOrderTasks.workOrderTaskPush(
            workOrderTaskJsonString,
            domainItem.externalid,
            isCreate,
            domainItem.domainitemtype_id,
        )
        costsSync.workOrderCostsPush(pelnetixService, listOf(updatedDomainItem))
    }

    /**
     * Builds the update request from the item's attributes, then adds the shared fields and the
     * custom field values. Absent or unparsable optional values stay null.
     */
    private fun makePostWorkOrderBase(domainItem: DomainItem): UpdateWorkOrder {
        // The resolution is sent only when it matches the id of a value in the resolution domain.
        // An unknown or missing resolution is sent as null.
        val fieldValue = (configCache.domainValueByDomainNameCache.get(PELNETIX_WORKORDER_RESOLUTION_DOMAIN_KEY) as List<DomainValue>?)
            ?.find { it.id == domainItem.get("resolution")?.toString() }?.id

        val externalDomainItemId = domainItem.externaldomainitemid ?: ""
        // An external id that is not a number gives a Sid of 0 while workOrderId still carries the
        // raw text.
        val workOrderSid = (domainItem.externaldomainitemid?.toLongOrNull() ?: 0)
        val completedBySid = domainItem.get("completedBySid")?.toString()?.toIntOrNull()
        val projectSid = domainItem.get("projectSid")?.toString()?.toIntOrNull()
        val unitsAccomplished = domainItem.get("unitsAccomplished")?.toString()?.toDoubleOrNull()
        val unitsAccompDesc = domainItem.get("unitsAccompDesc")?.toString()
        val projFinishDate = domainItem.get("projFinishDate")?.toString()
        val actualStartDate = domainItem.get("actualStartDate")?.toString()
        val actualFinishDate = domainItem.get("actualFinishDate")?.toString()
        val primaryContractId = domainItem.get("primaryContractId")?.toString()?.toIntOrNull()
        val contractorSid = domainItem.get("contractorSid")?.toString()?.toIntOrNull()
        // Kotlin's toBoolean gives true only for "true", ignoring case. Any other text gives
        // false, and a missing attribute gives null.
        val contrBillable = domainItem.get("contrBillable")?.toString()?.toBoolean()

        val postWorkOrderBase = UpdateWorkOrder(
            workOrderId = externalDomainItemId,
            workOrderSid = workOrderSid,
            actualFinishDate = actualFinishDate,
            actualStartDate = actualStartDate,
            completedBySid = completedBySid,
            contrBillable = contrBillable,
            contractorSid = contractorSid,
            primaryContractId = primaryContractId,
            projectSid = projectSid,
            projFinishDate = projFinishDate,
            resolution = fieldValue,
            unitsAccomplished = unitsAccomplished,
            unitsAccompDesc = unitsAccompDesc,
        )
        makeBaseWorkOrderModel(postWorkOrderBase,domainItem)

        // The custom field category comes from the work order template matching the item's type.
        // With no template, the category passed on is null.
        val templateBase =
            DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.cW_WOTemplateBaseQueries.findByWorkOrderTypeId(domainItem.domainitemtype_id))
        val setCustomFieldValuesCategoryId = templateBase?.woCustomFieldCatId
        val customFieldValues =
            customFieldConfig.makePostCustomFieldPayload(
                domainItem,
                setCustomFieldValuesCategoryId
            )

        val customFieldDateValues = mutableMapOf<Int, String>() // date type custom fields
        val nonDateValues = mutableMapOf<Int, String>() // non date type custom fields
        // The payload is split by field type. Entries whose type equals the DATE ordinal go to the
        // date map and all others to the plain map. Entries without a field id are dropped.
        customFieldValues.forEach { entry ->
            val fieldId = entry.key.custFieldId?.toInt() ?: return@forEach
            if (entry.key.custFieldType == FieldDataType.DATE.ordinal.toLong()) {
                customFieldDateValues[fieldId] = entry.value
            } else {
                nonDateValues[fieldId] = entry.value
            }
        }
        postWorkOrderBase.customFieldValues = nonDateValues
        postWorkOrderBase.customFieldDateValues = customFieldDateValues
        return postWorkOrderBase
    }

    /**
     * Handles only children whose related item type is GeoServices. New assets are added in
     * batches per entity type first, then every UNSYNCED child is sent as an entity update.
     */
    private suspend fun syncWorkOrderEntities(pelnetixService: PelnetixServiceInterface, parentDomainItem: DomainItem) {
        val childDomainItems = workDatabase.domainItemQueries.findChildrenByDomainItemId(parentDomainItem.internalid)
            .executeAsList()
            .filter { it.relateditemtype == "GeoServices" }

        // The two branches together select every child whose sync_status is UNSYNCED, whatever its
        // ASSET_SYNC_STATUS. An ADDED and UNSYNCED child is therefore added and then also updated.
        val updatedChildDomainItems = childDomainItems.filter { (
                it.get("ASSET_SYNC_STATUS") == "ADDED" &&
                        it.sync_status == "UNSYNCED"
                ) || (
                        it.get("ASSET_SYNC_STATUS") != "ADDED" &&
                                it.sync_status == "UNSYNCED"
                        )}


        // Children with no entityType attribute are grouped under "" and sent with an empty entity
        // type.
        val newChildDomainItems = childDomainItems.filter { it.get("ASSET_SYNC_STATUS") == "ADDED" || it.get("ASSET_SYNC_STATUS") == "ADDED_UNSYNCED"}.groupBy {
            it.get("entityType")?.toString() ?: ""
        }

        // Add new entities whose asset sync status is ADDED or ADDED_UNSYNCED
        for ((entityType, domainItems) in newChildDomainItems) {
            val entityUids = domainItems.mapNotNull { domainItem -> domainItem.get("entityUid")?.toString() }
            info("Pushing New Child Assets EntityType - $entityType EntityUids - $entityUids")
            // A group with no entity uids is skipped without a request, and its children stay as
            // they are.
            if (entityUids.isEmpty()) {
                continue
            }
            val externaldomainitemid = parentDomainItem.externaldomainitemid
            val workOrderSId = externaldomainitemid?.toLong()
            val newEntity = AddEntitiesApiRequest(
                workOrderId = externaldomainitemid,
                workOrderSId = workOrderSId,
                entityType = entityType,
                entityUids = entityUids,
                concurrent = true
            )

            // A null response skips the group silently, leaving its children for the next push.
            val result = pelnetixService.addWorkOrderEntities(newEntity) ?: continue

            if (result.status != 0 || result.value.isNullOrEmpty()) {
                errorLog("Pelnetix WorkOrder Add $entityType Entities API Failed: `${result.message}` (${result.errorMessages})")
                // Status 0 with no returned value is read as the server not finding those uids.
                // Every child in the group is then deleted locally. A non-zero status only logs,
                // so the children are retried later.
                if (result.status == 0) {
                    errorLog("Could not find EntityType/EntityUids with $entityType/${entityUids.joinToString()} for WorkOrder ${parentDomainItem.externaldomainitemid}")
                    domainItems.forEach { domainItem ->
                        // Deleting the domain Item related to new Asset
                        workDatabase.deleteAsset(domainItem.internalid)
                    }
                }

                continue
            }
            info("Successfully Added the Entities($entityType) to WorkOrder id: ${parentDomainItem.externaldomainitemid}")
        }

        // Update child items
        for (childDomainItem in updatedChildDomainItems) {
            val entityType = childDomainItem.get("entityType")?.toString()
            val entityUid = childDomainItem.get("entityUid")?.toString() ?: ""
            val childDomainItemStatus = childDomainItem.domainitemstatus_id
            // An entity is sent as complete only when the child's status equals the configured
            // asset work complete status.
            val isWorkCompleted = WorkOrderConfigurations.assetWorkCompleteStatusId == childDomainItemStatus
            info("Updating Asset Entity - EntityType - $entityType EntityUids - $entityUid")
            val externaldomainitemid = parentDomainItem.externaldomainitemid
            val workOrderSId = externaldomainitemid?.toLong()
            val updateEntity = UpdateWorkOrderEntity(
                entityType = entityType,
                entityUid = entityUid,
                isComplete = isWorkCompleted,
                workOrderId = externaldomainitemid,
                workOrderSId = workOrderSId
            )
            // The response is not checked, and the child's sync_status is not changed here.
            pelnetixService.updateWorkOrderEntity(updateEntity)
        }
    }

    /**
     * Runs on the IO dispatcher. It groups deleted child items by each parent they are related to
     * and by entity type, then sends one remove request per group.
     */
    override suspend fun removeWorkOrderEntities(pelnetixService: PelnetixServiceInterface){
        withContext(Dispatchers.IO) {
            val childrenToRemove = workOrdersDomainItemUtil.findDeletedChildDomainItemFromWorkOrders()
            if (childrenToRemove.isEmpty()) return@withContext

            // (parent internal id, entity type) -> children
            val childrenByParentAndEntityType = mutableMapOf<Pair<Long, String>, MutableList<DomainItem>>()

            for (child in childrenToRemove) {
                val parentInternalIds = workDatabase.domainItemRelationshipQueries.findParentDomainItemByChild(child.internalid)
                    .executeAsList()

                // A child with no parent relationship is placed in no group and is left untouched
                // by this pass.
                if (parentInternalIds.isNotEmpty()) {
                    val entityType = child.get("entityType")?.toString() ?: ""

                    // Add to all related parent ids
                    for (parentId in parentInternalIds) {
                        val key = Pair(parentId.toLong(), entityType)
                        childrenByParentAndEntityType.getOrPut(key) { mutableListOf() }.add(child)
                    }
                }
            }

            for ((key, children) in childrenByParentAndEntityType) {
                val (parentInternalId, entityType) = key

                // A parent row that no longer exists skips its group, and its children are kept.
                val parentDomainItem =
                    workDatabase.domainItemQueries.findByInternalId(parentInternalId)
                        .executeAsOneOrNull() ?: continue
                // A parent that was never created in Pelnetix has nothing to remove on the
                // server. Its children are deleted locally only.
                if (parentDomainItem.externalid.isNullOrBlank()) {
                    children.forEach { deleteDomainItemAndItsRelations(it.internalid) }
                    continue
                }

                info("Pelnetix Remove WO Entity ids: $children")

                // The workOrderId and workOrderSid attributes are the ones stored when the work
                // order was created, so the Sid text must parse as a Long.
                val entityUids = children.mapNotNull { it.get("entityUid")?.toString() }
                val payload = RemoveWorkOrderEntityPayload(
                    entityType = entityType,
                    entityUids = entityUids,
                    workOrderId = parentDomainItem.get("workOrderId").toString(),
                    workOrderSId = parentDomainItem.get("workOrderSid").toString().toLong()
                )

                val removeEntityResponse = pelnetixService.removeWorkOrderEntity(payload)
                // Any non-zero result keeps the children locally so the removal is tried again on
                // a later run.
                if (removeEntityResponse.toInt() != 0) {
                    errorLog("Failed to Remove Entity for WO id: ${parentDomainItem.externalid}")
                    continue
                }
                for (child in children) {
                    deleteDomainItemAndItsRelations(child.internalid)
                }
            }
        }
    }

    /**
     * Runs on the IO dispatcher. For each deleted work activity, it finds the matching activity
     * link under each parent work order and unlinks it, removing local relationships as it goes.
     */
    override suspend fun unlinkWOWorkActivities(pelnetixService: PelnetixServiceInterface){
        withContext(Dispatchers.IO){
            // Find deleted WOActivities which needs to be unlinked from server
            val woActivitiesToUnlink = workOrdersDomainItemUtil.findUnlinkedChildDomainItemFromWorkOrders()
            if (woActivitiesToUnlink.isEmpty()) return@withContext

            // Group by parentExternalId -> List<WOWorkActivities>
            val childrenByParentExternalId =  woActivitiesToUnlink.flatMap { child ->
                workDatabase.domainItemRelationshipQueries.findParentDomainItemByChild(child.internalid)
                    .executeAsList()
                    .mapNotNull { parentId ->
                        workDatabase.domainItemQueries.findByInternalId(parentId)
                            .executeAsOneOrNull()
                            ?.externalid
                            ?.let { parentExternalId -> parentExternalId to child }
                    }
            }.groupBy({ it.first }, { it.second })

            for ((parentExternalId, children) in childrenByParentExternalId) {
                // Fetch ActivityLinks and execute unlink
                val activityLinks = try {
                    pelnetixService.fetchActivityLinksByIds(
                        activityIds = listOf(parentExternalId),
                        activityType = ActivityLinkActivityType.WorkOrder
                    )
                } catch (e: Exception) {
                    errorLog("Failed to Unlink for error ${e.message}")
                    continue
                }

                try {
                    for (child in children) {
                        val link = activityLinks.find { it.destId == child.externalid }
                        // With no matching link on the server there is nothing to unlink, so only
                        // the local relationship is removed.
                        if (link?.activityLinkId == null) {
                            workDatabase.domainItemRelationshipQueries.deleteByChildDomainItem(child.internalid)
                            continue
                        }

                        val activityLinkId = link.activityLinkId.toString().toLong()
                        val unlinkResponse = pelnetixService.unlinkActivities(activityLinkId)

                        // A non-zero result keeps the local relationship so the unlink is retried
                        // later.
                        if (unlinkResponse.toInt() != 0) {
                            errorLog("Failed to Unlink for WO id: $child")
                        } else {
                            // Remove relationship from local db
                            workDatabase.domainItemRelationshipQueries.deleteByChildDomainItem(child.internalid)
                        }
                    }
                } catch (e: Exception){
                    errorLog("Failed to Unlink for error ${e.message}")
                }
            }

        }
    }

    /**
     * Deletes the asset row and then the relationships that have it as a child, on the IO
     * dispatcher. The returned result is the one from the relationship delete.
     */
    suspend fun deleteDomainItemAndItsRelations(internalId: Long): QueryResult<Long> =
        withContext(Dispatchers.IO) {
            workDatabase.deleteAsset(internalId)
            workDatabase.domainItemRelationshipQueries.deleteByChildDomainItem(internalId)
        }
}
