/*
 * Pushes local Pelnetix work orders to the server and records each outcome in the local work
 * database. Items with no server id go through createWorkOrder, which picks one of four create
 * calls by the kind of the item's parent. Their new server id is then saved with status UNSYNCED
 * before updateWorkOrder posts the remaining fields. updateWorkOrder sets SYNCED only after the
 * server accepts the update, and only then does it move the work order, add and update child
 * assets, push comments, costs and tasks, and remove deleted assets. Every create and update model
 * gets its shared fields from makeBaseWorkOrderModel, which reads them from the item's data by
 * key.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.WorkDatabaseUtil
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.domainitem.DomainItemDataHelper
import com.welvavex.data.repository.util.truncateToSeconds
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.CommentsSyncInterface
import com.welvavex.data.sync.cityworkssync.CommonUtilInterface
import com.welvavex.data.sync.cityworkssync.costs.CostsSyncInterface
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.models.FieldDataType
import com.welvavex.kmp.pelnetix.api.models.WorkOrderBase
import com.welvavex.kmp.pelnetix.api.models.workorder.AddEntitiesApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.MoveWorkOrderApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.create.CreateWOFromInspection
import com.welvavex.kmp.pelnetix.api.models.workorder.create.CreateWOFromServiceRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.create.CreateWOFromWorkOrder
import com.welvavex.kmp.pelnetix.api.models.workorder.create.CreateWorkOrder
import com.welvavex.kmp.pelnetix.api.models.workorder.create.PostWorkOrderBase
import com.welvavex.kmp.pelnetix.api.models.workorder.create.UpdateWorkOrder
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.PostWorkOrderEntity
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.UpdateWorkOrderEntity
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.WorkOrderEntity
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.work.WorkDatabase
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import tables.DomainItem
import unnamed.getInitiatedByApp

/**
 * Work order push step of the Pelnetix sync. It holds no state of its own between calls: every
 * decision is read from the domain item and the two databases, so a failed push is retried simply
 * by calling the getters again.
 */
class WorkOrderPush(
    private val commonUtil: CommonUtilInterface,
    private val commentsSync: CommentsSyncInterface,
    private val costsSync: CostsSyncInterface,
    private val configCache: ConfigCacheInterface,
    private val workOrdersDomainItemUtil: WorkOrdersDomainItemUtilInterface,
    private val customFieldConfig: CustomFieldConfigInterface,
    private val workOrderTasks: WorkOrderTasksInterface
) : WorkOrderPushInterface, DbClient {

    /**
     * Both databases come from the injectDB delegate. configDatabase is only read here, for work
     * order templates, while workDatabase holds the domain items this class reads and rewrites.
     */
    private val configDatabase: ConfigDatabase by injectDB()
    private val workDatabase: WorkDatabase by injectDB()

    /**
     * Retrieve all new WorkOrder records which needs to be created.
     * @return List of new WorkOrder DomainItems
     */
    override fun getNewDomainItems(): List<DomainItem> {
        // Both getters filter the same list from findPelnetixWorkOrders, so an item is in at most
        // one of them: no server id means new, and a server id plus UNSYNCED means updated.
        val existingDomainItems = workOrdersDomainItemUtil.findPelnetixWorkOrders()
        // A new work order is any Pelnetix work order without a server id, whatever its
        // sync_status.
        return existingDomainItems.filter { it.externaldomainitemid == null }
    }

    /**
     * Retrieve all WorkOrder records having UNSYNCED status (which needs to be updated)
     * @return List of WorkOrder DomainItems that needs to be updated to Pelnetix portal
     */
    override fun getUpdatedDomainItems(): List<DomainItem> {
        val existingDomainItems = workOrdersDomainItemUtil.findPelnetixWorkOrders()
        // Items already SYNCED are skipped. An item whose update failed keeps UNSYNCED and its
        // server id, so it is returned again here and retried.
        return existingDomainItems.filter {
            it.sync_status == "UNSYNCED" && it.externaldomainitemid != null
        }
    }

    /**
     * Push the newly created work order to the pelnetix server and update the local database
     * @param pelnetixService The Pelnetix API
     * @param domainItem The new created WorkOrder DomainItem
     */
    override suspend fun pushNewWorkOrderAndUpdateLocal(pelnetixService: PelnetixServiceInterface, domainItem: DomainItem) {
        val newWorkorderBase: WorkOrderBase? =
            createWorkOrder(pelnetixService, domainItem)
        // A null response and a response without an id both become 0, which the check below treats
        // as a failed create.
        val newWorkOrderId = newWorkorderBase?.workOrderId ?: 0
        // if the work order was created successfully, update the DomainItem with the work order ID
        if (newWorkOrderId != 0) {
            // relateditemid also takes the server id, and externalidtypeid is the configured base
            // URL followed by Services/AMS/WorkOrder/ByIds. For example, id 4521 gives
            // externaldomainitemid "4521".
            val updatedDomainItem = domainItem.copy(
                externaldomainitemid = newWorkOrderId.toString(),
                relateditemid = newWorkOrderId.toString(),
                externalidtypeid = UnityApiConfiguration.pelnetixBaseURL + "Services/AMS/WorkOrder/ByIds",
                sync_status = "UNSYNCED"
            )
            // The same server id is stored twice in the item data: as a string under workOrderId
            // and as a number under workOrderSid. Both are set before updateOrInsert, so they are
            // in place when the row is written.
            DomainItemDataHelper.set(updatedDomainItem, "workOrderId", newWorkOrderId.toString())
            DomainItemDataHelper.set(updatedDomainItem, "workOrderSid", newWorkOrderId)
            // The row is saved as UNSYNCED before the update call. If updateWorkOrder then fails,
            // the item already has a server id and is picked up by getUpdatedDomainItems, not
            // created a second time.
            workDatabase.domainItemQueries.updateOrInsert(updatedDomainItem)
            info("Successfully Created Pelnetix WorkOrder id: $newWorkOrderId")
            // update the newly created WorkOrder DomainItem with the rest of the data
            updateWorkOrder(pelnetixService, updatedDomainItem, true)
        } else {
            // Nothing is written on failure, so the item still has no server id and
            // getNewDomainItems returns it again on the next pass.
            errorLog("Failed to create Pelnetix WorkOrder for Domain Item: ${domainItem.internalid}")
        }
    }

    /**
     * Sends one create request and returns the server's work order only when the response has a
     * value and status 0; otherwise it logs and returns null.
     */
    private suspend fun createWorkOrder(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    ): WorkOrderBase? {
        // The first row of findPelnetixRelatedChildren for this item is used as its parent;
        // further rows are ignored.
        val relatedParentDomainItem =
            workDatabase.domainItemQueries.findPelnetixRelatedChildren(domainItem.internalid).executeAsList()
                .firstOrNull()
        // The source is null when there is no parent or when the parent's type has no entry in the
        // type source cache.
        val parentTypeSource = relatedParentDomainItem?.let {
            configCache.pelnetixDomainItemTypeSourceCache[it.domainitemtype_id]
        }
        val entityType = DomainItemDataHelper.get(domainItem, "applyToEntity").toString()
        val woTemplateId = DomainItemDataHelper.get(domainItem, "woTemplateId").toString()
        // A parent is used only once it has a server id. A parent that has not been pushed yet
        // sends this item down the standalone createWorkOrder path instead.
        val response = if (relatedParentDomainItem != null && relatedParentDomainItem.externaldomainitemid != null) {
            when (parentTypeSource) {
                PelnetixDomainItemSource.PELNETIX_INSPECTION -> {
                    val createWorkOrderFromInspectionModel = makeWorkOrderFromInspectionModel(
                        entityType,
                        woTemplateId,
                        domainItem,
                        relatedParentDomainItem
                    )
                    info("Pelnetix Create WorkOrderFromInspection Post Model \n $createWorkOrderFromInspectionModel \n")
                    pelnetixService.createWorkOrderFromInspection(
                        createWorkOrderFromInspectionModel
                    )
                }

                PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST -> {
                    val createWorkOrderFromServiceRequestModel = makeWorkOrderFromServiceRequestModel(
                        entityType,
                        woTemplateId,
                        domainItem,
                        relatedParentDomainItem
                    )
                    info("Pelnetix Create WorkOrderFromServiceRequest Post Model \n $createWorkOrderFromServiceRequestModel \n")
                    pelnetixService.createWorkOrderFromServiceRequest(
                        createWorkOrderFromServiceRequestModel
                    )
                }

                else -> {
                    val createWorkOrderFromParentModel = makeWorkOrderFromParentModel(
                        entityType,
                        woTemplateId,
                        domainItem,
                        relatedParentDomainItem
                    )
                    info("Pelnetix Create WorkOrderFromParent Post Model \n $createWorkOrderFromParentModel \n")
                    pelnetixService.createWorkOrderFromParent(
                        createWorkOrderFromParentModel
                    )
                }
            }
        } else {
            // Standalone creation is the only path that sends coordinates; the three parent paths
            // carry only the parent's id.
            val workOrderModel = makeWorkOrderModel(woTemplateId, entityType, domainItem)
            info("Pelnetix Create WorkOrder Post Model \n $workOrderModel \n")
            pelnetixService.createWorkOrder(workOrderModel)
        }

        // Both a value and status 0 are required. A status 0 response with a null value still
        // counts as a failed create.
        return if (response.value != null &&
            response.status == 0
        ) {
            response.value
        } else {
            errorLog("Response Status Code: ${response.status}\nResponse Message: ${response.message}")
            // Status 2 is logged as a permission failure; any other non-zero status, or a missing
            // value, gets the generic message.
            if (response.status == 2) {
                errorLog("Failed to create Pelnetix WorkOrder due to insufficient create permissions.")
            } else {
                errorLog("Pelnetix WorkOrder Create API Failed: `${response.message}` (${response.status})")
            }
            // A null result makes pushNewWorkOrderAndUpdateLocal log a failure and save nothing.
            null
        }
    }

    /**
     * Builds the standalone create model. Its coordinates are the centre of the item's projected
     * geometry, and both stay null when there is no geometry.
     */
    private fun makeWorkOrderModel(
        woTemplateId: String,
        entityType: String,
        currentDomainItem: DomainItem,
    ): CreateWorkOrder {
        val geom = commonUtil.getPelnetixProjectedGeometry(currentDomainItem)
        val cwCreateWorkOrderModel = CreateWorkOrder(
            createWOEntityType = entityType,
            woTemplateId = woTemplateId,
            longitudeX = geom?.centre?.x,
            latitudeY = geom?.centre?.y,
            initiatedByApp = getInitiatedByApp
        )
        makeBaseWorkOrderModel(cwCreateWorkOrderModel, currentDomainItem)
        return cwCreateWorkOrderModel
    }

    /**
     * Builds the model for a work order created from another work order. The parent's server id is
     * sent both as text and as a Long: "812" gives 812, while text that is not a number keeps the
     * text and sends 0 as the Long.
     */
    private fun makeWorkOrderFromParentModel(
        entityType: String,
        woTemplateId: String,
        currentDomainItem: DomainItem,
        relatedParentDomainItem: DomainItem,
    ): CreateWOFromWorkOrder {
        val cwCreateWOFromWorkOrder =
            CreateWOFromWorkOrder(
                createWOEntityType = entityType,
                createFromWorkOrderId = relatedParentDomainItem.externaldomainitemid.orEmpty(),
                createFromWorkOrderSid = relatedParentDomainItem.externaldomainitemid?.toLongOrNull() ?: 0,
                woTemplateId = woTemplateId
            )
        makeBaseWorkOrderModel(cwCreateWOFromWorkOrder, currentDomainItem)
        // The entity list is set to empty after the base fields are filled.
        cwCreateWOFromWorkOrder.entities = listOf()
        return cwCreateWOFromWorkOrder
    }

    /**
     * Builds the model for a work order created from an inspection, with the parent's server id
     * parsed to Int as the inspection id and 0 when it is null.
     */
    private fun makeWorkOrderFromInspectionModel(
        entityType: String,
        woTemplateId: String,
        currentDomainItem: DomainItem,
        relatedParentDomainItem: DomainItem,
    ): CreateWOFromInspection {
        val cwCreateWOFromInspection = CreateWOFromInspection(
            createWOEntityType = entityType,
            createFromInspectId = relatedParentDomainItem.externaldomainitemid?.toInt() ?: 0,
            woTemplateId = woTemplateId
        )
        makeBaseWorkOrderModel(cwCreateWOFromInspection, currentDomainItem)
        // One entity is sent, with both entity and feature type set to the work order's entity
        // type and every id and uid set to 0 or "0".
        val workOrderEntity = WorkOrderEntity().apply {
            this.entityType = entityType
            featureType = entityType
            entitySid = 0
            entityUid = "0"
            featureId = 0
            featureUid = "0"
        }
        cwCreateWOFromInspection.apply {
            entities = listOf(workOrderEntity)
        }
        return cwCreateWOFromInspection
    }

    /**
     * Builds the model for a work order created from a service request. The parent's server id is
     * parsed to Int as the request id, 0 when null, and no entities are sent.
     */
    private fun makeWorkOrderFromServiceRequestModel(
        entityType: String,
        woTemplateId: String,
        domainItem: DomainItem,
        relatedParentDomainItem: DomainItem
    ): CreateWOFromServiceRequest {
        val cwCreateWOFromServiceRequest =
            CreateWOFromServiceRequest(
                createWOEntityType = entityType,
                createFromServiceRequestId = relatedParentDomainItem.externaldomainitemid?.toInt() ?: 0,
                woTemplateId = woTemplateId
            )
        makeBaseWorkOrderModel(cwCreateWOFromServiceRequest, domainItem)
        cwCreateWOFromServiceRequest.entities = listOf()
        return cwCreateWOFromServiceRequest
    }

    /**
     * Fills the fields shared by every create and update model, writing into the given object in
     * place. It is called by all four create builders and by makePostWorkOrderBase, so a field
     * added here reaches all of them.
     */
    private fun makeBaseWorkOrderModel(
        cwWorkOrder: PostWorkOrderBase,
        currentDomainItem: DomainItem
    ) {
        val startDateInstant = DomainItemDataHelper.get(
            currentDomainItem,
            "projStartDate"
        )?.toString()
        // A parsable instant is truncated to whole seconds before it is sent, so fractional
        // seconds in a stored start date are dropped.
        try {
            if (startDateInstant != null) {
                cwWorkOrder.projectedStartDate = truncateToSeconds(Instant.parse(startDateInstant)).toString()
            }
        } catch (e: Exception) {
            errorLog(
                "Failed to parse projected start date for work order internalId: " +
                    "${currentDomainItem.internalid} serverId: ${currentDomainItem.server_id}: $startDateInstant. " +
                    "Use date/time as is assuming server can handle it.",
                e
            )
            // A value that cannot be parsed as an Instant is sent unchanged rather than dropped,
            // and the failure is only logged.
            cwWorkOrder.projectedStartDate = startDateInstant
        }
        // Missing values behave differently by field. Status, priority, instructions, level,
        // facility and address stay null, the date and text fields become "", the SID fields
        // become 0 and the number fields become 0.0.
        cwWorkOrder.apply {
            status = DomainItemDataHelper.get(
                currentDomainItem,
                "status"
            )?.toString()
            priority = DomainItemDataHelper.get(
                currentDomainItem,
                "priority"
            )?.toString()
            instructions = DomainItemDataHelper.get(
                currentDomainItem,
                "instruction"
            )?.toString()
            // Values are parsed from their string form, so "37" gives 37, while a missing value or
            // "37.5" gives 0.
            submitToSid = DomainItemDataHelper.get(
                currentDomainItem,
                "submitToSid"
            )?.toString()?.toIntOrNull() ?: 0
            supervisorSid = DomainItemDataHelper.get(
                currentDomainItem,
                "supervisorSid"
            )?.toString()?.toIntOrNull() ?: 0
            levelId = DomainItemDataHelper.get(
                currentDomainItem,
                "levelId"
            )?.toString()
            facilityId = DomainItemDataHelper.get(
                currentDomainItem,
                "facilityId"
            )?.toString()
            address = DomainItemDataHelper.get(
                currentDomainItem,
                "woAddress"
            )?.toString()
            // Dates 1 to 5 are sent as the stored strings, without the parsing and truncation
            // applied to projStartDate.
            date1 = DomainItemDataHelper.get(
                currentDomainItem,
                "date1"
            )?.toString() ?: ""
            date2 = DomainItemDataHelper.get(
                currentDomainItem,
                "date2"
            )?.toString() ?: ""
            date3 = DomainItemDataHelper.get(
                currentDomainItem,
                "date3"
            )?.toString() ?: ""
            date4 = DomainItemDataHelper.get(
                currentDomainItem,
                "date4"
            )?.toString() ?: ""
            date5 = DomainItemDataHelper.get(
                currentDomainItem,
                "date5"
            )?.toString() ?: ""
            // "12.5" gives 12.5; a missing value or text that is not a number gives 0.0.
            num1 = DomainItemDataHelper.get(
                currentDomainItem,
                "num1"
            )?.toString()?.toDoubleOrNull() ?: 0.0
            num2 = DomainItemDataHelper.get(
                currentDomainItem,
                "num2"
            )?.toString()?.toDoubleOrNull() ?: 0.0
            num3 = DomainItemDataHelper.get(
                currentDomainItem,
                "num3"
            )?.toString()?.toDoubleOrNull() ?: 0.0
            num4 = DomainItemDataHelper.get(
                currentDomainItem,
                "num4"
            )?.toString()?.toDoubleOrNull() ?: 0.0
            num5 = DomainItemDataHelper.get(
                currentDomainItem,
                "num5"
            )?.toString()?.toDoubleOrNull() ?: 0.0
            text1 = DomainItemDataHelper.get(
                currentDomainItem,
                "text1"
            )?.toString() ?: ""
            text2 = DomainItemDataHelper.get(
                currentDomainItem,
                "text2"
            )?.toString() ?: ""
            text3 = DomainItemDataHelper.get(
                currentDomainItem,
                "text3"
            )?.toString() ?: ""
            text4 = DomainItemDataHelper.get(
                currentDomainItem,
                "text4"
            )?.toString() ?: ""
            text5 = DomainItemDataHelper.get(
                currentDomainItem,
                "text5"
            )?.toString() ?: ""
            text6 = DomainItemDataHelper.get(
                currentDomainItem,
                "text6"
            )?.toString() ?: ""
            text7 = DomainItemDataHelper.get(
                currentDomainItem,
                "text7"
            )?.toString() ?: ""
            text8 = DomainItemDataHelper.get(
                currentDomainItem,
                "text8"
            )?.toString() ?: ""
            text9 = DomainItemDataHelper.get(
                currentDomainItem,
                "text9"
            )?.toString() ?: ""
            text10 = DomainItemDataHelper.get(
                currentDomainItem,
                "text10"
            )?.toString() ?: ""
            text11 = DomainItemDataHelper.get(
                currentDomainItem,
                "text11"
            )?.toString() ?: ""
            text12 = DomainItemDataHelper.get(
                currentDomainItem,
                "text12"
            )?.toString() ?: ""
            text13 = DomainItemDataHelper.get(
                currentDomainItem,
                "text13"
            )?.toString() ?: ""
            text14 = DomainItemDataHelper.get(
                currentDomainItem,
                "text14"
            )?.toString() ?: ""
            text15 = DomainItemDataHelper.get(
                currentDomainItem,
                "text15"
            )?.toString() ?: ""
            text16 = DomainItemDataHelper.get(
                currentDomainItem,
                "text16"
            )?.toString() ?: ""
            text17 = DomainItemDataHelper.get(
                currentDomainItem,
                "text17"
            )?.toString() ?: ""
            text18 = DomainItemDataHelper.get(
                currentDomainItem,
                "text18"
            )?.toString() ?: ""
            text19 = DomainItemDataHelper.get(
                currentDomainItem,
                "text19"
            )?.toString() ?: ""
            text20 = DomainItemDataHelper.get(
                currentDomainItem,
                "text20"
            )?.toString() ?: ""
        }
    }

    /**
     * This will update the WorkOrder DomainItem data to the Pelnetix Portal.
     */
    override suspend fun updateWorkOrder(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem,
        isCreate: Boolean
    ) {
        // The update model includes the base fields and custom field values, so after a create
        // this call also sends what the create request left out.
        val updateWorkorderApi = makePostWorkOrderBase(domainItem)
        info("Update WorkOrders...")
        val updateWorkorder = pelnetixService.updateWorkOrder(updateWorkorderApi)
        val updateWorkorderRes = updateWorkorder.getOrNull()
        // The update counts as accepted when the call succeeded and the response status is
        // anything but 1, including a missing response body. Only then is the item marked SYNCED
        // and the rest of the push run.
        if (updateWorkorder.isSuccess && updateWorkorderRes?.status != 1) {
            // update the DomainItem with the given sync status
            val updatedDomainItem = domainItem.copy(
                sync_status = "SYNCED"
            )
            workDatabase.domainItemQueries.updateOrInsert(updatedDomainItem)
            info("Successfully Updated Pelnetix WorkOrder id: ${updatedDomainItem.externaldomainitemid}")
            // The coordinate update runs only when the item has a projected geometry. Its failure
            // is only logged and does not undo the SYNCED status saved above.
            commonUtil.getPelnetixProjectedGeometry(domainItem)?.let { geometry ->
                val request = MoveWorkOrderApiRequest(
                    attributemultiplier = geometry.spatialReference.getID(),
                    workorderid = domainItem.externaldomainitemid?.toInt(),
                    x = geometry.centre!!.x,
                    y = geometry.centre!!.y
                )
                val apiRes = pelnetixService.updateWorkOrderCoordinates(
                    request
                )
                val coordinateRes = apiRes.getOrNull()
                if (!apiRes.isSuccess ||
                    coordinateRes?.status == 1
                ) {
                    errorLog("Failed to move work order id: ${updatedDomainItem.externaldomainitemid}")
                }
            }
            // Child assets are added and updated first, then comments, costs and tasks are pushed,
            // and deleted assets are removed last. Each step is given the SYNCED copy of the item.
            syncWorkOrderEntities(pelnetixService, updatedDomainItem)
            commentsSync.workOrderCommentsPush(pelnetixService, listOf(updatedDomainItem))
            costsSync.workOrderCostsPush(pelnetixService, listOf(updatedDomainItem))
            // The tasks JSON is read from the item data and cast to String?. The task push gets it
            // together with the item's externalid, the isCreate flag and the item type.
            val updatedDomainItemReferenceDescription =
                DomainItemDataHelper.get(
                    updatedDomainItem,
                    "cw_tasks_json"
                ) as String?
            workOrderTasks.workOrderTaskPush(
                updatedDomainItemReferenceDescription,
                domainItem.externalid,
                isCreate,
                domainItem.domainitemtype_id
            )
            // Removals use the deleted_assets list stored on the item and rewrite that list as
            // each entity type is removed.
            removeWorkOrderEntities(pelnetixService, updatedDomainItem)
        } else {
            // On failure, nothing is saved and none of the follow-up pushes run, so the item keeps
            // its current sync status.
            errorLog(
                "Pelnetix WorkOrder Update API Failed: " +
                    "`${updateWorkorderRes?.message}` (${updateWorkorderRes?.errorMessages})"
            )
        }
    }

    /**
     * Builds the update request from the item's data: update-only fields in the constructor, then
     * the shared base fields, then custom fields split into plain values and date values.
     */
    private fun makePostWorkOrderBase(domainItem: DomainItem): UpdateWorkOrder {
        val resolutionValues =
            configCache.domainValueByDomainNameCache["cw_ct_woreso"]
        // The stored resolution is kept only when it matches an id in the cw_ct_woreso domain
        // values. An unknown id or a missing domain list sends null.
        val resolutionId =
            resolutionValues?.firstOrNull {
                it.id == DomainItemDataHelper.get(domainItem, "resolution")?.toString()
            }?.id

        // Update fields are parsed leniently from their string form. Integers that fail to parse
        // become null, not 0, and contrBillable is true only for the text "true" in any letter
        // case, so "yes" gives false.
        val updateWorkOrder = UpdateWorkOrder(
            workOrderId = domainItem.externaldomainitemid.orEmpty(),
            workOrderSid = domainItem.externaldomainitemid?.toLongOrNull() ?: 0,
            completedBySid = DomainItemDataHelper.get(
                domainItem,
                "completedBySid"
            )?.toString()?.toIntOrNull(),
            projectSid = DomainItemDataHelper.get(
                domainItem,
                "projectSid"
            )?.toString()?.toIntOrNull(),
            projectedFinishDate = DomainItemDataHelper.get(
                domainItem,
                "projFinishDate"
            )?.toString(),
            resolutionId = resolutionId,
            unitsAccomplished = DomainItemDataHelper.get(
                domainItem, "unitsAccomplished"
            )?.toString()?.toDoubleOrNull(),
            unitsAccompDesc = DomainItemDataHelper.get(
                domainItem, "unitsAccompDesc"
            )?.toString(),
            actualFinishDate = DomainItemDataHelper.get(
                domainItem, "actualFinishDate"
            )?.toString(),
            actualStartDate = DomainItemDataHelper.get(
                domainItem, "actualStartDate"
            )?.toString(),
            primaryContractId = DomainItemDataHelper.get(
                domainItem, "primaryContractId"
            )?.toString()?.toIntOrNull(),
            contractorSid = DomainItemDataHelper.get(
                domainItem, "contractorSid"
            )?.toString()?.toIntOrNull(),
            contrBillable = DomainItemDataHelper.get(
                domainItem, "contrBillable"
            )?.toString()?.toBoolean()
        )
        // The base fields are filled after the constructor.
        makeBaseWorkOrderModel(updateWorkOrder, domainItem)

        // The template is looked up by the item's type id. With no template, customFieldCatId is
        // null and makePostCustomFieldPayload receives null as the category.
        val woTemplateBase = DatabaseUtil.safeExecuteAsOneOrNull(
            configDatabase.cW_WOTemplateBaseQueries.findByWorkOrderTypeId(domainItem.domainitemtype_id)
        )
        // The custom field category of the work order type's template selects the custom field values to post
        val customFieldCatId = woTemplateBase?.woCustomFieldCatId
        val customFieldValues = customFieldConfig.makePostCustomFieldPayload(domainItem, customFieldCatId)
        val customFieldsMap = mutableMapOf<Int, String>()
        val customFieldDateMap = mutableMapOf<Int, String>()
        customFieldValues.forEach {
            // Entries without a custom field id are skipped.
            val fieldId = it.key.custFieldId?.toInt() ?: return@forEach
            when (it.key.custFieldType) {
                // A field whose type equals the ordinal of FieldDataType.DATE goes to the date
                // map, so field 7 of that type is sent as customFieldDateValues[7]. Every other
                // type goes to customFieldValues.
                FieldDataType.DATE.ordinal.toLong() -> customFieldDateMap[fieldId] = it.value
                else -> customFieldsMap[fieldId] = it.value
            }
        }
        updateWorkOrder.customFieldValues = customFieldsMap
        updateWorkOrder.customFieldDateValues = customFieldDateMap
        return updateWorkOrder
    }

    /**
     * Sends asset changes for the work order's children whose relateditemtype is GeoServices. It
     * adds newly attached assets, grouped by entity type, and then sends a completion update for
     * each unsynced child.
     */
    private suspend fun syncWorkOrderEntities(pelnetixService: PelnetixServiceInterface, parentDomainItem: DomainItem) {
        val geometrySpatialDomainItems = workDatabase.domainItemQueries.findChildrenByDomainItemId(
            parentDomainItem.internalid
        )
            .executeAsList()
            .filter { it.relateditemtype == "GeoServices" }
        // The two branches together select every child whose sync_status is UNSYNCED, whatever its
        // ASSET_SYNC_STATUS. An ADDED and UNSYNCED child therefore gets an add request and then an
        // update request.
        val updatedDomainItems = geometrySpatialDomainItems.filter { domainItem ->
            (
                DomainItemDataHelper.get(domainItem, "ASSET_SYNC_STATUS") ==
                    "ADDED" &&
                    domainItem.sync_status == "UNSYNCED"
                ) ||
                (
                    DomainItemDataHelper.get(domainItem, "ASSET_SYNC_STATUS") !=
                        "ADDED" &&
                        domainItem.sync_status == "UNSYNCED"
                    )
        }
        // New assets are those marked ADDED or ADDED_UNSYNCED, whatever their sync_status.
        val newDomainItems = geometrySpatialDomainItems.filter { domainItem ->
            DomainItemDataHelper.get(domainItem, "ASSET_SYNC_STATUS") ==
                "ADDED" ||
                DomainItemDataHelper.get(domainItem, "ASSET_SYNC_STATUS") ==
                "ADDED_UNSYNCED"
        }
        // One add request is sent per entity type. For example, two children of type A and one of
        // type B give two requests, and children with no entityType are grouped under "".
        val entityToDomainItems = newDomainItems.groupBy {
            DomainItemDataHelper.get(it, "entityType")?.toString().orEmpty()
        }
        entityToDomainItems.forEach { (entityType, domainItems) ->
            val entityUids = domainItems.mapNotNull {
                DomainItemDataHelper.get(it, "entityUid")?.toString()
            }
            // Adding Relation of Asset to WorkOrder.
            info("Pushing New Child Assets EntityType - $entityType EntityUids - $entityUids")
            // A group in which no child has an entityUid sends nothing.
            if (entityUids.isNotEmpty()) {
                val newEntity = AddEntitiesApiRequest(
                    parentDomainItem.externaldomainitemid,
                    parentDomainItem.externaldomainitemid?.toLong(),
                    entityType,
                    entityUids,
                    true
                )
                val addWorkOrderAssetsAPIResponse = pelnetixService.addWorkOrderEntities(newEntity)
                // A null response is neither logged nor acted on.
                if (addWorkOrderAssetsAPIResponse != null) {
                    if (addWorkOrderAssetsAPIResponse.status != 0 ||
                        (addWorkOrderAssetsAPIResponse.value as Collection<*>?).isNullOrEmpty()
                    ) {
                        errorLog(
                            "Pelnetix WorkOrder Add $entityType Entities API Failed: " +
                                "`${addWorkOrderAssetsAPIResponse.message}` (${addWorkOrderAssetsAPIResponse.errorMessages})"
                        )
                        // An accepted request that added nothing means the assets are unknown to the server
                        if (addWorkOrderAssetsAPIResponse.status == 0) {
                            errorLog(
                                "Could not find EntityType/EntityUids with " +
                                    "$entityType/${entityUids.joinToString()} for WorkOrder " +
                                    "${parentDomainItem.externaldomainitemid}"
                            )
                            // Status 0 with an empty result is the only case that deletes local
                            // data: each asset in the group is deleted from the work database. A
                            // non-zero status only logs.
                            domainItems.forEach { WorkDatabaseUtil.deleteAsset(workDatabase, it.internalid) }
                        }
                    } else {
                        info(
                            "Successfully Added the Entities($entityType) to WorkOrder id: " +
                                "${parentDomainItem.externaldomainitemid}"
                        )
                    }
                }
            }
        }
        // Updating Complete Status of Asset in WorkOrder.
        updatedDomainItems.forEach { domainItem ->
            val entityUid = DomainItemDataHelper.get(domainItem, "entityUid")?.toString().orEmpty()
            val entityType = DomainItemDataHelper.get(domainItem, "entityType")?.toString()

            // An asset counts as work-complete when its status id equals the configured asset work
            // complete status id.
            val assetWorkOrderCompleteStatus = domainItem.domainitemstatus_id ==
                WorkOrderConfigurations.assetWorkCompleteStatusId
            info("Updating Asset Entity - EntityType - $entityType EntityUids - $entityUid")
            val updateEntity = UpdateWorkOrderEntity(
                entityType = entityType,
                entityUid = entityUid,
                workCompleteStatus = assetWorkOrderCompleteStatus,
                workOrderId = parentDomainItem.externaldomainitemid,
                workOrderSid = parentDomainItem.externaldomainitemid?.toLong()
            )

            // The update response is not checked, and the asset's sync_status is not changed here.
            pelnetixService.updateWorkOrderEntity(updateEntity)
        }
    }

    /**
     * Sends removal requests for the assets listed as JSON under deleted_assets in the work
     * order's data, one request per entity type.
     */
    private suspend fun removeWorkOrderEntities(
        pelnetixService: PelnetixServiceInterface,
        parentDomainItem: DomainItem
    ) {
        val deletedEntitiesJson = DomainItemDataHelper.get(parentDomainItem, "deleted_assets")?.toString()
        // A missing or empty list means there is nothing to remove.
        if (deletedEntitiesJson.isNullOrEmpty()) {
            return
        }
        val deletedEntities = Json.decodeFromString(ListSerializer(DeletedAssetModel.serializer()), deletedEntitiesJson)
        var remainingDeletedEntities = deletedEntities
        // For example, entries of types A, A and B give two requests: one for A with two uids, and
        // one for B.
        val entityToDeletedEntities = deletedEntities.groupBy {
            it.entityType
        }
        entityToDeletedEntities.forEach { (entityType, models) ->
            val entityUids = models.map { it.entityUid }

            info("Deleting Child Assets EntityType - $entityType EntityUids - $entityUids")
            val deleteEntity = PostWorkOrderEntity(
                parentDomainItem.externaldomainitemid,
                parentDomainItem.externaldomainitemid?.toLong(),
                entityType,
                entityUids,
                true
            )
            val deleteWorkOrderAssetsAPIResponse =
                pelnetixService.removeWorkOrderEntities(deleteEntity)

            // A null or failed response leaves that type's entries in the stored list, so they are
            // sent again on a later update.
            if (deleteWorkOrderAssetsAPIResponse != null) {
                if (deleteWorkOrderAssetsAPIResponse.status != 0 ||
                    (deleteWorkOrderAssetsAPIResponse.value as Collection<*>?).isNullOrEmpty()
                ) {
                    errorLog(
                        "Pelnetix WorkOrder Asset Deletion Entity API Failed - " +
                            "Type-$entityType / Uids - $entityUids : " +
                            "`${deleteWorkOrderAssetsAPIResponse.message}` " +
                            "(${deleteWorkOrderAssetsAPIResponse.errorMessages})"
                    )
                } else {
                    info(
                        "Successfully Deleted the Entities(Type-$entityType / " +
                            "${deleteWorkOrderAssetsAPIResponse.value}) in WorkOrder id: " +
                            "${parentDomainItem.externaldomainitemid}"
                    )
                    // This type's entries are removed from the list and saved after a successful
                    // removal, so the same deletion is not sent again.
                    remainingDeletedEntities = remainingDeletedEntities.filter { it.entityType != entityType }
                    // An emptied list is stored as "", which the early return above treats as
                    // nothing to remove. If A succeeds and B fails, only B's entries are written
                    // back.
                    DomainItemDataHelper.set(
                        parentDomainItem,
                        "deleted_assets",
                        if (remainingDeletedEntities.isEmpty()) {
                            ""
                        } else {
                            Json.encodeToString(ListSerializer(DeletedAssetModel.serializer()), remainingDeletedEntities)
                        }
                    )
                    workOrdersDomainItemUtil.updateDomainItemValuesJson(parentDomainItem)
                }
            }
        }
    }
}
