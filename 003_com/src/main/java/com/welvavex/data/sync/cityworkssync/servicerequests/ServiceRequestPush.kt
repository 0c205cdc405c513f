/*
 * Sends locally created and edited service request rows to the Pelnetix service and writes the
 * results back into the work database. The two getters split the pending rows. A row without an
 * external id goes to pushNewServiceRequestAndUpdateLocal, which creates it remotely, stores the
 * returned id and then runs updateServiceRequest. A row that is UNSYNCED and has an id goes
 * straight to updateServiceRequest, which builds its body from the row's attribute map, marks the
 * row SYNCED and then pushes added child entities, comments and costs in that order. Coordinates,
 * caller info, entity removal and activity unlinking are separate entry points that each read the
 * rows or their relationship rows again.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests

import app.cash.sqldelight.db.QueryResult

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.WorkDatabaseUtil
import com.welvavex.data.WorkDatabaseUtil.deleteAsset
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.domainitem.DomainItemDataHelper.Companion.get
import com.welvavex.data.repository.domainitem.DomainItemDataHelper.Companion.set
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.CommentsSyncInterface
import com.welvavex.data.sync.cityworkssync.CommonUtilInterface
import com.welvavex.data.sync.cityworkssync.ServiceRequestAllAttributes
import com.welvavex.data.sync.cityworkssync.costs.CostsSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.CustomFieldConfigInterface
import com.welvavex.data.sync.cityworkssync.PELNETIX_SERVICE_REQUEST_RESOLUTION_DOMAIN_KEY
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.models.ActivityLink
import com.welvavex.kmp.pelnetix.api.models.ActivityLinkActivityType
import com.welvavex.kmp.pelnetix.api.models.ActivityLinkType
import com.welvavex.kmp.pelnetix.api.models.FieldDataType
import com.welvavex.kmp.pelnetix.api.models.RequestBase
import com.welvavex.kmp.pelnetix.api.models.servicerequest.AddEntitiesApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.MoveServiceRequestApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.RemoveServiceRequestEntityPayload
import com.welvavex.kmp.pelnetix.api.models.servicerequest.ServiceRequestCallerInfo
import com.welvavex.kmp.pelnetix.api.models.servicerequest.create.CreateServiceRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.create.PostServiceRequestBase
import com.welvavex.kmp.pelnetix.api.models.servicerequest.create.UpdateServiceRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.ValueUtils.Companion.getLongOrDefault
import com.welvavex.work.WorkDatabase

import tables.DomainItem

import unnamed.getInitiatedByApp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pushes locally edited Pelnetix service requests to the server: it creates new ones, updates
 * existing ones, moves their location, sets caller info, attaches and removes entities, and
 * unlinks activities. A local row counts as pushed once externaldomainitemid is set.
 */
class ServiceRequestPush (
    private val configCache: ConfigCacheInterface,
    private val serviceRequestDomainItemUtil: ServiceRequestDomainItemUtilInterface,
    private val customFieldConfig: CustomFieldConfigInterface,
    private val commentsSync: CommentsSyncInterface,
    private val costsSync: CostsSyncInterface,
    private val commonUtil: CommonUtilInterface,
) : ServiceRequestPushInterface, DbClient {

    /**
     * Holds the service request templates; makePostServiceRequestBase reads the custom field
     * category for a row's type from it.
     */
    private val configDatabase: ConfigDatabase by injectDB()
    /**
     * Holds the domain item rows and their parent and child relationship rows, which every push
     * step reads and rewrites.
     */
    private val workDatabase: WorkDatabase by injectDB()

    /**
     * Returns rows the server has never accepted, known by a null externaldomainitemid whatever
     * their sync_status. pushNewServiceRequestAndUpdateLocal fills that id, so a row drops out of
     * this list after one successful create.
     */
    override fun getNewDomainItems(): List<DomainItem> {
        val existingDomainItems = serviceRequestDomainItemUtil.findAllPelnetixServiceRequests()
        return existingDomainItems.filter { domainItem ->
            return@filter domainItem.externaldomainitemid == null
        }
    }

    /**
     * Returns rows that exist on the server but have local edits. A row created by
     * pushNewServiceRequestAndUpdateLocal whose follow-up update fails ends up here, because it
     * keeps the UNSYNCED status along with its new id.
     */
    override fun getUpdatedDomainItems(): List<DomainItem> {
        val existingDomainItems = serviceRequestDomainItemUtil.findAllPelnetixServiceRequests()

        return existingDomainItems.filter { domainItem ->
            return@filter domainItem.sync_status == "UNSYNCED" &&
                    domainItem.externaldomainitemid != null
        }
    }

    /**
     * The row must already carry its server id, which becomes requestId in the body built by
     * makePostServiceRequestBase.
     */
    override suspend fun updateServiceRequest(pelnetixService: PelnetixServiceInterface, domainItem: DomainItem) {
        val postServiceRequestBase = makePostServiceRequestBase(domainItem)
        info("Update ServiceRequest...")
        // getOrNull turns a failed call into null, and the next check treats that the same as a
        // rejected update.
        val response = pelnetixService.updateServiceRequest(postServiceRequestBase).getOrNull()
        // A failed call, a non-zero status or an empty value leaves the row as it is, so it is
        // pushed again, and none of the follow-up steps run.
        if (response?.status != 0 || response?.value == null) return
        // The row is marked SYNCED right after a successful update call, before entities,
        // comments and costs are pushed.
        val updatedDomainItem = domainItem.copy(sync_status = "SYNCED")
        updatedDomainItem.let {
            // The row is written before the follow-up pushes. Because it is now SYNCED,
            // getUpdatedDomainItems no longer returns it, so the update is not sent again on the
            // next run even if a later step fails.
            workDatabase.domainItemQueries.updateOrInsert(updatedDomainItem)
        }

        info("Successfully Updated Pelnetix ServiceRequest id: " +
                domainItem.externaldomainitemid)

        // Attach the new entities
        syncServiceRequestEntities(pelnetixService, updatedDomainItem)

        // Sync Comments
        commentsSync.serviceRequestCommentsPush(pelnetixService, listOf(domainItem))

        // Sync Costs
        costsSync.serviceRequestCostsPush(pelnetixService, listOf(domainItem))
    }

    override suspend fun updateServiceRequestCoordinates(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    ) {
        // Without a projected geometry nothing is sent and nothing is logged.
        val geometry = commonUtil.getPelnetixProjectedGeometry(domainItem) ?: return
        val spatialReferenceId = geometry.spatialReference.getID()
        // The server id is also used as the map feature id; a null id is passed on as null.
        val mapFeatureId = domainItem.externaldomainitemid?.toInt()
        val x = geometry.centre.x
        val y = geometry.centre.y
        val moveServiceRequestApiRequest =
            MoveServiceRequestApiRequest(
                mapFeatureId,
                srid = spatialReferenceId,
                x = x,
                y = y
            )
        val response =
            pelnetixService.updateServiceRequestCoordinates(moveServiceRequestApiRequest)
        // Only a failed call or a reply with status 1 is logged. No local row is written in either
        // case.
        if (response.isFailure || response.getOrNull()?.status == 1) {
            errorLog("Failed to service request id: " +
                    domainItem.externaldomainitemid?.toInt())
        }
    }

    override suspend fun updateServiceRequestCallerInfo(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    ) {
        info("Update Caller Info for Service Request id: " + domainItem.externaldomainitemid)
        val serviceRequestCallerInfoRequest = updateCallerInfoRequestModal(domainItem)
        val response =
            pelnetixService.updateServiceRequestCallerInfo(serviceRequestCallerInfoRequest)
        // Success is judged only by a non-null requestId in the reply; the local row is left
        // unchanged whatever the outcome.
        if (response.requestId != null) {
            info("Successfully Updated Caller Info for Service Request id: " +
                    domainItem.externaldomainitemid)
        } else {
            errorLog("Failed to update Caller Info for Service Request id: " +
                    domainItem.externaldomainitemid)
        }
    }

    /**
     * Builds the caller info body from the row's attribute map; each absent key gives a null
     * field. incidentNum keeps only whole numbers, so "12a" gives null. followUpCall is parsed
     * strictly: only the exact strings "true" and "false" map through, and "TRUE" or "yes" become
     * null. The create path reads the same key leniently.
     */
    private fun updateCallerInfoRequestModal(
        serviceRequestDomainItem: DomainItem
    ): ServiceRequestCallerInfo {
        return ServiceRequestCallerInfo(
            acctNum = serviceRequestDomainItem.get("account")?.toString(),
            custAddress = serviceRequestDomainItem.get("address")?.toString(),
            aptNum = serviceRequestDomainItem.get("apartment_num")?.toString(),
            callerType = serviceRequestDomainItem.get("callerType")?.toString(),
            cellPhone = serviceRequestDomainItem.get("cellPhone")?.toString(),
            custCity = serviceRequestDomainItem.get("city")?.toString(),
            comments = serviceRequestDomainItem.get("callerInfo")?.toString(),
            custDistrict = serviceRequestDomainItem.get("district")?.toString(),
            email = serviceRequestDomainItem.get("email")?.toString(),
            custState = serviceRequestDomainItem.get("state")?.toString(),
            custZip = serviceRequestDomainItem.get("zipcode")?.toString(),
            dateTimeCall = serviceRequestDomainItem.get("callerTime")?.toString(),
            fax = serviceRequestDomainItem.get("fax")?.toString(),
            firstName = serviceRequestDomainItem.get("firstName")?.toString(),
            homePhone = serviceRequestDomainItem.get("dayPhone")?.toString(),
            incidentNum = serviceRequestDomainItem.get("incidentNum")?.toString()?.toIntOrNull(),
            lastName = serviceRequestDomainItem.get("lastName")?.toString(),
            otherPhone = serviceRequestDomainItem.get("otherPhone")?.toString(),
            workPhone = serviceRequestDomainItem.get("workPhone")?.toString(),
            isFollowUpCall = serviceRequestDomainItem.get("followUpCall")
                ?.toString()?.toBooleanStrictOrNull()
        )
    }

    /**
     * Creates the request remotely, then stores the returned id as both externalid and
     * externaldomainitemid, along with the ByIds URL, and keeps the row UNSYNCED. The final
     * updateServiceRequest sends fields the create builders here do not set, such as custom
     * fields, resolution and completion date, and only then marks the row SYNCED.
     */
    override suspend fun pushNewServiceRequestAndUpdateLocal(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    ) {
        val serviceRequestBase = createServiceRequest(pelnetixService, domainItem)
        val newRequestId = serviceRequestBase?.requestId ?: 0

        // A null result and a requestId of 0 both count as failure. The row keeps its null
        // external id, so getNewDomainItems returns it again on the next run.
        if (newRequestId == 0) {
            errorLog("Failed to create Pelnetix Service Request for Domain Item: " +
                    domainItem.internalid)
            return
        }

        val updatedDomainItem =
            domainItem.copy(
                externalid = newRequestId.toString(),
                externaldomainitemid = newRequestId.toString(),
                sync_status = "UNSYNCED",
                externaldomainitemurl = UnityApiConfiguration.pelnetixBaseURL +"Services/AMS/ServiceRequest/ByIds"
            )
        // The id is also stored in the attribute map, because removeServiceRequestEntities reads
        // the parent's requestId attribute rather than its external id.
        updatedDomainItem.set("requestId", newRequestId.toString())
        workDatabase.domainItemQueries.updateOrInsert(updatedDomainItem)

        info(
            "Successfully Created Pelnetix Service Request id: " + newRequestId
        )

        // The updated copy is passed on so the update body carries the new requestId.
        updateServiceRequest(pelnetixService, updatedDomainItem)
    }
    /**
     * Picks the create call by the source type of the related row. Only a related row that has
     * already been pushed, meaning it has a non-null external id, changes the body; otherwise a
     * plain request is built. Returns the created RequestBase, or null after logging when the
     * reply has no value or a non-zero status.
     */
    private suspend fun createServiceRequest(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    ): RequestBase? {
        // Only the first row returned by findPelnetixRelatedChildren is used as the parent.
        val parent =
            workDatabase.domainItemQueries.findPelnetixRelatedChildren(domainItem.internalid)
                .executeAsList()
                .firstOrNull()
        val parentDomainItemTypeSource = parent?.let {
            configCache.pelnetixDomainItemTypeSourceCache.get(it.domainitemtype_id)
        }
        // problemSid becomes the request's sourceId in every branch.
        val source = domainItem.get("problemSid").toString()
        val response = when {
            parent?.externaldomainitemid != null -> {
                when (parentDomainItemTypeSource) {
                    // A case parent goes through createServiceRequestFromEntities with its id in
                    // caseIds. Inspection and work order parents use createServiceRequest with
                    // their id in inspectionIds or workOrderIds.
                    PelnetixDomainItemSource.PELNETIX_CASE ->
                        makeServiceRequestFromCaseModel(source, domainItem, parent)
                            .let { model ->
                                updateCreateServiceRequestModelWithCoordinates(domainItem, model) ?: model
                            }.let {
                                info("Pelnetix Create ServiceRequestFromCase Post Model \n $it \n")
                                pelnetixService.createServiceRequestFromEntities(it)
                            }

                    PelnetixDomainItemSource.PELNETIX_INSPECTION -> {
                        makeServiceRequestFromInspectionModel(source, domainItem, parent)
                            .let { model ->
                                updateCreateServiceRequestModelWithCoordinates(domainItem, model) ?: model
                            }.let {
                                info("Pelnetix Create ServiceRequestFromInspection Post Model \n $it \n")
                                pelnetixService.createServiceRequest(it)
                            }
                    }

                    PelnetixDomainItemSource.PELNETIX_WORKORDER ->  {
                            makeServiceRequestFromWorkOrderModel(source, domainItem, parent)
                                .let { model ->
                                    updateCreateServiceRequestModelWithCoordinates(domainItem, model) ?: model
                                }.let {
                                    info("Pelnetix Create ServiceRequestFromWorkOrder Post Model \n $it \n")
                                    pelnetixService.createServiceRequest(it)
                                }
                        }

                    else -> {
                        // Any other source type is handled as a related service request. The
                        // request is created plain, then linked to the parent with a Related link
                        // in which the new request is the source and the parent is the
                        // destination. A link failure is only logged, and the create result is
                        // still returned.
                        val request = makeServiceRequest(source, domainItem)
                            .let { model ->
                                updateCreateServiceRequestModelWithCoordinates(domainItem, model) ?: model
                            }
                        info("Pelnetix Create ServiceRequestFromServiceRequest Post Model \n $request \n")
                        val res = pelnetixService.createServiceRequest(request)

                        val type = ActivityLinkType.Related
                        val activityTypeDest = ActivityLinkActivityType.ServiceRequest
                        val activityTypeToBeLinked = ActivityLinkActivityType.ServiceRequest
                        val linkOne = res.value?.requestId
                        // The outer branch runs only when this id is non-null.
                        val linkTwo = parent.externaldomainitemid!!
                        val activityLinkWork =
                            ActivityLink(sourceSid = linkOne, linkType = type, destType = activityTypeDest,
                            sourceType = activityTypeToBeLinked, destSid = linkTwo.toInt())
                        info("Pelnetix Link ServiceRequestToParentServiceRequest Post Model \n $request \n")
                        val createLinkResponse =
                            pelnetixService.addActivityLinks(activityLinkWork)
                        if (createLinkResponse?.activityLinkId != null) {
                            info("Successfully linked Service Request to Service Request")
                        } else {
                            errorLog("Failed to link Service Request to Service Request")
                        }
                        res
                    }
                }
            }
            else -> makeServiceRequest(source, domainItem)
                .let { model ->
                    updateCreateServiceRequestModelWithCoordinates(domainItem, model) ?: model
                }.let {
                    info("Pelnetix Create Service Request Post Model \n $it \n")
                    pelnetixService.createServiceRequest(it)
                }
        }
        val value = response.value
        if (value == null || response.status != 0) {
            errorLog("Response Status Code: ${response.status}\nResponse Message: ${response.message}")
            // Status 2 is logged as missing create permission; any other failure is logged with
            // the server's message and status.
            if (response.status == 2) {
                errorLog("Failed to create Pelnetix Service Request due to insufficient create permissions.")
            } else {
                errorLog("Pelnetix Service Request Create API Failed: `${response.message}` (${response.status})")
            }
            return null
        } else {
            return response.value
        }
    }

    /**
     * Returns null when the row has no projected geometry, so callers keep the body without
     * coordinates. requestId is taken from externaldomainitemid, which is null for a row that has
     * not yet been created.
     */
    private fun updateCreateServiceRequestModelWithCoordinates(
        domainItem: DomainItem,
        createServiceRequest: CreateServiceRequest
    ): CreateServiceRequest? {
        val pelnetixProjectedGeometry = commonUtil.getPelnetixProjectedGeometry(domainItem) ?: return null
        return createServiceRequest.copy(
            requestId = domainItem.externaldomainitemid?.toInt(),
            spatialRefId = pelnetixProjectedGeometry.spatialReference.getID(),
            x = pelnetixProjectedGeometry.centre.x,
            y = pelnetixProjectedGeometry.centre.y
        )
    }

    /**
     * Builds the plain create body from the source, a start date taken from dispatchToDate and the
     * app marker. The shared base fields and caller fields are then filled in place by also.
     */
    private fun makeServiceRequest(
        source: String,
        currentDomainItem: DomainItem
    ): CreateServiceRequest {
        return CreateServiceRequest(
            sourceId = source,
            startDate = currentDomainItem.get("dispatchToDate")?.toString(),
            initiatedByApp = getInitiatedByApp
        ).also {
            makeBaseServiceRequestModel(it, currentDomainItem)
            makeServiceRequestWithCallerInfo(it, currentDomainItem)
        }
    }

    private fun makeServiceRequestFromCaseModel(
        source: String,
        currentDomainItem: DomainItem,
        relatedparent: DomainItem
    ): CreateServiceRequest {
        // Case ids are parsed with getLongOrDefault, while the work order and inspection builders
        // parse the parent id with toInt.
        return CreateServiceRequest(
            caseIds = relatedparent.externaldomainitemid?.getLongOrDefault()?.let { listOf(it) },
            sourceId = source,
            startDate = currentDomainItem.get("dispatchToDate")?.toString(),
            initiatedByApp = getInitiatedByApp
        ).also {
            makeBaseServiceRequestModel(it, currentDomainItem)
            makeServiceRequestWithCallerInfo(it, currentDomainItem)
        }
    }

    /**
     * Works like makeServiceRequest but adds the parent's id as the single work order id. A parent
     * id that is not a whole number makes toInt throw.
     */
    private fun makeServiceRequestFromWorkOrderModel (
        source: String,
        currentDomainItem: DomainItem,
        relatedParent: DomainItem
    ): CreateServiceRequest {
        return CreateServiceRequest(
            workOrderIds = relatedParent.externaldomainitemid?.toInt()?.let { listOf(it) },
            sourceId = source,
            startDate = currentDomainItem.get("dispatchToDate")?.toString(),
            initiatedByApp = getInitiatedByApp
        ).also {
            makeBaseServiceRequestModel(it, currentDomainItem)
            makeServiceRequestWithCallerInfo(it, currentDomainItem)
        }
    }

    private fun makeServiceRequestFromInspectionModel (
        source: String,
        currentDomainItem: DomainItem,
        relatedParent: DomainItem
    ): CreateServiceRequest {
        return CreateServiceRequest(
            inspectionIds = relatedParent.externaldomainitemid?.toInt()?.let { listOf(it) },
            sourceId = source,
            startDate = currentDomainItem.get("dispatchToDate")?.toString(),
            initiatedByApp = getInitiatedByApp
        ).also {
            makeBaseServiceRequestModel(it, currentDomainItem)
            makeServiceRequestWithCallerInfo(it, currentDomainItem)
        }
    }

    /**
     * Fills the caller fields in place on the create body. The follow-up and owner flags use
     * lenient toBoolean, so "true" in any letter case gives true, and any other text or an absent
     * key gives false.
     */
    private fun makeServiceRequestWithCallerInfo(
        createRequest: CreateServiceRequest,
        currentDomainItem: DomainItem
    ) {
        createRequest.apply {
            callerAcctNum = currentDomainItem.get("account")?.toString()
            callerAddress = currentDomainItem.get("address")?.toString()
            callerAptNum = currentDomainItem.get("apartment_num")?.toString()
            callerCallTime = currentDomainItem.get("callerTime")?.toString()
            callerCellPhone = currentDomainItem.get("cellPhone")?.toString()
            callerCity = currentDomainItem.get("city")?.toString()
            callerComments = currentDomainItem.get("callerInfo")?.toString()
            callerDistrict = currentDomainItem.get("district")?.toString()
            callerEmail = currentDomainItem.get("email")?.toString()
            callerFax = currentDomainItem.get("fax")?.toString()
            callerFirstName = currentDomainItem.get("firstName")?.toString()
            callerLastName = currentDomainItem.get("lastName")?.toString()
            callerHomePhone = currentDomainItem.get("dayPhone")?.toString()
            callerIsFollowUpCall = currentDomainItem.get("followUpCall")?.toString()
                ?.toBoolean() ?: false
            callerIsOwner = currentDomainItem.get("owner")?.toString()?.toBoolean() ?: false
            callerOtherPhone = currentDomainItem.get("otherPhone")?.toString()
            callerState = currentDomainItem.get("state")?.toString()
            callerType = currentDomainItem.get("callerType")?.toString()
            callerWorkPhone = currentDomainItem.get("workPhone")?.toString()
            callerZip = currentDomainItem.get("zipcode")?.toString()
        }
    }

    /**
     * Builds the update body from the base fields, dispatchToDate, the completion date, the
     * resolution and the custom fields, with the custom fields split by data type.
     */
    private fun makePostServiceRequestBase(currentDomainItem: DomainItem): UpdateServiceRequest {
        // The stored resolution is sent only when it matches an id among the cached values of the
        // resolution domain and that id is a String. An unknown or absent value gives null.
        val resolution =
            configCache.domainValueByDomainNameCache.get(PELNETIX_SERVICE_REQUEST_RESOLUTION_DOMAIN_KEY)?.let { res ->
                res.firstOrNull { it.id == currentDomainItem.get("resolution")?.toString() }?.id
            } as? String
        return UpdateServiceRequest(
            requestId = currentDomainItem.externaldomainitemid?.toInt(),
            actualEndDate = currentDomainItem.get("prjCompleteDate")?.toString(),
            resolutionSid =  resolution,
        ).also { request ->
            makeBaseServiceRequestModel(request, currentDomainItem)
            request.dispatchToDate = currentDomainItem.get("dispatchToDate")?.toString()
            // The template for the row's type supplies the custom field category. When no template
            // exists, the category passed to makePostCustomFieldPayload is null.
            DatabaseUtil.safeExecuteAsOneOrNull(
                configDatabase.cWServiceRequestTemplateQueries
                    .findByDomainItemTypeId(currentDomainItem.domainitemtype_id)
            )?.reqCustFieldCatId.let { custFieldCatId ->
                customFieldConfig.makePostCustomFieldPayload(currentDomainItem, custFieldCatId).map {
                    (it.key to it.value)
                }.partition {
                    // Fields whose type equals the DATE ordinal go to customFieldDateValues and
                    // every other type goes to customFieldValues. For example, a text field with
                    // id 14 ends up under key 14 in customFieldValues.
                    it.first.custFieldType != FieldDataType.DATE.ordinal.toLong()
                }.let { (nonDateFields, dateFields) ->
                    nonDateFields.toMap().mapKeys { it.key.custFieldId?.toInt() }.filterNot {
                        // Fields with a null custFieldId are dropped here, before the key is
                        // forced non-null.
                        it.key == null
                    }.mapKeys { it.key!! }.let { map ->
                        request.customFieldValues = map
                    }
                    dateFields.toMap().mapKeys { it.key.custFieldId?.toInt() }.filterNot {
                        it.key == null
                    }.mapKeys { it.key!! }.let { map ->
                        request.customFieldDateValues = map
                    }
                }
            }
        }
    }

    /**
     * Sends one add-entities call per entity type, covering children of this request that come
     * from GeoServices and are marked ADDED or ADDED_UNSYNCED.
     */
    private suspend fun syncServiceRequestEntities(
        pelnetixService: PelnetixServiceInterface,
        parentDomainItem: DomainItem
    ) {
        val childDomainItems = workDatabase.domainItemQueries.findChildrenByDomainItemId(
            parentDomainItem.internalid
        ).executeAsList()
            .filter {
                it.relateditemtype == "GeoServices"
            }
        // Filter new entries and group the entries by entity-type
        val entityTypeToDomainItems = childDomainItems.filter {
            it.get("ASSET_SYNC_STATUS") == "ADDED" ||
                    it.get("ASSET_SYNC_STATUS") == "ADDED_UNSYNCED"
        }.groupBy {
            // Children without an entityType are grouped under the empty string and are still
            // sent.
            it.get("entityType")?.toString() ?: ""
        }
        // Add the new entities
        for ((entityType, domainItems) in entityTypeToDomainItems) {
            val entityUids = domainItems.mapNotNull {
                // Children without an entityUid are left out of the call but stay in the group.
                it.get("entityUid")?.toString()
            }
            info("Pushing New Child Assets EntityType - $entityType EntityUids - $entityUids")
            // A group in which no child has an entityUid sends nothing.
            if (entityUids.isNotEmpty()) {
                val newEntity = AddEntitiesApiRequest(
                    parentDomainItem.externaldomainitemid?.toLong(),
                    entityType,
                    entityUids,
                    true
                )
                // A null reply skips this type without logging, and the remaining types are still
                // sent.
                val response = pelnetixService.addServiceRequestEntities(newEntity) ?: continue
                if (response.status != 0 || response.value.isNullOrEmpty()) {
                    errorLog("Pelnetix ServiceRequest Add $entityType Entities API Failed: " +
                            "`${response.message}` (${response.errorMessages})")
                    // Status 0 with an empty value means the server took the call but matched no
                    // entities, so these local children are deleted. A non-zero status only logs,
                    // and the children keep their ADDED status for the next run.
                    if (response.status == 0) {
                        errorLog("Could not find EntityType/EntityUids with $entityType/" +
                                "${entityUids.joinToString()} for ServiceRequest " +
                                parentDomainItem.externaldomainitemid)
                        // Delete the child domain items
                        domainItems.forEach {
                            workDatabase.deleteAsset(
                                it.internalid
                            )
                        }
                    }
                } else {
                    info("Successfully Added the Entities($entityType) to ServiceRequest id: " +
                            parentDomainItem.externaldomainitemid)
                }
            }
        }
    }

    /**
     * Copies the shared fields from the row's attribute map onto a create or update body. Absent
     * dates and texts become empty strings, and absent or non-numeric numbers become 0.0, so "abc"
     * in num1 sends 0.0. Priority, ids and flags stay null instead.
     */
    private fun makeBaseServiceRequestModel(
        request: PostServiceRequestBase,
        currentDomainItem: DomainItem
    ) {
        request.apply {
            // The row's own status id is used unless it is "-1" or the configured start status, in
            // which case the work order status attribute is read. For example, status "-1" with
            // the attribute "X" sends "X".
            val tmpStatus = if (currentDomainItem.domainitemstatus_id != "-1" &&
                currentDomainItem.domainitemstatus_id != ServiceRequestConfigurations.startStatusId
            ) {
                currentDomainItem.domainitemstatus_id
            } else {
                currentDomainItem.get(ServiceRequestAllAttributes.work_order_status.maintainApiName)
                    ?.toString()
            }
            status = tmpStatus.takeIf {
                it != "-1"
            }
            // The status sent is tmpStatus, or null when it is "-1".
            status = tmpStatus.takeIf {
                it != "-1"
            }
            priority = currentDomainItem.get("priority")
                ?.toString()
            submitToSid = currentDomainItem.get("submitToSid")
                ?.toString()?.toIntOrNull()
            dispatchToSid = currentDomainItem.get("dispatchToSid")
                ?.toString()?.toIntOrNull()
            address = currentDomainItem.get("probAddress")
                ?.toString()
            facility_Id = currentDomainItem.get("facility_Id")
                ?.toString()
            level_Id = currentDomainItem.get("level_Id")
                ?.toString()
            details = currentDomainItem.get("details")
                ?.toString()
            // Parsed leniently: only "true" in any letter case gives true, other text gives false,
            // and an absent key gives null.
            fieldInvtDone = currentDomainItem.get("investigation")
                ?.toString()?.toBoolean()
            dateInvtDone = currentDomainItem.get("investigationDate")
                ?.toString()
            projectSid = currentDomainItem.get("project")
                ?.toString()
            metadata = currentDomainItem.get("metadata")
                ?.toString()
            date1 = currentDomainItem.get("date1")
                ?.toString() ?: ""
            date2 = currentDomainItem.get("date2")
                ?.toString() ?: ""
            date3 = currentDomainItem.get("date3")
                ?.toString() ?: ""
            date4 = currentDomainItem.get("date4")
                ?.toString() ?: ""
            date5 = currentDomainItem.get("date5")
                ?.toString() ?: ""
            num1 = currentDomainItem.get("num1")?.toString()?.toDoubleOrNull() ?: 0.0
            num2 = currentDomainItem.get("num2")?.toString()?.toDoubleOrNull() ?: 0.0
            num3 = currentDomainItem.get("num3")?.toString()?.toDoubleOrNull() ?: 0.0
            num4 = currentDomainItem.get("num4")?.toString()?.toDoubleOrNull() ?: 0.0
            num5 = currentDomainItem.get("num5")?.toString()?.toDoubleOrNull() ?: 0.0
            text1 = currentDomainItem.get("text1")?.toString() ?: ""
            text2 = currentDomainItem.get("text2")?.toString() ?: ""
            text3 = currentDomainItem.get("text3")?.toString() ?: ""
            text4 = currentDomainItem.get("text4")?.toString() ?: ""
            text5 = currentDomainItem.get("text5")?.toString() ?: ""
            text6 = currentDomainItem.get("text6")?.toString() ?: ""
            text7 = currentDomainItem.get("text7")?.toString() ?: ""
            text8 = currentDomainItem.get("text8")?.toString() ?: ""
            text9 = currentDomainItem.get("text9")?.toString() ?: ""
            text10 = currentDomainItem.get("text10")?.toString() ?: ""
            text11 = currentDomainItem.get("text11")?.toString() ?: ""
            text12 = currentDomainItem.get("text12")?.toString() ?: ""
            text13 = currentDomainItem.get("text13")?.toString() ?: ""
            text14 = currentDomainItem.get("text14")?.toString() ?: ""
            text15 = currentDomainItem.get("text15")?.toString() ?: ""
            text16 = currentDomainItem.get("text16")?.toString() ?: ""
            text17 = currentDomainItem.get("text17")?.toString() ?: ""
            text18 = currentDomainItem.get("text18")?.toString() ?: ""
            text19 = currentDomainItem.get("text19")?.toString() ?: ""
            text20 = currentDomainItem.get("text20")?.toString() ?: ""
        }
    }

    /**
     * Removes children marked deleted from their server requests, grouped by parent and entity
     * type so that one call covers each pair. A child with several parents joins one group per
     * parent. A child with no parent is skipped and stays.
     */
    override suspend fun removeServiceRequestEntities(pelnetixService: PelnetixServiceInterface) {
        withContext(Dispatchers.IO) {
            val childrenToRemove =
                serviceRequestDomainItemUtil.findDeletedChildDomainItemFromServiceRequest()
            if (childrenToRemove.isEmpty()) return@withContext

            val groupedChildren = mutableMapOf<Pair<Long, String>, MutableList<DomainItem>>()

            for (child in childrenToRemove) {
                val parentIds = workDatabase.domainItemRelationshipQueries
                    .findParentDomainItemByChild(child.internalid)
                    .executeAsList()
                if (parentIds.isEmpty()) continue

                val entityType = child.get("entityType")?.toString().orEmpty()

                for (parentId in parentIds) {
                    val key = parentId to entityType
                    groupedChildren.getOrPut(key) { mutableListOf() }.add(child)
                }
            }

            for ((key, children) in groupedChildren) {
                val (parentId, entityType) = key
                val parent = workDatabase.domainItemQueries.findByInternalId(parentId).executeAsOneOrNull() ?: continue

                // A parent without an external id was never created on the server, so its children
                // are deleted locally without any call.
                if (parent.externalid.isNullOrBlank()) {
                    for (child in children) {
                        deleteDomainItemAndItsRelations(child.internalid)
                    }
                    continue
                }

                info("Pelnetix Remove SR Entity Ids: $childrenToRemove")
                val entityIds = children.mapNotNull { it.get("entityUid")?.toString() }

                val apiRequest = RemoveServiceRequestEntityPayload(
                    entityType = entityType,
                    entityIds = entityIds,
                    requestId =  parent.get("requestId").toString().toLong()
                )
                val response = pelnetixService.removeServiceRequestEntity(apiRequest)

                // Any code other than 0 stops the whole pass. This group and the groups not yet
                // reached stay for the next run, while groups already handled remain deleted.
                if (response != 0) {
                    errorLog("Failed to Remove Entity for SR id: $childrenToRemove")
                    return@withContext
                }

                for (child in children) {
                    deleteDomainItemAndItsRelations(child.internalid)
                }
            }
        }
    }

    /**
     * Removes server links between service requests and child activities marked unlinked. Children
     * are grouped by their parent's externalid, with one link lookup per request; a parent without
     * an externalid contributes nothing.
     */
    override suspend fun unlinkSRWorkActivities(pelnetixService: PelnetixServiceInterface) {
        withContext(Dispatchers.IO) {
            val srActivitiesToUnlink =
                serviceRequestDomainItemUtil.findUnlinkedChildDomainItemFromServiceRequest()
            if (srActivitiesToUnlink.isEmpty()) return@withContext

            val srToActivitiesMap = mutableMapOf<String, MutableList<DomainItem>>()

            for (activityItem in srActivitiesToUnlink) {
                val parentRelationIds = workDatabase.domainItemRelationshipQueries
                    .findParentDomainItemByChild(activityItem.internalid)
                    .executeAsList()

                for (parentId in parentRelationIds) {
                    val parentDomainItem = workDatabase.domainItemQueries
                        .findByInternalId(parentId)
                        .executeAsOneOrNull() ?: continue

                    parentDomainItem.externalid?.let { srId ->
                        srToActivitiesMap.getOrPut(srId) { mutableListOf() }
                            .add(activityItem)
                    }
                }
            }

            for ((srId, activityItems) in srToActivitiesMap) {
                // An exception for one request is logged and the loop moves on to the next
                // request. Links already removed for that request stay removed.
                try {
                    val linksResponse = pelnetixService
                        .fetchActivityLinksByIds(listOf(srId), ActivityLinkActivityType.ServiceRequest)

                    for (activityItem in activityItems) {
                        // The link is found by comparing its destId with the child's externalid,
                        // and only the first match is used.
                        val activityLinkId = linksResponse
                            .find { it.destId == activityItem.externalid }
                            ?.activityLinkId?.toString()?.toLong()

                        // When the server has no matching link there is nothing to remove, so only
                        // the local relationship rows are dropped.
                        if (activityLinkId == null) {
                            workDatabase.domainItemRelationshipQueries
                                .deleteByChildDomainItem(activityItem.internalid)
                            continue
                        }

                        val responseCode = pelnetixService
                            .unlinkActivities(activityLinkId)

                        // Code 0 means the unlink worked; on any other code the local relationship
                        // rows are kept.
                        if (responseCode == 0) {
                            workDatabase.domainItemRelationshipQueries
                                .deleteByChildDomainItem(activityItem.internalid)
                        } else {
                            errorLog("Failed to Unlink for SR id: $activityItem")
                        }
                    }
                } catch (e: Exception) {
                    errorLog("Failed to Unlink for error ${e.message}")
                }
            }
        }
    }

    /**
     * Deletes the row through deleteAsset, then deletes every relationship row in which it is the
     * child. The value returned is the result of the relationship delete.
     */
    suspend fun deleteDomainItemAndItsRelations(internalId: Long): QueryResult<Long> = withContext(Dispatchers.IO) {
        workDatabase.deleteAsset(internalId)
        workDatabase.domainItemRelationshipQueries.deleteByChildDomainItem(internalId)
    }
}
