/*
 * Turns service requests fetched from the server into local DomainItem rows, attaches their linked
 * assets as child items, and removes local rows the server no longer returns.
 * convertPelnetixServiceRequestToDomainItems builds one parent item per request from the
 * serialized request plus caller info, comments, costs and location;
 * persistServiceRequestCustomFields then writes custom field values into those items.
 * convertServiceRequestEntitiesToAssociatedAssets matches entities to those parents by server_id,
 * prunes stale children and inserts the new children and relationships in one transaction.
 * validateAndRemoveServiceRequests deletes parent trees whose request ids are absent from the
 * server list. Every parent carries SERVICEREQUEST_RELATED_ITEM_TYPE as its relateditemtype, and
 * each lookup here uses that tag to find them again.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests

import com.esri.core.geometry.Point
import com.esri.core.geometry.SpatialReference
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.PrefUtils
import com.welvavex.data.PrefUtilsInterface
import com.welvavex.data.PreferenceType
import com.welvavex.data.Sequence
import com.welvavex.data.WorkDatabaseUtil
import com.welvavex.data.WorkDatabaseUtil.deleteDomainItemTree
import com.welvavex.data.WorkDatabaseUtil.insertDomainItemRelationShip
import com.welvavex.data.WorkDatabaseUtil.insertDomainItems
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.parseToLatestPositionMetaDataFormat
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.DomainItemDataHelper
import com.welvavex.data.repository.domainitem.mainDomainItem
import com.welvavex.data.repository.domainitem.DomainItemRelationshipType
import com.welvavex.data.repository.domainitem.Status
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.repository.util.isoStringToEpochMillis
import com.welvavex.data.sync.cityworkssync.AllActivitySync
import com.welvavex.data.sync.cityworkssync.INSPECTION_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.WORKORDER_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.PELNETIX_DEFAULT_SPATIAL_REFERENCE_ID
import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.sync.cityworkssync.ServiceRequestAllAttributes
import com.welvavex.data.sync.cityworkssync.ShortCodes
import com.welvavex.data.sync.cityworkssync.UniversalCustomFieldsConfig
import com.welvavex.data.sync.cityworkssync.costs.domainitem.setRequestEquipmentCosts
import com.welvavex.data.sync.cityworkssync.costs.domainitem.setServiceRequestLaborCosts
import com.welvavex.data.sync.cityworkssync.workorders.CustomFieldConfigInterface
import com.welvavex.data.sync.cityworkssync.PELNETIX_SERVICE_REQUEST_RESOLUTION_DOMAIN_KEY
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.ReqCustField
import com.welvavex.kmp.pelnetix.api.models.RequestBase
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.RequestLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.request.RequestEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.servicerequest.ServiceRequestCallerInfo
import com.welvavex.kmp.pelnetix.api.models.servicerequest.entities.ServiceRequestEntity
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.info
import com.welvavex.unity.api.model.CommentsJson
import com.welvavex.work.WorkDatabase
import java.util.Locale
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
 * Reads and writes both the config database (templates, domain values, entity types) and the work
 * database (domain items and relationships), and reads user preferences for statuses, spatial
 * reference and employee id.
 */
class ServiceRequestDomainItemUtil(
    private val configCache: ConfigCacheInterface,
    private val customFieldConfig: CustomFieldConfigInterface,
    private val credentialsServiceInterface: CredentialsServiceInterface,
) : ServiceRequestDomainItemUtilInterface, DbClient {

    /**
     * Database and preference handles are resolved lazily through injection on first use, not
     * through the constructor.
     */
    private val configDatabase: ConfigDatabase by injectDB()
    private val workDatabase: WorkDatabase by injectDB()
    private val userPreferences: PrefUtilsInterface by inject(named(PreferenceType.USER))
    /**
     * Tag stored in relateditemtype on every parent built here; the queries below filter on it, so
     * changing it hides existing local rows from lookup and deletion.
     */
    val SERVICEREQUEST_RELATED_ITEM_TYPE =
        "Classification:" + ShortCodes.CWSR.shortCode

    /**
     * Reads the start status saved as CodeDesc JSON in user preferences; a blank or missing
     * preference yields null, and malformed JSON makes decodeFromString throw.
     */
    val serviceRequestStartStatus: CodeDesc?
        get() {
            val codeDescJson = userPreferences.getStringPref(
                "pk_pelnetix_service_request_start_status",
                ""
            )
            return if (codeDescJson.isNotBlank()) Json.decodeFromString(CodeDesc.serializer(), codeDescJson) else null
        }

    /**
     * Same decoding as serviceRequestStartStatus, but for the complete-status preference key.
     */
    override fun getServiceRequestCompleteStatus(): CodeDesc?
        {
            val codeDescJson = userPreferences.getStringPref(
                "pk_pelnetix_service_request_complete_status",
                ""
            )
            return if (codeDescJson.isNotBlank()) Json.decodeFromString(CodeDesc.serializer(), codeDescJson) else null
        }

    /**
     * Lists the enum constant names of ServiceRequestAllAttributes, not their API names.
     */
    val serviceRequestAllAttributes: List<String>
        get() = ServiceRequestAllAttributes.values().map { it.name }

    /**
     * Returns local items with the service request tag and status "COMPLETE"; conversion uses the
     * result to reuse internal ids, and removal uses it to pick deletion candidates.
     */
    override fun findAllPelnetixServiceRequests(): List<DomainItem> {
        return workDatabase.domainItemQueries.findByRelatedItemTypeAndStatus(
            SERVICEREQUEST_RELATED_ITEM_TYPE,
            "COMPLETE"
        ).executeAsList()
    }

    /**
     * Runs on the IO dispatcher and asks for items of type "GeoServices" that the query links to
     * service request parents.
     */
    override suspend fun findDeletedChildDomainItemFromServiceRequest(): List<DomainItem> =
        withContext(Dispatchers.IO) {
            workDatabase.domainItemQueries.findDeletedAssociatedAssetsWithRelatedItemTypeOf(
                "GeoServices", SERVICEREQUEST_RELATED_ITEM_TYPE
            ).executeAsList()
        }

    /**
     * Queries once for each of the three activity tags against the service request tag and
     * concatenates the results, so an item returned under two tags appears twice.
     */
    override suspend fun findUnlinkedChildDomainItemFromServiceRequest(): List<DomainItem> =
        withContext(Dispatchers.IO) {
            workDatabase.transactionWithResult {
                workDatabase.transactionWithResult {
                    setOf(
                        INSPECTION_RELATED_ITEM_TYPE,
                        WORKORDER_RELATED_ITEM_TYPE,
                        SERVICEREQUEST_RELATED_ITEM_TYPE
                    ).flatMap { relatedItemType ->
                        workDatabase.domainItemQueries.findDeletedWorkActivitiesWithRelatedItemTypeOf(
                            relatedItemType,
                            SERVICEREQUEST_RELATED_ITEM_TYPE
                        ).executeAsList()
                    }
                }
            }
        }

    /**
     * Builds one DomainItem per request, in input order; nothing is written to the database here,
     * the caller persists the returned list.
     */
    override fun convertPelnetixServiceRequestToDomainItems(
        userId: String,
        serviceRequests: List<RequestBase>,
        comments: Map<Int, String>,
        requestIdsWithCallerInfoMap: Map<Int, ServiceRequestCallerInfo?>,
        relatedBaseUrl: String,
        laborCostMap: Map<Int, List<RequestLaborCost>>,
        equipmentCostMap: Map<Int, List<RequestEquipmentCost>>,
        queryId: Int?
    ): List<DomainItem> {
        // Total count is only used for the log line.
        val totalSRs = serviceRequests.size
        info("Converting pelnetix ServiceRequest to domain items, totalSRs : $totalSRs")
        val domainItems = mutableListOf<DomainItem>()
        // Maps template problemSid to the local domain item type; a request whose template is not
        // in the map gets an empty type id below.
        val templateIdToDomainItemTypeId =
            configDatabase.cWServiceRequestTemplateQueries.selectAll()
                .executeAsList().associateBy({ it.problemSid }, { it.domainItemTypeId })
        // Loaded once and reused for every request when turning the resolution into a domain value
        // id.
        val resolutionDomainValues =
            configDatabase.domainValueQueries.getDomainValuesByDomainName(PELNETIX_SERVICE_REQUEST_RESOLUTION_DOMAIN_KEY)
                .executeAsList()
        // Loaded once before the loop, so items created in this same call are not seen as
        // existing.
        val localServiceRequests = findAllPelnetixServiceRequests()

        serviceRequests.forEach { serviceRequest ->
            val requestId = serviceRequest.requestId.toString()
            // Caller info, comments and cost maps are keyed by the integer request id;
            // requestId.toInt() is the reverse of the toString above.
            val callerInfo = requestIdsWithCallerInfoMap[requestId.toInt()]

            // A match keeps the local internal id, so a request already stored is rebuilt under
            // the same id instead of getting a new one.
            val existingDomainItem =
                localServiceRequests.firstOrNull { it.externaldomainitemid == requestId }
            val encodeToJsonElement =
                Json.encodeToJsonElement(RequestBase.serializer(), serviceRequest)
            // Starts from every serialized field of the request, then overrides or adds the keys
            // below; a JsonPrimitive built from a null string becomes JSON null.
            val valuesMap = encodeToJsonElement.jsonObject.toMutableMap()
            // Numeric ids are stored as strings, e.g. submitToSid 57 becomes "57".
            valuesMap["submitToSid"] =
                JsonPrimitive(serviceRequest.submitToSid?.toString())
            valuesMap["initiatedBySid"] =
                JsonPrimitive(serviceRequest.initiatedBySid?.toString())
            // Stores the resolution as a domain value id, or "" when no domain value matches.
            valuesMap["resolution"] =
                JsonPrimitive(getResolutionCode(resolutionDomainValues, serviceRequest))
            valuesMap["requestId"] = JsonPrimitive(requestId)
            valuesMap["dispatchToDate"] = JsonPrimitive(serviceRequest.dateDispatchTo)
            valuesMap["project"] = JsonPrimitive(serviceRequest.projectSid?.toString())
            valuesMap["investigation"] = JsonPrimitive(serviceRequest.fieldInvtDone)
            valuesMap["investigationDate"] =
                JsonPrimitive(serviceRequest.dateInvtDone)
            val serviceRequestCommentsJson = comments[requestId.toInt()]
            // Only a non-blank comment is stored, encoded as a one-element CommentsJson list in
            // string form.
            serviceRequestCommentsJson?.takeIf { it.isNotBlank() }?.let {
                valuesMap["cw_comments_json"] =
                    JsonPrimitive(getServiceRequestCommentsJson(it))
            }
            // When caller info exists, its fields are copied under the attribute keys; requestId
            // is written again from the caller record, replacing the value set above.
            callerInfo?.let { callerInfoObj ->
                valuesMap["callerType"] = JsonPrimitive(callerInfoObj.callerType)
                valuesMap["callerTime"] = JsonPrimitive(callerInfoObj.dateTimeCall)
                valuesMap["callerTitle"] = JsonPrimitive(callerInfoObj.title)
                valuesMap["requestId"] = JsonPrimitive(callerInfoObj.requestId)
                valuesMap["account"] = JsonPrimitive(callerInfoObj.acctNum)
                valuesMap["firstName"] = JsonPrimitive(callerInfoObj.firstName)
                valuesMap["lastName"] = JsonPrimitive(callerInfoObj.lastName)
                valuesMap["address"] = JsonPrimitive(callerInfoObj.custAddress)
                valuesMap["apartment_num"] = JsonPrimitive(callerInfoObj.aptNum)
                valuesMap["city"] = JsonPrimitive(callerInfoObj.custCity)
                valuesMap["state"] = JsonPrimitive(callerInfoObj.custState)
                valuesMap["zipcode"] = JsonPrimitive(callerInfoObj.custZip)
                valuesMap["district"] = JsonPrimitive(callerInfoObj.custDistrict)
                valuesMap["dayPhone"] = JsonPrimitive(callerInfoObj.homePhone)
                valuesMap["workPhone"] = JsonPrimitive(callerInfoObj.workPhone)
                valuesMap["cellPhone"] = JsonPrimitive(callerInfoObj.cellPhone)
                valuesMap["otherPhone"] = JsonPrimitive(callerInfoObj.otherPhone)
                valuesMap["fax"] = JsonPrimitive(callerInfoObj.fax)
                valuesMap["email"] = JsonPrimitive(callerInfoObj.email)
                valuesMap["owner"] = JsonPrimitive(callerInfoObj.isResident)
                valuesMap["followUpCall"] = JsonPrimitive(callerInfoObj.isFollowUpCall)
                valuesMap["callerInfo"] = JsonPrimitive(callerInfoObj.comments)
                valuesMap["incidentNum"] = JsonPrimitive(callerInfoObj.incidentNum)
            }
            // For request 1234, cw_url ends in "service-request/edit/1234" and cw_elm_url in
            // "service-request/edit/1234/elm;type=sr", each prefixed by the configured base URL.
            valuesMap["cw_url"] = JsonPrimitive(
                "${UnityApiConfiguration.pelnetixBaseURL}apps/respond/service-request/edit/" + requestId
            )
            valuesMap["cw_elm_url"] = JsonPrimitive(
                "${UnityApiConfiguration.pelnetixBaseURL}apps/respond/service-request/edit/" + requestId + "/elm;type=sr"
            )

            // Remove work_order_status from valuesMap
            valuesMap.remove(ServiceRequestAllAttributes.work_order_status.maintainApiName)

            // Writes num1 to num5, replacing any num values copied from the serialized request.
            setUniversalCustomFieldsNumValues(serviceRequest, valuesMap)
            val existingDomainItemId = existingDomainItem?.internalid
            // New requests take the next value from Sequence; existing ones keep their internal
            // id.
            val domainItemId = existingDomainItemId ?: Sequence.nextVal
            val srTemplateId = serviceRequest.problemSid?.toLong()
            val domainItemTypeId = templateIdToDomainItemTypeId[srTemplateId]
            // A request without a status is stored with status "-1".
            val serviceRequestStatus = serviceRequest.status ?: "-1"
            val x = serviceRequest.srx
            val y = serviceRequest.sry
            // The spatial reference comes from a preference, falling back to
            // PELNETIX_DEFAULT_SPATIAL_REFERENCE_ID.
            val wkId = PrefUtils(false).getLongPref("pk_pelnetix_spatial_reference_id", PELNETIX_DEFAULT_SPATIAL_REFERENCE_ID.toLong())
            // A point geometry is built only when both srx and sry are present; otherwise the item
            // has no geometry.
            val mapGeometry =
                if (x != null && y != null) MapGeometry.create(Point(x, y), SpatialReference.create(wkId.toInt())) else null
            // The fifth argument is true only when no local item existed and the query id equals
            // AllActivitySync.DEFAULT_USER_QUERY_ID.
            val domainItem = mainDomainItem(
                domainItemId,
                0L,
                domainItemTypeId ?: "",
                serviceRequestStatus,
                existingDomainItem == null && queryId == AllActivitySync.DEFAULT_USER_QUERY_ID,
                "COMPLETE",
                "SYNCED",
                userId,
                mapGeometry?.formatJsonGeometry(),
                requestId,
                address_id = -1,
                notes = serviceRequest.text1,
                creationdate = serviceRequest.dateTimeInit?.let { it.isoStringToEpochMillis() },
                lastupdated = serviceRequest.dateSubmitTo?.let { it.isoStringToEpochMillis() },
                assignedtouser_id = userId,
                server_id = requestId,
                values_json = ValuesJson(valuesMap as MutableMap<String?, JsonElement?>),
                displayname = requestId,
                externaldomainitemurl = relatedBaseUrl,
                externaldomainitemid = requestId,
                relateditemtype = SERVICEREQUEST_RELATED_ITEM_TYPE,
                requires_user_action = true
            )
            // The same comment is passed to setServiceRequestComments, which hands the list as a
            // JSON array element to DomainItemDataHelper under the cw_comments_json key already
            // set as text above.
            val serviceRequestCommentsJson1 = comments[requestId.toInt()]
            serviceRequestCommentsJson1?.takeIf { it.isNotBlank() }
                ?.let { setServiceRequestComments(domainItem, it) }
            // Costs are attached only when the request has at least one labor or equipment entry.
            val laborCostList = laborCostMap[serviceRequest.requestId] ?: emptyList()
            if (laborCostList.isNotEmpty()) {
                domainItem.setServiceRequestLaborCosts(laborCostList)
            }
            val equipmentCostList = equipmentCostMap[serviceRequest.requestId] ?: emptyList()
            if (equipmentCostList.isNotEmpty()) {
                domainItem.setRequestEquipmentCosts(equipmentCostList)
            }
            // Server metadata in the latest position format takes precedence over the fallback
            // built from the coordinates.
            val metadataJsonElement = parseToLatestPositionMetaDataFormat(serviceRequest.metadata)
            if (metadataJsonElement != null) {
                DomainItemDataHelper.setValueForKey("metadata", metadataJsonElement, domainItem.values_json)
            } else if (x != null || y != null) {
                DomainItemDataHelper.setValueForKey("metadata", """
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
                        """.trimIndent(), domainItem.values_json)
            }
            domainItems.add(domainItem)
        }
        return domainItems
    }

    /**
     * Matches the server resolution against either the id or the description of a domain value and
     * returns that id; for example, a resolution equal to a description returns that value's id,
     * and a null list or no match gives "".
     */
    private fun getResolutionCode(
        resolutionDomainValues: List<DomainValue>?,
        serviceRequest: RequestBase
    ): String =
        resolutionDomainValues?.firstOrNull {
            it.id == serviceRequest.resolution || it.description == serviceRequest.resolution
        }?.id ?: ""

    /**
     * set num 1── num5
     * using validateAndSetNumFieldValue()
     */
    private fun setUniversalCustomFieldsNumValues(
        request: RequestBase,
        valuesMap: MutableMap<String, JsonElement>
    ) {
        // Each value passes through UniversalCustomFieldsConfig.validateAndSetNumFieldValue before
        // being wrapped; the same call is applied to all five fields.
        valuesMap["num1"] = JsonPrimitive(
            UniversalCustomFieldsConfig.validateAndSetNumFieldValue(request.num1)
        )
        valuesMap["num2"] = JsonPrimitive(
            UniversalCustomFieldsConfig.validateAndSetNumFieldValue(request.num2)
        )

        valuesMap["num3"] = JsonPrimitive(
            UniversalCustomFieldsConfig.validateAndSetNumFieldValue(request.num3)
        )

        valuesMap["num4"] = JsonPrimitive(
            UniversalCustomFieldsConfig.validateAndSetNumFieldValue(request.num4)
        )

        valuesMap["num5"] = JsonPrimitive(
            UniversalCustomFieldsConfig.validateAndSetNumFieldValue(request.num5)
        )
    }

    /**
     * Deletes local synced service request trees whose ids the server did not return; an empty
     * list means every synced local request is removed.
     */
    override fun validateAndRemoveServiceRequests(requestIds: List<Int>) {
        val localDomainItems = findAllPelnetixServiceRequests()
        // Unsynced items are excluded, so local edits not yet sent are never picked as candidates;
        // a non-numeric externaldomainitemid makes toInt() throw.
        val localRequestIds = localDomainItems.filter { it.sync_status != "UNSYNCED" }.mapNotNull { it.externaldomainitemid?.toInt() }
        //Fetching the daomain items from local db and from api reponse to be deleted
        val deletableRequestIds = if (requestIds.isEmpty()) localRequestIds else localRequestIds - requestIds
        // Example: local synced ids [10, 11, 12] with server ids [11] give [10, 12]; server ids []
        // give all three.
        info("deletable requestIds $deletableRequestIds")

        //Filtering all the domain items/service requests to be deleted and get their domain item ids
        if (deletableRequestIds.isNotEmpty()) {
            // Maps each deletable request id back to the internal id of its local parent item.
            val deletableParentDomainItems =
                localDomainItems.filter { it.externaldomainitemid?.toInt() in deletableRequestIds }
                    .map { it.internalid }
            //Using all the domain item is to be deleted, first get their activity domain items and then add service request domain items to delete them together
            val allDeletableIds =
                deletableParentDomainItems.flatMap { domainItemId ->
                    val childIds =
                        workDatabase.domainItemQueries.findDeletableActivityChildIdsByParent(
                            domainItemId
                        )
                            .executeAsList()
                    (childIds + domainItemId) // Include both child and parent
                }
            // Children and parents go into a single deleteDomainItemTree call with
            // Status.COMPLETE.
            workDatabase.deleteDomainItemTree(allDeletableIds, Status.COMPLETE)
        }
    }

    /**
     * Builds the same one-element list as getServiceRequestCommentsJson, marked SYNCED, but passes
     * it as a JSON element rather than a string.
     */
    private fun setServiceRequestComments(domainItem: DomainItem, comment: String) {
        val commentsJsonList = mutableListOf<CommentsJson>()
        commentsJsonList.add(CommentsJson().apply {
            this.comment = comment
            commentStatus = ChildAttributeStatus.SYNCED.toString()
        })

        DomainItemDataHelper.setValueForKey("cw_comments_json", Json.encodeToJsonElement(ListSerializer(CommentsJson.serializer()), commentsJsonList), domainItem.values_json)
    }

    /**
     * Returns the string form used for the valuesMap entry during conversion.
     */
    private fun getServiceRequestCommentsJson(comment: String): String {
        val commentsJsonList = mutableListOf<CommentsJson>()
        commentsJsonList.add(CommentsJson().apply {
            this.comment = comment
            commentStatus = ChildAttributeStatus.SYNCED.toString()
        })
        return Json.encodeToString(ListSerializer(CommentsJson.serializer()), commentsJsonList)
    }

    /**
     * Writes server custom field values into items already built by conversion; the items'
     * values_json is changed in place.
     */
    override fun persistServiceRequestCustomFields(
        domainItems: List<DomainItem>,
        serviceRequestCustomFields: Map<Int, List<ReqCustField>>
    ) {
        // Requests with an empty field list are skipped, as are items whose external id has no
        // entry.
        val customFieldsWithValues = serviceRequestCustomFields.filter { it.value.isNotEmpty() }
        val filteredDomainItems = domainItems.filter { it.externaldomainitemid?.toInt() in customFieldsWithValues.keys }

        filteredDomainItems.forEach { domainItem ->
            val customFields = customFieldsWithValues[domainItem.externaldomainitemid?.toInt()] ?: emptyList()
            // The column name comes from customFieldConfig, using the field id and name (an empty
            // name when missing).
            customFields.forEach {
                val customFieldColName = customFieldConfig.getCustomFieldColumnName(it.custFieldId?.toLong(),it.custFieldName ?: "")
                val codeType = it.codeType
                // Fields with a code type are resolved against the domain named "cw_ct_" plus the
                // lower-cased code type, e.g. code type "PRIORITY" uses "cw_ct_priority";
                // Locale.ROOT keeps lower-casing independent of the device locale.
                if (!codeType.isNullOrEmpty()) {
                    // Queried once per field, inside the loop.
                    val resolutionDomainValues = configDatabase.domainValueQueries.
                    getDomainValuesByDomainName("cw_ct_${codeType.lowercase(Locale.ROOT)}").
                    executeAsList()
                    val fieldValue = it.value
                    // When the code itself is shown, the raw server value is stored unchanged.
                    if (it.useCodeForDisplay == true) {
                        DomainItemDataHelper.setValueForKey(customFieldColName, fieldValue, domainItem.values_json)
                    } else {
                        // Otherwise the value is matched by description and its id stored, e.g.
                        // description "High" with id "H" stores "H"; no match stores "".
                        val associatedPickList = resolutionDomainValues.firstOrNull { it.description == fieldValue }
                        DomainItemDataHelper.setValueForKey(customFieldColName, associatedPickList?.id ?: "", domainItem.values_json)
                    }
                } else {
                    // Fields without a code type keep the raw server value.
                    DomainItemDataHelper.setValueForKey(customFieldColName, it.value, domainItem.values_json)
                }
            }
        }
    }
    /**
     * Writes completedBySid from the stored employee preference into the given map in place; a
     * null map does nothing.
     */
    override fun updateOnServiceRequestCompleteStatus(valueJsonMap: MutableMap<String, JsonElement>?) {
        valueJsonMap?.let { jsonObject ->
            val currentUserId = userPreferences.getStringPref("pk_cw_employee_sid")
            jsonObject["completedBySid"] =
                Json.encodeToJsonElement(String.serializer(), currentUserId)
        }
    }

    /**
     * Turns server entities into child items under matching parents, prunes stale children, then
     * inserts the new children and their relationships.
     */
    override fun convertServiceRequestEntitiesToAssociatedAssets(
        userId: String,
        parentDomainItems: List<DomainItem>,
        serviceRequestEntities: List<ServiceRequestEntity>,
        queryId: Int?
    ) {
        info("Converting workorder entities to associated assets")
        val childDomainItems = mutableListOf<DomainItem>()
        // Drops entities with featureId 0 or a blank featureType; a null featureId is not equal to
        // 0 and so stays.
        val workOrderEntitiesFilteredList =
            serviceRequestEntities.filter { it.featureId != 0 && !it.featureType.isNullOrBlank() } // removing entities without a feature id or feature type

        // Entities are grouped by request id so each group is matched against one parent.
        val groupedByServiceRequestId =
            workOrderEntitiesFilteredList.groupBy { it.requestId }
        val newDomainItemRelationships = mutableListOf<DomainItemRelationship>()
        // Entity types are loaded once and passed to each child build.
        val allEntities =
            configDatabase.cWEntityQueries.findAllEntityTypesWithLayerName().executeAsList()
        val assetToInspectAttributeList = mutableListOf<AttributeDefinitionData>()
        // A group whose request id matches no parent's server_id is skipped entirely.
        groupedByServiceRequestId.forEach { (groupIndentifierId, entities) ->
            val parentDomainItem =
                parentDomainItems.firstOrNull {
                    it.server_id == groupIndentifierId?.toString()
                } ?: return@forEach
            val domainItemTypeId = parentDomainItem.domainitemtype_id
            // Attribute definitions are cached by the pair of type id and whether the parent
            // requires user action.
            val assetToInspectAttributeMap =
                configCache.attributeDefinitionsByDomainItemTypeCache[Pair(
                    parentDomainItem.domainitemtype_id,
                    parentDomainItem.requires_user_action == true
                )] as LinkedHashMap<*, *>?
            val assetToInspectAttribute = (assetToInspectAttributeMap?.values as Collection<AttributeDefinitionData>?)
                ?.firstOrNull { it.columnName == "assetToInspect" }!!

            // Added before the child type lookup, so the attribute is still pruned even when its
            // group is skipped for lacking a child type; if the parent's type has no
            // "assetToInspect" attribute, the !! above throws.
            assetToInspectAttributeList.add(assetToInspectAttribute)

            // Only the first child type id is used; with none, the group adds no children.
            val childDomainItemTypeId =
                ConfigDatabaseUtil.getChildDomainItemTypeIds(
                    domainItemTypeId,
                    assetToInspectAttribute.id
                ).firstOrNull() ?: return@forEach

            entities.forEach { entity ->
                val associatedDomainItem = makeChildDomainItem(
                    childDomainItemTypeId,
                    entity,
                    parentDomainItem,
                    userId,
                    allEntities
                )

                // Each child is linked to its parent through the assetToInspect attribute, with
                // linkType taken from the ordinal of DomainItemRelationshipType.Null.
                newDomainItemRelationships.add(
                    DomainItemRelationship(
                        childDomainItem = associatedDomainItem.internalid,
                        linkType = DomainItemRelationshipType.Null.ordinal.toLong(),
                        parentAttributeDefinition = assetToInspectAttribute.id,
                        parentDomainItem = parentDomainItem.internalid,
                        status = "COMPLETE"
                    )
                )
                childDomainItems.add(associatedDomainItem)
            }
        }
        // Pruning runs before the insert below, once per collected attribute, so one attribute
        // shared by several parents is processed several times.
        assetToInspectAttributeList.forEach {
            validateAndRemoveChildItems(workOrderEntitiesFilteredList, it.id, queryId)
        }
        childDomainItems.forEach {
            // Each new child is stamped with the current time in epoch seconds.
            DomainItemDataHelper.setValueForKey("lastSyncedTime", Clock.System.now().epochSeconds, it.values_json)
        }
        // Children and relationships are inserted in one transaction, so relationships are written
        // only together with their children.
        workDatabase.transaction {
            workDatabase.insertDomainItems(childDomainItems)
            workDatabase.insertDomainItemRelationShip(
                newDomainItemRelationships
            )
        }
    }

    /**
     * Builds one "GeoServices" child for an entity, reusing the internal id of an existing
     * matching child under the same parent.
     */
    private fun makeChildDomainItem(
        childDomainItemTypeId: String,
        entity: ServiceRequestEntity,
        parentDomainItem: DomainItem,
        userId: String,
        allEntities: List<CWEntity>,
    ): DomainItem {
        // Missing coordinates default to 0.0, so every child gets a point geometry.
        val x1 = entity.x ?: 0.0
        val y1 = entity.y ?: 0.0
        val wkId = PrefUtils(false).getLongPref("pk_pelnetix_spatial_reference_id", PELNETIX_DEFAULT_SPATIAL_REFERENCE_ID.toLong())
        val mapGeometry = MapGeometry.create(Point(x1, y1), SpatialReference.create(wkId.toInt()))

        // The asset link carries the entity type and sid as query parameters.
        val cwWebAppUrl = "${UnityApiConfiguration.pelnetixBaseURL}apps/respond/gis/asset-details?EntityType=${entity.entityType}&EntitySids=${entity.entitySid}"
        // Missing numeric values are stored as 0 and missing strings as "".
        val values = mutableMapOf(
            "entityUid" to JsonPrimitive(entity.entityUid ?: ""),
            "entitySid" to JsonPrimitive(entity.entitySid ?: 0),
            "entityType" to JsonPrimitive(entity.entityType ?: ""),
            "featureUid" to JsonPrimitive(entity.featureUid ?: ""),
            "featureId" to JsonPrimitive(entity.featureId ?: 0),
            "featureType" to JsonPrimitive(entity.featureType ?: ""),
            "workOrderSid" to JsonPrimitive(entity.workOrderSid ?: 0L),
            "cw_url" to JsonPrimitive(cwWebAppUrl),
            "parentDomainItemTypeId" to JsonPrimitive(parentDomainItem.domainitemtype_id),
        )
        debug("MakeChildDomainItem WorkOrderId - " + entity.workOrderSid + " - ParentDomainItem " + parentDomainItem)

        // Loads the parent's current children on each call, once per entity.
        val childDomainItems = workDatabase.domainItemQueries.findChildrenByDomainItemId(parentDomainItem.internalid).executeAsList()
        val existingDomainItem =
            if (childDomainItems.isNotEmpty()) {
                // A child counts as the same asset when it is a "GeoServices" item whose stored
                // entitySid and entityUid both equal the entity's.
                childDomainItems.firstOrNull {
                    it.relateditemtype == "GeoServices" &&
                        DomainItemDataHelper.getValueForKey("entitySid", it.values_json) == entity.entitySid?.toLong() &&
                        DomainItemDataHelper.getValueForKey("entityUid", it.values_json) == entity.entityUid
                }
            } else {
                null
            }

        // Example: request 42, entity type "WMAIN" and sid 7 give externaldomainitemid "42 : WMAIN
        // : 7" and relateditemid1 "WMAIN/7"; a null entityUid makes the display name "#null".
        return mainDomainItem(
            existingDomainItem?.internalid ?: Sequence.nextVal,
            0L,
            childDomainItemTypeId,
            "-1",
            false,
            "COMPLETE",
            "SYNCED",
            userId,
            mapGeometry?.formatJsonGeometry(),
            entity.requestId.toString(),
            address_id = 0L,
            assignedtouser_id = userId,
            values_json = ValuesJson(values as MutableMap<String?, JsonElement?>),
            displaytype = entity.entityType,
            displayname = "#" + entity.entityUid,
            externaldomainitemurl = entity.featureType,
            externaldomainitemid = entity.requestId.toString() + " : " + entity.entityType + " : " + entity.entitySid,
            relateditemtype = "GeoServices",
            relateditemid1 = getRelatedItemId1(entity),
            requires_user_action = true
        )
    }

    /**
     * Builds the "type/sid" key, e.g. "WMAIN/7".
     */
    private fun getRelatedItemId1(entity: ServiceRequestEntity): String {
        return "${entity.entityType}/${entity.entitySid}"
    }

    /**
     * Deletes children under the given attribute that no longer appear among the incoming
     * entities, limited to the parents chosen by the query id.
     */
    private fun validateAndRemoveChildItems(
        workOrderEntities: List<ServiceRequestEntity>,
        assetToInspectAttribute: String,
        queryId: Int?
    ) {
        // Starts from every relationship that uses this attribute, across all parents.
        var domainItemRelationships = workDatabase.domainItemRelationshipQueries.findChildIdsByParentAttributeDefinitionId(
            listOf(assetToInspectAttribute)
        )
            .executeAsList()
        val parentDomainItems = workDatabase.domainItemQueries.findByInternalIds(domainItemRelationships.map { it.parentDomainItem }).executeAsList()
        // With a query id, only parents whose external id is among that query's stored results are
        // checked.
        if (queryId != null) {
            val workOrdersToBeDeleted = workDatabase.cWServiceRequestQueryResultsQueries
                .findByQueryId(queryId.toLong()).executeAsList().map { it.requestId.toString() }
            val localParentDomainItems = parentDomainItems.filter {
                (it.externaldomainitemid != null) &&
                    workOrdersToBeDeleted.any { workOrderId -> workOrderId == it.externaldomainitemid }
            }.map {
                it.internalid
            }
            domainItemRelationships = domainItemRelationships.filter {
                it.parentDomainItem in localParentDomainItems
            }
        } else {
            val workOrdersToBeDeleted = workDatabase.cWServiceRequestQueryResultsQueries
                .selectAll().executeAsList().map { it.requestId }
            val localParentDomainItems = parentDomainItems.filter { it.status == "COMPLETE" }
            val otherUserRelatedWorkorderIds = localParentDomainItems.filterNot {
                workOrdersToBeDeleted.contains(it.externaldomainitemid?.toLong())
            }.map {
                it.internalid
            }
            domainItemRelationships = domainItemRelationships.filter {
                it.parentDomainItem in otherUserRelatedWorkorderIds
            }
        }

        // Loads the child items still linked to the selected parents.
        val workOrdersChildList = workDatabase.domainItemQueries.findByInternalIds(
            domainItemRelationships.map { it.childDomainItem }
        ).executeAsList()
        // Groups children by their stored workOrderSid, using -1 when it is missing; a non-numeric
        // stored value makes toLong() throw.
        val localWorkOrderIdToChildDomainItems = workOrdersChildList.groupBy {
            // getting local workorder id stored in child items
            (DomainItemDataHelper.getValueForKey("workOrderSid", it.values_json)?.toString()?.toLong()) ?: -1
        }

        // Incoming entities are grouped the same way, so local and incoming groups line up by
        // workOrderSid.
        val newWOIdToEntities = workOrderEntities.groupBy { it.workOrderSid ?: -1 }

        val deletableIds = mutableListOf<Long>()

        // Children with no workOrderSid (key -1) are never deleted here.
        localWorkOrderIdToChildDomainItems.forEach { (woId, childDomainItems) ->
            if (woId != -1L) {
                // An id with no incoming entities gives an empty list, so every child in that
                // group is deleted.
                val woEntityFeatureIds = newWOIdToEntities[woId] ?: emptyList()
                childDomainItems.forEach { childDomainItem ->
                    val childFeatureId = DomainItemDataHelper.getValueForKey("featureId", childDomainItem.values_json)?.toString()?.toIntOrNull() ?: 0
                    val childEntityUId = DomainItemDataHelper.getValueForKey("entityUid", childDomainItem.values_json)
                    // Example: a child with featureId 15 and entityUid "A1" under workOrderSid 9
                    // is kept only if an incoming entity under 9 has both featureId 15 and
                    // entityUid "A1".
                    val preDefinedMatched = woEntityFeatureIds.any {
                        (it.featureId == childFeatureId) && (it.entityUid == childEntityUId)
                    }
                    if (!preDefinedMatched) deletableIds.add(childDomainItem.internalid)
                }
            }
        }
        info("Pelnetix WorkOrder Child deletable ids $deletableIds")
        // The delete runs only when at least one child was found stale.
        if (deletableIds.isNotEmpty())
            workDatabase.deleteDomainItemTree(deletableIds, Status.COMPLETE)
    }
}
