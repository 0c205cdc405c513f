/*
 * Sends local service request items to Pelnetix and writes the results back to the local work
 * database. getNewDomainItems and getUpdatedDomainItems decide which items go where.
 * pushNewServiceRequestAndUpdateLocal creates a request, stores the returned id on the item with
 * UNSYNCED status, and then calls updateServiceRequest. That call sends the full update, marks the
 * item SYNCED, and then pushes child entities, comments and costs. The create and update models
 * share makeBaseServiceRequestModel, and create models also take caller fields and projected
 * coordinates. Coordinates and caller info have their own single-purpose update calls.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.WorkDatabaseUtil
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.domainitem.DomainItemDataHelper
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.data.sync.cityworkssync.CommentsSyncInterface
import com.welvavex.data.sync.cityworkssync.CommonUtilInterface
import com.welvavex.data.sync.cityworkssync.costs.CostsSyncInterface
import com.welvavex.data.sync.cityworkssync.workorders.CustomFieldConfigInterface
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
import com.welvavex.kmp.pelnetix.api.models.servicerequest.ServiceRequestCallerInfo
import com.welvavex.kmp.pelnetix.api.models.servicerequest.create.CreateServiceRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.create.PostServiceRequestBase
import com.welvavex.kmp.pelnetix.api.models.servicerequest.create.UpdateServiceRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.work.WorkDatabase
import tables.DomainItem
import tables.pelnetix.CWServiceRequestTemplate
import unnamed.getInitiatedByApp

/**
 * Pushes local Service Request domain items to Pelnetix. New items are created, and changed items
 * are updated along with their entities, comments and costs.
 */
class ServiceRequestPush(
    private val configCache: ConfigCacheInterface,
    private val serviceRequestDomainItemUtil: ServiceRequestDomainItemUtilInterface,
    private val customFieldConfig: CustomFieldConfigInterface,
    private val commentsSync: CommentsSyncInterface,
    private val costsSync: CostsSyncInterface,
    private val commonUtil: CommonUtilInterface
) : ServiceRequestPushInterface, DbClient {

    /**
     * Read only by makePostServiceRequestBase, for the service request template lookup. Domain
     * items are read and written through workDatabase.
     */
    private val configDatabase: ConfigDatabase by injectDB()
    private val workDatabase: WorkDatabase by injectDB()

    /**
     * An item counts as new only when it has no external id; its sync_status is ignored. A
     * successful create sets externaldomainitemid, so the item drops out of this list from then
     * on.
     */
    override fun getNewDomainItems(): List<DomainItem> {
        val existingDomainItems = serviceRequestDomainItemUtil.findAllPelnetixServiceRequests()
        return existingDomainItems.filter {
            it.externaldomainitemid == null
        }
    }

    /**
     * Both conditions are needed. A freshly created item is stored UNSYNCED with an external id,
     * so it appears here until updateServiceRequest succeeds and writes SYNCED.
     */
    override fun getUpdatedDomainItems(): List<DomainItem> {
        val existingDomainItems = serviceRequestDomainItemUtil.findAllPelnetixServiceRequests()
        return existingDomainItems.filter {
            it.sync_status == "UNSYNCED" && it.externaldomainitemid != null
        }
    }

    /**
     * Sends the full update for an item that already has an external id. Only after the server
     * accepts it does the method persist SYNCED and push child entities, comments and costs.
     */
    override suspend fun updateServiceRequest(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    ) {
        // The update model carries resolution, project completed date, dispatch date and custom
        // field values on top of the base fields.
        val postServiceRequestBase =
            this.makePostServiceRequestBase(domainItem)

        info("Update ServiceRequest...")
        // getOrNull turns a failed Result into null, so the check below treats a transport failure
        // the same as a rejected response.
        val response = pelnetixService.updateServiceRequest(postServiceRequestBase).getOrNull()
        // A failed call, a non-zero status or an empty value leaves the item UNSYNCED, so it is
        // picked up again, and none of the follow-up steps run.
        if (response?.status != 0 || response?.value == null) return

        // This is marked SYNCED once the update call has succeeded.
        val updatedDomainItem = domainItem.copy(
            sync_status = "SYNCED",
        )
        // The SYNCED state is persisted before the follow-up pushes. A failure in entities,
        // comments or costs therefore does not send the item back into getUpdatedDomainItems.
        workDatabase.domainItemQueries.updateOrInsert(updatedDomainItem)

        info("Successfully Updated Pelnetix ServiceRequest id: " + domainItem.externaldomainitemid)

        // Entities only need the parent's internalid and externaldomainitemid, and these are the
        // same on the copy and the original.
        syncServiceRequestEntities(
            pelnetixService,
            parentDomainItem = updatedDomainItem
        )
        // Comments and costs are each pushed for a one-element list holding the item as it was
        // passed in.
        commentsSync.serviceRequestCommentsPush(pelnetixService, listOf(domainItem))
        costsSync.serviceRequestCostsPush(pelnetixService, listOf(domainItem))
    }


    /**
     * Pushes the locally updated Service Request coordinates to Pelnetix.
     */
    override suspend fun updateServiceRequestCoordinates(pelnetixService: PelnetixServiceInterface, domainItem: DomainItem) {
        // When no projected geometry can be derived, nothing is sent and nothing is logged.
        val projectedGeometry = commonUtil.getPelnetixProjectedGeometry(domainItem)

        if (projectedGeometry != null) {
            val spatialReference = projectedGeometry.spatialReference.ID

            // externaldomainitemid must be a numeric string here, because toInt throws
            // NumberFormatException on any other text. A null id yields a null requestId.
            val moveServiceRequestApiRequest = MoveServiceRequestApiRequest(
                requestId=domainItem.externaldomainitemid?.toInt(),
                sr_wkid = spatialReference,
                x=projectedGeometry.centre.x,
                y = projectedGeometry.centre.y
            )

            val result = pelnetixService.updateServiceRequestCoordinates(moveServiceRequestApiRequest)

            // A Result failure or a status of 1 is logged. In every case no local state is written
            // back.
            if (result.isFailure || result.getOrNull()?.status == 1) {
                errorLog("Failed to service request id: ${domainItem.externaldomainitemid?.toInt()}")
            }
        }

    }

    /**
     * Pushes the locally changed Service Request Caller Info to Pelnetix.
     */
    override suspend fun updateServiceRequestCallerInfo(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    ) {
        // Unlike the other pushes, this call does not change sync_status and does not write the
        // item back.
        info("Update Caller Info for Service Request id: " + domainItem.externaldomainitemid)

        // Builds the caller model from the item's data fields. Its requestId comes from the
        // incidentNum field, not from externaldomainitemid.
        val serviceRequestCallerInfoRequest = updateCallerInfoRequestModal(domainItem)

            // This service call returns a RequestBase directly rather than a Result, so success is
            // judged from its requestId.
            val requestBase = pelnetixService.updateServiceRequestCallerInfo(
                serviceRequestCallerInfoRequest
            )
        // A null requestId in the response is the only failure signal checked. The outcome is
        // logged and not stored.
        if (requestBase.requestId!= null) {

                info("Successfully Updated Caller Info for Service Request id: " + domainItem.externaldomainitemid)

        } else {
            errorLog("Failed to update Caller Info for Service Request id: " + domainItem.externaldomainitemid)
        }

    }

    /**
     * Maps data keys to caller fields, and some keys differ from their field names: callerInfo
     * becomes comment, dayPhone becomes homePhone, apartment_num becomes apt, and incidentNum
     * becomes requestId. Every missing key leaves its field null.
     */
    private fun updateCallerInfoRequestModal(domainItem: DomainItem): ServiceRequestCallerInfo {
        val account = DomainItemDataHelper.get( domainItem,"account")?.toString()
        val apartmentNum = DomainItemDataHelper.get( domainItem,"apartment_num")?.toString()
        val callerType = DomainItemDataHelper.get( domainItem,"callerType")?.toString()
        val cellPhone = DomainItemDataHelper.get( domainItem,"cellPhone")?.toString()
        val callerInfo = DomainItemDataHelper.get( domainItem,"callerInfo")?.toString()
        val address = DomainItemDataHelper.get( domainItem,"address")?.toString()
        val city = DomainItemDataHelper.get( domainItem,"city")?.toString()
        val district = DomainItemDataHelper.get( domainItem,"district")?.toString()
        val state = DomainItemDataHelper.get( domainItem,"state")?.toString()
        val zipcode = DomainItemDataHelper.get( domainItem,"zipcode")?.toString()
        val fax = DomainItemDataHelper.get( domainItem,"fax")?.toString()
        val email = DomainItemDataHelper.get( domainItem,"email")?.toString()
        // toBooleanStrictOrNull accepts only the exact text "true" or "false". For example "TRUE"
        // or "yes" gives null here, while the create path's toBoolean turns "TRUE" into true.
        val followUpCall = DomainItemDataHelper.get( domainItem,"followUpCall")?.toString()?.toBooleanStrictOrNull()
        val firstName = DomainItemDataHelper.get( domainItem,"firstName")?.toString()
        val lastName = DomainItemDataHelper.get( domainItem,"lastName")?.toString()
        val dayPhone = DomainItemDataHelper.get( domainItem,"dayPhone")?.toString()
        val callerTime = DomainItemDataHelper.get( domainItem,"callerTime")?.toString()
        val otherPhone = DomainItemDataHelper.get( domainItem,"otherPhone")?.toString()
        val workPhone = DomainItemDataHelper.get( domainItem,"workPhone")?.toString()
        // A non-numeric or missing incidentNum gives a null requestId, which the server response
        // is then expected to echo.
        val requestId = DomainItemDataHelper.get( domainItem,"incidentNum")?.toString()?.toIntOrNull()
        return ServiceRequestCallerInfo(
            account = account,
            apt = apartmentNum,
            callerType = callerType,
            cellPhone = cellPhone,
            comment = callerInfo,
            address = address,
            city = city,
            district = district,
            state = state,
            zipCode = zipcode,
            email = email,
            fax = fax,
            firstName = firstName,
            homePhone = dayPhone,
            requestId = requestId,
            isFollowUpCall = followUpCall,
            lastName = lastName,
            otherPhone = otherPhone,
            workPhone = workPhone,
            callTime = callerTime
        )
    }

    /**
     * Creates the request remotely and saves the returned id locally before pushing the full
     * update. A crash between the steps therefore leaves an item that is retried as an update, not
     * created twice.
     */
    override suspend fun pushNewServiceRequestAndUpdateLocal(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    ) {
        val serviceRequestBase = createServiceRequest(pelnetixService, domainItem)

        // A null create result and a returned id of 0 are both treated as failure. The item keeps
        // no external id and is picked up again by getNewDomainItems.
        val newRequestId = (serviceRequestBase?.requestId ?: 0)
        if (newRequestId == 0) {
            errorLog("Failed to create Pelnetix Service Request for Domain Item: ${domainItem.internalid}")
            return
        }

        // The id is stored as a string in both externaldomainitemid and requestId, and later read
        // back with toInt and toLong.
        val finalRequestId = newRequestId.toString()

        // The pushed object URI is built from the configured Pelnetix base URL.
        val externalUrl = "${UnityApiConfiguration.pelnetixBaseURL}Services/AMS/ServiceRequest/ByIds"
        // The copy is stored as UNSYNCED so that, if the following update fails,
        // getUpdatedDomainItems retries it. The external id stops it from being created again.
        val createdServiceRequest = domainItem.copy(
            externaldomainitemid = finalRequestId,
            requestId = finalRequestId,
            pushedServiceObjectUri = externalUrl,
            sync_status = "UNSYNCED"
        )

        // Also records the new id under the requestId data key. This happens before updateOrInsert
        // below writes the copy.
        DomainItemDataHelper.set(createdServiceRequest, "requestId", newRequestId.toString())

        workDatabase.domainItemQueries.updateOrInsert(createdServiceRequest)
        info("Successfully Created Pelnetix Service Request id: " + newRequestId)

        // The create model does not carry resolution, the project completed date or custom fields.
        // This update sends them and is the step that marks the item SYNCED.
        updateServiceRequest(
            pelnetixService,
            createdServiceRequest
        )
    }

    /**
     * Creates the Service Request in Pelnetix, linked to its related parent item when it has one.
     * @return the created request, or null when the create failed
     */
    private suspend fun createServiceRequest(
        pelnetixService: PelnetixServiceInterface,
        domainItem: DomainItem
    ): RequestBase? {

        // Only the first related child returned by the query is considered, whatever else the
        // query yields.
        val relatedRequestItem = workDatabase.domainItemQueries
            .findPelnetixRelatedChildren(domainItem.internalid).executeAsList()
            .firstOrNull()

        // A type missing from the cache gives null, which falls into the else branch and is
        // handled as a related service request.
        val relatedRequestItemType = relatedRequestItem?.let {
            configCache.pelnetixDomainItemTypeSourceCache.get(
                it.domainitemtype_id
            )
        }

        // Kotlin's toString on a null value gives the text "null", so a missing problemSid is sent
        // as that string rather than as null.
        val problemSid = DomainItemDataHelper.get(domainItem, "problemSid").toString()

        // Create the service request
        val result = if (relatedRequestItem != null && relatedRequestItem.externaldomainitemid != null) {
            // The parent's type decides the link. An inspection parent goes into inspectionList
            // and a work order parent into workOrderList. Any other type is created on its own and
            // then joined by a separate activity link.
            when (relatedRequestItemType) {
                PelnetixDomainItemSource.PELNETIX_INSPECTION -> {
                    // The parent's external id, already checked non-null above, is converted with
                    // toInt inside the model builder.
                    var inspectionRequestModal=  makeServiceRequestFromInspectionModel(problemSid, domainItem,relatedRequestItem)
                    // copy replaces the model only when geometry exists. Otherwise the model is
                    // sent without x, y or wkid.
                    updateCreateServiceRequestModelWithCoordinates(
                        domainItem,
                        inspectionRequestModal
                    )?.let {
                        inspectionRequestModal = it
                    }
                    info("Pelnetix Create ServiceRequestFromInspection Post Model \n $inspectionRequestModal \n")
                    val response = pelnetixService.createServiceRequest(inspectionRequestModal)
                    response
                }

                PelnetixDomainItemSource.PELNETIX_WORKORDER -> {
                    // Same flow as the inspection branch, but the parent id goes into
                    // workOrderList.
                    var workOrderRequestModal=  makeServiceRequestFromWorkOrderModel(problemSid, domainItem,relatedRequestItem)
                    updateCreateServiceRequestModelWithCoordinates(
                        domainItem,
                        workOrderRequestModal
                    )?.let {
                        workOrderRequestModal = it
                    }
                    info("Pelnetix Create ServiceRequestFromWorkOrder Post Model \n $workOrderRequestModal \n")
                    val response = pelnetixService.createServiceRequest(workOrderRequestModal)
                    response
                }

                else -> {
                    var serviceRequestModal=    makeServiceRequest(problemSid, domainItem)
                    updateCreateServiceRequestModelWithCoordinates(
                        domainItem,
                        serviceRequestModal
                    )?.let {
                        serviceRequestModal = it
                    }
                    info("Pelnetix Create ServiceRequestFromServiceRequest Post Model \n $serviceRequestModal \n")
                    // The link is built from this create's response, so the link request is sent
                    // whatever the create's status was.
                    val response = pelnetixService.createServiceRequest(serviceRequestModal)

                    // Link the created service request to the parent service request
                    val activityLink = ActivityLink(
                        RequestId = response.value?.requestId,
                        RelatedRequestId = relatedRequestItem.externaldomainitemid.toInt(),
                        RequestType = ActivityLinkActivityType.ServiceRequest,
                        RelatedRequestType = ActivityLinkActivityType.ServiceRequest,
                        LinkType = ActivityLinkType.Related
                    )
                    info("Pelnetix Link ServiceRequestToParentServiceRequest Post Model \n $serviceRequestModal \n")
                    // The link outcome is only logged. The method's result still depends on the
                    // create response alone.
                    val activityLinkResponse = pelnetixService.addActivityLinks(
                        activityLink
                    )
                    if (activityLinkResponse.activityLinkId != null) {
                        info("Successfully linked Service Request to Service Request")
                    } else {
                        errorLog("Failed to link Service Request to Service Request")
                    }

                    response
                }
            }
        } else {
            // Used when there is no related item, or when the related item has not been pushed yet
            // and so has no external id to link to.
            var serviceRequestModal=    makeServiceRequest(problemSid, domainItem)
            updateCreateServiceRequestModelWithCoordinates(domainItem, serviceRequestModal)?.let {
                serviceRequestModal = it
            }
            info("Pelnetix Create Service Request Post Model \n $serviceRequestModal \n")
            pelnetixService.createServiceRequest(serviceRequestModal)
        }


        // Success needs both status 0 and a value. Status 2 gets its own permission message, and
        // every other status gets the generic message.
        if (result.value != null && result.status==0) {
            return result.value
        } else {
            errorLog("Response Status Code: ${result.status}" + "\n" + "Response Message: ${result.message}" + "")

            if (result.status == 2) {
                errorLog("Failed to create Pelnetix Service Request due to insufficient create permissions.")
            } else {
                errorLog("Pelnetix Service Request Create API Failed: `${result.message}` (${result.status})")
            }
            return null
        }
    }

    /**
     * Sets x, y, sr_wkid and the request id on the create model from the projected geometry of the domain item.
     * @param domainItem - currentDomainItem
     * @param createServiceRequest - createServiceRequest
     * @return updated createServiceRequest, or null when there is no projected geometry
     */

    private fun updateCreateServiceRequestModelWithCoordinates(
        domainItem: DomainItem,
        createServiceRequest: CreateServiceRequest
    ): CreateServiceRequest? {

        // Returns a modified copy rather than changing the model passed in. Callers keep their own
        // model when the result is null.
        val projectedGeometry = commonUtil.getPelnetixProjectedGeometry(domainItem)

        return if (projectedGeometry != null) {
            val spatialReference = projectedGeometry.spatialReference.ID

            // For a new item externaldomainitemid is still null, so requestId ends up null in the
            // create model.
            createServiceRequest.copy(
                sR_WKID = spatialReference,
                x = projectedGeometry.centre.x,
                y = projectedGeometry.centre.y,
                requestId = domainItem.externaldomainitemid?.toInt()
            )
        } else {
            null
        }

    }

    private fun makeServiceRequest(
        problemSid: String,
        domainItem: DomainItem
    ): CreateServiceRequest {
        val initiatedByApp = getInitiatedByApp
        val dispatchToDate = DomainItemDataHelper.get(domainItem, "dispatchToDate")?.toString()

        // The constructor sets only the identifying fields. The two helpers below then fill the
        // model in place.
        val createServiceRequest = CreateServiceRequest(
            problemSid = problemSid,
            dispatchToDate = dispatchToDate,
            initiatedByApp = initiatedByApp,
        )

        makeBaseServiceRequestModel(createServiceRequest, domainItem)
        makeServiceRequestWithCallerInfo(createServiceRequest, domainItem)

        return createServiceRequest
    }

    private fun makeServiceRequestFromWorkOrderModel(
        problemSid: String,
        domainItem: DomainItem,
        processingParentDomainItem: DomainItem,
    ): CreateServiceRequest {
        // Produces a one-element list with the parent's numeric id, or null when the parent has no
        // id.
        val externalDomainItemId = processingParentDomainItem.externaldomainitemid?.toInt()
        val externalDomainItemIds = externalDomainItemId?.let { listOf(it) }
        val initiatedByApp = getInitiatedByApp
        val dispatchToDate = DomainItemDataHelper.get(domainItem, "dispatchToDate")?.toString()

        // The service request is tied to the parent work order through workOrderList instead of an
        // activity link.
        val createServiceRequest = CreateServiceRequest(
            problemSid = problemSid,
            workOrderList = externalDomainItemIds,
            dispatchToDate = dispatchToDate,
            initiatedByApp = initiatedByApp,

        )

        makeBaseServiceRequestModel(createServiceRequest, domainItem)
        makeServiceRequestWithCallerInfo(createServiceRequest, domainItem)

        return createServiceRequest
    }

    private fun makeServiceRequestFromInspectionModel(
        problemSid: String,
        domainItem: DomainItem,
        processingParentDomainItem: DomainItem,
    ): CreateServiceRequest {
        val externalDomainItemId = processingParentDomainItem.externaldomainitemid?.toInt()
        val externalDomainItemIds = externalDomainItemId?.let { listOf(it) }
        val initiatedByApp = getInitiatedByApp
        val dispatchToDate = DomainItemDataHelper.get(domainItem, "dispatchToDate")?.toString()

        // The service request is tied to the parent inspection through inspectionList instead of
        // an activity link.
        val createServiceRequest = CreateServiceRequest(
            problemSid = problemSid,
            inspectionList = externalDomainItemIds,
            dispatchToDate = dispatchToDate,
            initiatedByApp = initiatedByApp
        )

        makeBaseServiceRequestModel(createServiceRequest, domainItem)
        makeServiceRequestWithCallerInfo(createServiceRequest, domainItem)

        return createServiceRequest
    }

    /**
     * Used only for create models. Updates send caller data through the separate
     * updateServiceRequestCallerInfo call instead.
     */
    private fun makeServiceRequestWithCallerInfo(
        serviceRequest: CreateServiceRequest,
        domainItem: DomainItem,
    ) {
        serviceRequest.callerAcctNum = DomainItemDataHelper.get(domainItem, "account")?.toString()
        serviceRequest.callerAddress = DomainItemDataHelper.get(domainItem, "address")?.toString()
        serviceRequest.callerAptNum =
            DomainItemDataHelper.get(domainItem, "apartment_num")?.toString()
        serviceRequest.callerCallTime =
            DomainItemDataHelper.get(domainItem, "callerTime")?.toString()
        serviceRequest.callerCellPhone =
            DomainItemDataHelper.get(domainItem, "cellPhone")?.toString()
        serviceRequest.callerCity = DomainItemDataHelper.get(domainItem, "city")?.toString()
        serviceRequest.callerComments =
            DomainItemDataHelper.get(domainItem, "callerInfo")?.toString()
        serviceRequest.callerDistrict = DomainItemDataHelper.get(domainItem, "district")?.toString()
        serviceRequest.callerEmail = DomainItemDataHelper.get(domainItem, "email")?.toString()
        serviceRequest.callerFax = DomainItemDataHelper.get(domainItem, "fax")?.toString()
        serviceRequest.callerFirstName = DomainItemDataHelper.get(domainItem, "firstName")?.toString()
        serviceRequest.callerLastName = DomainItemDataHelper.get(domainItem, "lastName")?.toString()
        serviceRequest.callerHomePhone = DomainItemDataHelper.get(domainItem, "dayPhone")?.toString()
        // toBoolean is case-insensitive, so "True" gives true. Any other text, or a missing key,
        // gives false rather than null.
        serviceRequest.callerIsFollowUpCall =
            DomainItemDataHelper.get(domainItem, "followUpCall")?.toString()?.toBoolean() ?: false
        // The owner key is read only on create; the caller info update model has no owner field.
        serviceRequest.callerIsOwner =
            DomainItemDataHelper.get(domainItem, "owner")?.toString()?.toBoolean() ?: false
        serviceRequest.callerOtherPhone =
            DomainItemDataHelper.get(domainItem, "otherPhone")?.toString()
        serviceRequest.callerState = DomainItemDataHelper.get(domainItem, "state")?.toString()
        serviceRequest.callerType = DomainItemDataHelper.get(domainItem, "callerType")?.toString()
        serviceRequest.callerWorkPhone =
            DomainItemDataHelper.get(domainItem, "workPhone")?.toString()
        serviceRequest.callerZip = DomainItemDataHelper.get(domainItem, "zipcode")?.toString()
    }

    /**
     * Builds the update model of an existing Service Request, including its custom field values.
     * @params domainItem has Service Request details fields
     */
    private fun makePostServiceRequestBase(
        domainItem: DomainItem
    ): UpdateServiceRequest {

        // The cached domain values are looked up by the fixed domain name.
        val serviceRequestResolutionDomainValues=configCache.domainValueByDomainNameCache.get(
            "cw_ct_srreso")

        // The item's resolution is sent only when it matches an id in that domain. An unknown or
        // missing value gives null, and the same happens when the domain is not cached.
        val resolution = serviceRequestResolutionDomainValues?.firstOrNull {
            it.id == DomainItemDataHelper.get(domainItem, "resolution")?.toString()
        }?.id

        // The id must be numeric text, or toInt throws.
        val externalIdInt = domainItem.externaldomainitemid?.toInt()
        val projectCompleteDate = DomainItemDataHelper.get(domainItem, "prjCompleteDate")?.toString()
        var postServiceRequest = UpdateServiceRequest(
            requestId = externalIdInt,
            prjCompletedDate = projectCompleteDate,
            resolution = resolution

        )

        // Fills the shared fields by mutating the model in place after construction.
        makeBaseServiceRequestModel(postServiceRequest, domainItem)

        // Set after the base model because makeBaseServiceRequestModel does not fill
        // dispatchToDate and the update constructor does not take it.
        postServiceRequest.dispatchToDate = DomainItemDataHelper.get(domainItem, "dispatchToDate")?.toString()

        // The template is found by the item's type. With no template, customFieldOptionsCatId is
        // null and passed on as such.
        val template: CWServiceRequestTemplate? = DatabaseUtil.safeExecuteAsOneOrNull(
            configDatabase.cWServiceRequestTemplateQueries.findByDomainItemTypeId(
                domainItem.domainitemtype_id
            )
        )

        val customFieldOptionsCatId = template?.reqCustFieldCatId

        val customFieldPayload = customFieldConfig.makePostCustomFieldPayload(
            domainItem = domainItem,
            customFieldOptionsCatId = customFieldOptionsCatId
        )

        // Date fields go to their own map, fields without an id are skipped
        val customFieldValues = mutableMapOf<Int, String>()
        val customFieldDateValues = mutableMapOf<Int, String>()
        // Fields with a null or non-integer custFieldId are skipped. If two fields share an id,
        // the later one overwrites the earlier one in its map.
        customFieldPayload.forEach { (field, value) ->
            field.custFieldId?.toInt()?.let { custFieldId ->
                if (field.custFieldType != FieldDataType.DATE.ordinal.toLong()) {
                    customFieldValues[custFieldId] = value
                } else {
                    customFieldDateValues[custFieldId] = value
                }
            }
        }

        // Both maps are always assigned, even when empty.
        postServiceRequest.customFieldValues = customFieldValues
        postServiceRequest.customFieldDateValues = customFieldDateValues

        return postServiceRequest
    }

    /**
     * Pushes the newly added child assets of the Service Request to Pelnetix as entities.
     */
    private suspend fun syncServiceRequestEntities(
        pelnetixService: PelnetixServiceInterface,
        parentDomainItem: DomainItem
    ) {
        // Only children whose relateditemtype is GeoServices are treated as assets.
        val domainItemQueries = workDatabase.domainItemQueries
        val childDomainItems =
            domainItemQueries.findChildrenByDomainItemId(parentDomainItem.internalid)
                .executeAsList().filter {
                    it.relateditemtype == "GeoServices"
                }

        // Only children marked ADDED or ADDED_UNSYNCED are sent. The value from get is compared to
        // these strings with equals, so other types never match.
        val newChildDomainItems = childDomainItems.filter {
            DomainItemDataHelper.get(it, "ASSET_SYNC_STATUS") == "ADDED" ||
                    DomainItemDataHelper.get(it, "ASSET_SYNC_STATUS") == "ADDED_UNSYNCED"
        }

        // Items without an entityType are grouped under the empty string and sent with that as
        // their type.
        val entityTypeToDomainItems = newChildDomainItems.groupBy {
            DomainItemDataHelper.get(it, "entityType")?.toString() ?: ""
        }

        entityTypeToDomainItems.forEach { (entityType, domainItems) ->
            val entityUids =
                domainItems.mapNotNull { DomainItemDataHelper.get(it, "entityUid")?.toString() }

            info("Pushing New Child Assets EntityType - " + entityType + " EntityUids - " + entityUids)

            // return@forEach only skips this group and moves on to the next entity type.
            if (entityUids.isEmpty()) return@forEach

            val newEntity = AddEntitiesApiRequest(
                requestId = parentDomainItem.externaldomainitemid?.toLong(),
                entityType = entityType,
                entityUids = entityUids,
                ignoreAlreadyExists = true
            )

            val addEntitiesResult =
                pelnetixService.addServiceRequestEntities(newEntity)

            // A null result is ignored silently, and the group's local assets stay as they are.
            if (addEntitiesResult != null) {
                // A non-zero status, or a success status with no value, counts as a failed add for
                // this group.
                if (addEntitiesResult.status!=0 || addEntitiesResult.value.isNullOrEmpty()) {
                    errorLog("Pelnetix ServiceRequest Add $entityType Entities API Failed: `${addEntitiesResult.message}` (${addEntitiesResult.errorMessages})")
                    // Status 0 with an empty value is taken to mean the entities were not found.
                    // Every local asset in this group is then deleted, while any other failure
                    // status keeps them.
                    if (addEntitiesResult.status == 0) {
                        // Delete the child assets whose entities were not found
                        errorLog("Could not find EntityType/EntityUids with $entityType/${entityUids.joinToString()} for ServiceRequest ${parentDomainItem.externaldomainitemid}")
                        domainItems.forEach { WorkDatabaseUtil.deleteAsset(workDatabase, it.internalid) }
                    }
                    return@forEach
                }
                info("Successfully Added the Entities($entityType) to ServiceRequest id: " + parentDomainItem.externaldomainitemid)
            }
        }
    }

    /**
     * Shared by create and update models. Date and text fields default to the empty string, and
     * num fields default to 0.0. The remaining fields stay null when their key is missing.
     */
    private fun makeBaseServiceRequestModel(
        request: PostServiceRequestBase,
        currentDomainItem: DomainItem
    ) {

        request.status = DomainItemDataHelper.get(currentDomainItem, "status")?.toString()
        request.priority = DomainItemDataHelper.get(currentDomainItem, "priority")?.toString()
        // toIntOrNull means a missing or non-numeric sid gives null instead of throwing.
        request.submitToSid = DomainItemDataHelper.get(
            currentDomainItem,
            "submitToSid"
        )?.toString()?.toIntOrNull()
        request.dispatchToSid = DomainItemDataHelper.get(
            currentDomainItem,
            "dispatchToSid"
        )?.toString()?.toIntOrNull()
        // Several fields are read under different keys: probAddress becomes address, investigation
        // becomes fieldInvtDone, investigationDate becomes dateInvtDone, and project becomes
        // projectSid.
        request.address = DomainItemDataHelper.get(currentDomainItem, "probAddress")?.toString()
        request.facility_Id = DomainItemDataHelper.get(currentDomainItem, "facility_Id")?.toString()
        request.level_Id = DomainItemDataHelper.get(currentDomainItem, "level_Id")?.toString()
        request.details = DomainItemDataHelper.get(currentDomainItem, "details")?.toString()
        // A present value is true only for "true" in any letter case, and any other text gives
        // false. A missing key leaves the field null.
        request.fieldInvtDone =
            DomainItemDataHelper.get(currentDomainItem, "investigation")?.toString()?.toBoolean()
        request.dateInvtDone =
            DomainItemDataHelper.get(currentDomainItem, "investigationDate")?.toString()
        request.projectSid = DomainItemDataHelper.get(currentDomainItem, "project")?.toString()

        request.date1 = DomainItemDataHelper.get(currentDomainItem, "date1")?.toString() ?: ""
        request.date2 = DomainItemDataHelper.get(currentDomainItem, "date2")?.toString() ?: ""
        request.date3 = DomainItemDataHelper.get(currentDomainItem, "date3")?.toString() ?: ""
        request.date4 = DomainItemDataHelper.get(currentDomainItem, "date4")?.toString() ?: ""
        request.date5 = DomainItemDataHelper.get(currentDomainItem, "date5")?.toString() ?: ""

        // Non-numeric text such as "abc" falls back to 0.0 in the same way as a missing key.
        request.num1 = DomainItemDataHelper.get(currentDomainItem, "num1")?.toString()?.toDoubleOrNull() ?: 0.0
        request.num2 = DomainItemDataHelper.get(currentDomainItem, "num2")?.toString()?.toDoubleOrNull() ?: 0.0
        request.num3 = DomainItemDataHelper.get(currentDomainItem, "num3")?.toString()?.toDoubleOrNull() ?: 0.0
        request.num4 = DomainItemDataHelper.get(currentDomainItem, "num4")?.toString()?.toDoubleOrNull() ?: 0.0
        request.num5 = DomainItemDataHelper.get(currentDomainItem, "num5")?.toString()?.toDoubleOrNull() ?: 0.0

        request.text1 = DomainItemDataHelper.get(currentDomainItem, "text1")?.toString() ?: ""
        request.text2 = DomainItemDataHelper.get(currentDomainItem, "text2")?.toString() ?: ""
        request.text3 = DomainItemDataHelper.get(currentDomainItem, "text3")?.toString() ?: ""
        request.text4 = DomainItemDataHelper.get(currentDomainItem, "text4")?.toString() ?: ""
        request.text5 = DomainItemDataHelper.get(currentDomainItem, "text5")?.toString() ?: ""
        request.text6 = DomainItemDataHelper.get(currentDomainItem, "text6")?.toString() ?: ""
        request.text7 = DomainItemDataHelper.get(currentDomainItem, "text7")?.toString() ?: ""
        request.text8 = DomainItemDataHelper.get(currentDomainItem, "text8")?.toString() ?: ""
        request.text9 = DomainItemDataHelper.get(currentDomainItem, "text9")?.toString() ?: ""
        request.text10 = DomainItemDataHelper.get(currentDomainItem, "text10")?.toString() ?: ""
        request.text11 = DomainItemDataHelper.get(currentDomainItem, "text11")?.toString() ?: ""
        request.text12 = DomainItemDataHelper.get(currentDomainItem, "text12")?.toString() ?: ""
        request.text13 = DomainItemDataHelper.get(currentDomainItem, "text13")?.toString() ?: ""
        request.text14 = DomainItemDataHelper.get(currentDomainItem, "text14")?.toString() ?: ""
        request.text15 = DomainItemDataHelper.get(currentDomainItem, "text15")?.toString() ?: ""
        request.text16 = DomainItemDataHelper.get(currentDomainItem, "text16")?.toString() ?: ""
        request.text17 = DomainItemDataHelper.get(currentDomainItem, "text17")?.toString() ?: ""
        request.text18 = DomainItemDataHelper.get(currentDomainItem, "text18")?.toString() ?: ""
        request.text19 = DomainItemDataHelper.get(currentDomainItem, "text19")?.toString() ?: ""
        request.text20 = DomainItemDataHelper.get(currentDomainItem, "text20")?.toString() ?: ""

    }
}
