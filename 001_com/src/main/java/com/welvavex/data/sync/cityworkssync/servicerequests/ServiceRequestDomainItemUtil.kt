/*
 * Builds work-database domain items from Pelnetix service requests and their GIS entities, and
 * removes stored items that the incoming data no longer contains.
 * convertPelnetixServiceRequestToDomainItems turns each request into a parent item and returns the
 * list without writing it. Each parent reuses the internal id of a stored parent that has the same
 * external id. persistServiceRequestCustomFields writes custom-field columns onto given parent
 * items. convertServiceRequestEntitiesToAssociatedAssets matches entities to parents by server_id,
 * builds child asset items and relationships, removes stale children, and then inserts the new
 * rows in one transaction. Stored parents are found by the shared related-item-type tag together
 * with a COMPLETE related-item status.
 */
package com.welvavex.data.sync.cityworkssync.servicerequests

import com.esri.core.geometry.Point
import com.esri.core.geometry.SpatialReference
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.PrefUtils
import com.welvavex.data.Sequence
import com.welvavex.data.UserPrefUtils
import com.welvavex.data.WorkDatabaseUtil
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.DomainItemDataHelper.Companion.get
import com.welvavex.data.repository.domainitem.DomainItemDataHelper.Companion.set
import com.welvavex.data.repository.domainitem.DomainItemRelationshipType
import com.welvavex.data.repository.domainitem.Status
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.repository.domainitem.mainDomainItem
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.repository.parseToLatestPositionMetaDataFormat
import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.sync.cityworkssync.ServiceRequestAllAttributes
import com.welvavex.data.sync.cityworkssync.ShortCodes
import com.welvavex.data.sync.cityworkssync.UniversalCustomFieldsConfig
import com.welvavex.data.sync.cityworkssync.costs.domainitem.setRequestEquipmentCosts
import com.welvavex.data.sync.cityworkssync.costs.domainitem.setServiceRequestLaborCosts
import com.welvavex.data.sync.cityworkssync.workorders.CustomFieldConfigInterface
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
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.debug
import com.welvavex.unity.api.model.CommentsJson
import com.welvavex.work.WorkDatabase

import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

import tables.DomainItem
import tables.DomainItemRelationship
import tables.pelnetix.CWEntity
import tables.forms.DomainValue

import unnamed.PLATFORM_NAME

/**
 * Turns Pelnetix service requests and their entities into work-database domain items, and removes
 * stored items and children that no longer match the incoming data.
 */
class ServiceRequestDomainItemUtil(
    private val configCache: ConfigCacheInterface,
    private val customFieldConfig: CustomFieldConfigInterface,
    private val credentialsServiceInterface: CredentialsServiceInterface,
) : ServiceRequestDomainItemUtilInterface, DbClient {
    /**
     * Read for templates, domain values and entity types, and never written here.
     */
    private val configDatabase: ConfigDatabase by injectDB()

    /**
     * Every domain item and relationship read, inserted or deleted in this class goes through this
     * database.
     */
    private val workDatabase: WorkDatabase by injectDB()

    /**
     * Creation and lookup share this tag. Items stored under another tag are not found by
     * findAllPelnetixServiceRequests.
     */
    val SERVICEREQUEST_RELATED_ITEM_TYPE = "Classification:${ShortCodes.CWSR.shortCode}"

    /**
     * Returns null when the preference is missing or blank. Otherwise the stored text is decoded
     * as a JSON CodeDesc, so the preference must hold valid JSON for that type or decoding fails.
     */
    val serviceRequestStartStatus: CodeDesc?
        get() {
            // The empty default makes a missing preference take the blank path, which yields null.
            val statusString = UserPrefUtils.getStringPref("pk_pelnetix_service_request_start_status", "")
            return statusString
                ?.takeIf { it.isNotBlank() }
                ?.let { Json.decodeFromString(CodeDesc.serializer(), it) }
        }

    /**
     * Lists the name of every ServiceRequestAllAttributes entry in declaration order and rebuilds
     * the list on each read.
     */
    val serviceRequestAllAttributes: List<String>
        get() = ServiceRequestAllAttributes.values().map { it.name }

    /**
     * Uses the same blank-or-JSON rule as the start status, but reads its own preference key.
     */
    override val serviceRequestCompleteStatus: CodeDesc?
        get() {
            val statusString = UserPrefUtils.getStringPref("pk_pelnetix_service_request_complete_status", "")
            return statusString
                ?.takeIf { it.isNotBlank() }
                ?.let { Json.decodeFromString(CodeDesc.serializer(), it) }
        }

    /**
     * Both the tag and the related-item status must match. A stored item with the right tag but
     * another related-item status is not returned, so it is neither reused by conversion nor
     * removed by validateAndRemoveServiceRequests.
     */
    override fun findAllPelnetixServiceRequests(): List<DomainItem> =
        workDatabase
            .domainItemQueries
            .findByRelatedItemTypeAndStatus(SERVICEREQUEST_RELATED_ITEM_TYPE, relateditemstatus = "COMPLETE")
            .executeAsList()

    /**
     * Builds one domain item per request, in input order, and does not insert anything. The maps
     * are keyed by request id. A request missing from comments, callerInfo, labor or equipment
     * maps just skips that part. queryId only affects requiresUserAction.
     */
    override fun convertPelnetixServiceRequestToDomainItems(
        userId: String,
        serviceRequests: List<RequestBase>,
        comments: Map<Int, String>,
        requestIdsWithCallerInfoMap: Map<Int, ServiceRequestCallerInfo>,
        relatedBaseUrl: String,
        laborCostMap: Map<Int, List<RequestLaborCost>>,
        equipmentCostMap: Map<Int, List<RequestEquipmentCost>>,
        queryId: Int?
    ): List<DomainItem> {
        info("Converting pelnetix ServiceRequest to domain items, totalSRs : ${serviceRequests.size}")
        val newContractors = mutableListOf<DomainItem>()
        // Maps a template's problemSid to its domain item type id. If two templates share a
        // problemSid, associateBy keeps the last one.
        val serviceRequestTemplateIdAndDomainItemTypeIdMap =
            configDatabase.cWServiceRequestTemplateQueries.selectAll().executeAsList().associateBy(
                { it.problemSid },
                { it.domainItemTypeId }
            )

        // Loaded once and shared by all requests, so resolution lookups do not query the database
        // in the loop.
        val resolutionDomainValues =
            configDatabase.domainValueQueries.getDomainValuesByDomainName("cw_ct_srreso").executeAsList()
        // Loaded once before the loop. A stored parent is matched later by comparing its
        // externaldomainitemid with the request id as a string.
        val serviceRequestDomainItems = findAllPelnetixServiceRequests()

        serviceRequests.forEach { serviceRequest ->
            val serviceRequestId = serviceRequest.requestId.toString()
            // Caller info is keyed by Int, so the string id is converted back to an Int for the
            // lookup.
            val callerInfo = requestIdsWithCallerInfoMap[serviceRequestId.toInt()]

            val parentDomainItem =
                serviceRequestDomainItems.firstOrNull { it.externaldomainitemid == serviceRequestId }

            // Starts from every serialized field of the request. The puts below add extra keys or
            // overwrite existing ones, and the last write to a key wins.
            val values: MutableMap<String, JsonElement> = Json.encodeToJsonElement(serviceRequest)
                .jsonObject
                .toMutableMap()
            // The sids are stored as strings, and a null sid becomes a JSON null.
            values["submitToSid"] = JsonPrimitive(serviceRequest.submitToSid?.toString())
            values["initiatedBySid"] = JsonPrimitive(serviceRequest.initiatedBySid?.toString())
            values["resolution"] =
                JsonPrimitive(getResolutionCode(resolutionDomainValues, serviceRequest))
            // This value is replaced by the caller info's requestId when caller info is present.
            values["requestId"] = JsonPrimitive(serviceRequestId)
            values["dispatchToDate"] = JsonPrimitive(serviceRequest.dateDispatchTo)
            values["project"] = JsonPrimitive(serviceRequest.projectSid?.toString())
            values["investigation"] = JsonPrimitive(serviceRequest.fieldInvtDone)
            values["investigationDate"] = JsonPrimitive(serviceRequest.dateInvtDone)

            // Stores a one-entry comment list, marked SYNCED, as a JSON string inside the values.
            // Blank or missing comments add nothing.
            comments[serviceRequestId.toInt()]?.takeIf { it.isNotBlank() }?.let { comment ->
                values["cw_comments_json"] =
                    JsonPrimitive(getServiceRequestCommentsJson(comments[serviceRequestId.toInt()]!!))
            }

            // Copies the caller fields under the keys the forms use, such as custZip as zipcode
            // and isResident as owner. All these keys are written only when caller info exists for
            // this request.
            callerInfo?.let { value ->
                values["callerType"] = JsonPrimitive(value.callerType)
                values["callerTime"] = JsonPrimitive(value.dateTimeCall)
                values["callerTitle"] = JsonPrimitive(value.title)
                values["requestId"] = JsonPrimitive(value.requestId)
                values["account"] = JsonPrimitive(value.acctNum)
                values["firstName"] = JsonPrimitive(value.firstName)
                values["lastName"] = JsonPrimitive(value.lastName)
                values["address"] = JsonPrimitive(value.custAddress)
                values["apartment_num"] = JsonPrimitive(value.aptNum)
                values["city"] = JsonPrimitive(value.custCity)
                values["state"] = JsonPrimitive(value.custState)
                values["zipcode"] = JsonPrimitive(value.custZip)
                values["district"] = JsonPrimitive(value.custDistrict)
                values["dayPhone"] = JsonPrimitive(value.homePhone)
                values["workPhone"] = JsonPrimitive(value.workPhone)
                values["cellPhone"] = JsonPrimitive(value.cellPhone)
                values["otherPhone"] = JsonPrimitive(value.otherPhone)
                values["fax"] = JsonPrimitive(value.fax)
                values["email"] = JsonPrimitive(value.email)
                values["owner"] = JsonPrimitive(value.isResident)
                values["followUpCall"] = JsonPrimitive(value.isFollowUpCall)
                values["callerInfo"] = JsonPrimitive(value.comments)
                values["incidentNum"] = JsonPrimitive(value.incidentNum)
            }

            // Both links are built by appending the path and the request id to the configured base
            // URL. The base URL must therefore end with a slash.
            values["cw_url"] =
                JsonPrimitive(
                    "${UnityApiConfiguration.pelnetixBaseURL}apps/respond/service-request/edit/$serviceRequestId"
                )
            values["cw_elm_url"] =
                JsonPrimitive(
                    "${UnityApiConfiguration.pelnetixBaseURL}apps/respond/service-request/edit/$serviceRequestId/elm;type=sr"
                )

            // Drops the work order status key that the request's serialized form may contain, so
            // it is not stored in the values.
            values.remove(ServiceRequestAllAttributes.work_order_status.maintainApiName)
            // Replaces num1 to num5 with the results of
            // UniversalCustomFieldsConfig.validateAndSetNumFieldValue. This step runs after the
            // JSON encoding so that those results win.
            setUniversalCustomFieldsNumValues(serviceRequest, values)
            // Keeps the stored parent's internal id, so the result refers to the same row. A
            // request seen for the first time takes the next sequence value.
            val domainItemId = parentDomainItem?.internalid ?: Sequence.nextVal
            // Example: problemSid 7 matches a template whose problemSid is 7L. With no match the
            // type id is null, and it becomes an empty string below.
            val domainItemTypeId = serviceRequestTemplateIdAndDomainItemTypeIdMap[serviceRequest.problemSid?.toLong()]
            // A request with no status gets the status id "-1".
            val domainItemStatusId = serviceRequest.status ?: "-1"
            val x = serviceRequest.SRX
            val y = serviceRequest.SRY
            // The spatial reference id comes from a preference and falls back to the default
            // shown. It is also written into the fallback metadata, so the geometry and the
            // metadata agree.
            val outSpatialReferenceId = PrefUtils(false).getLongPref("pk_pelnetix_spatial_reference_id", 102100L)
            // A geometry is made only when both coordinates are present. Otherwise the item has no
            // geo location.
            val mapGeometry =
                if (x != null && y != null) {
                    MapGeometry.create(Point(x, y), SpatialReference.create(outSpatialReferenceId.toInt()))
                } else {
                    null
                }

            // The cast only widens the map to nullable key and value types, which ValuesJson
            // expects. requiresUserAction is true only for a new request when queryId is -1. For
            // example, queryId 5, or a request already stored, gives false.
            @Suppress("UNCHECKED_CAST")
            val newDomainItem =
                mainDomainItem(
                    internalId = domainItemId,
                    classificationId = 0,
                    domainItemTypeId = domainItemTypeId ?: "",
                    domainItemStatusId = domainItemStatusId,
                    requiresUserAction = parentDomainItem == null && queryId == -1,
                    domainItemWorkflowStatus = "COMPLETE",
                    domainItemSyncStatus = "SYNCED",
                    domainItemAssignedUser = userId,
                    domainItemGeoLocation = mapGeometry?.formatJsonGeometry(),
                    externaldomainitemid = serviceRequestId,
                    version = -1,
                    label = serviceRequest.text1,
                    createdByUserId = userId,
                    server_id = serviceRequestId,
                    values_json = ValuesJson(values as MutableMap<String?, JsonElement?>),
                    groupId = serviceRequestId,
                    relateditemhref = relatedBaseUrl,
                    relateditemtag = serviceRequestId,
                    relateditemtype = SERVICEREQUEST_RELATED_ITEM_TYPE,
                    canEdit = true,
                )

            // Writes the same one-entry comment list again, this time as a JSON array through the
            // item's indexed setter, after the item exists.
            comments[serviceRequestId.toInt()]?.takeIf { it.isNotBlank() }?.let { comment ->
                setServiceRequestComments(newDomainItem, comments[serviceRequestId.toInt()]!!)
            }

            // Labor and equipment costs are looked up by the Int request id. Empty or missing
            // lists leave the item unchanged.
            val serviceRequestLaborCosts = laborCostMap[serviceRequest.requestId] ?: emptyList()
            if (serviceRequestLaborCosts.isNotEmpty()) {
                setServiceRequestLaborCosts(newDomainItem, serviceRequestLaborCosts)
            }

            val serviceRequestEquipmentCosts = equipmentCostMap[serviceRequest.requestId] ?: emptyList()
            if (serviceRequestEquipmentCosts.isNotEmpty()) {
                setRequestEquipmentCosts(newDomainItem, serviceRequestEquipmentCosts)
            }

            // Metadata parsed from the request is preferred. The hand-built JSON below is used
            // only when parsing gives null and at least one coordinate exists.
            val metadata = serviceRequest.metadata.parseToLatestPositionMetaDataFormat()
            if (metadata != null) {
                newDomainItem["metadata"] = metadata
            } else if (x != null || y != null) {
                // Records each coordinate as both position and raw value, together with the
                // platform source name, the spatial reference id and the formatted geometry.
                // trimIndent removes the shared leading indentation.
                newDomainItem["metadata"] =
                    """
                                        {
                                        "data": [ 
                                        {
                                            "x": $x,
                                            "y": $y,
                                            "rawX": $x,
                                            "rawY": $y,
                                            "source": "${PLATFORM_NAME.name}_Maintain",
                                            "spatialReference": $outSpatialReferenceId
                                            }
                                            ],
                                            "geometry" : "${mapGeometry?.formatJsonGeometry()}"
                                        }                                  
                        """.trimIndent()
            }
            // Every input request adds exactly one item, so the output has the same size and order
            // as serviceRequests.
            newContractors.add(newDomainItem)
        }
        return newContractors
    }

    /**
     * Matches the request's resolution against either the domain value id or its description, and
     * always returns the id. For example, "Fixed" matching a description with id "F" gives "F". No
     * match, or a null list, gives an empty string.
     */
    private fun getResolutionCode(
        resolutionDomainValues: List<DomainValue>?,
        serviceRequest: RequestBase
    ): String {
        val resolutionCodeById =
            resolutionDomainValues?.firstOrNull { domainValue ->
                domainValue.id == serviceRequest.resolution || domainValue.description == serviceRequest.resolution
            }?.id
        return resolutionCodeById ?: ""
    }

    /**
     * Overwrites the five numeric custom fields in place. Each value is passed through
     * UniversalCustomFieldsConfig before it is stored as a JSON primitive.
     */
    private fun setUniversalCustomFieldsNumValues(
        request: RequestBase,
        values: MutableMap<String, JsonElement>
    ) {
        values["num1"] =
            JsonPrimitive(UniversalCustomFieldsConfig.validateAndSetNumFieldValue(request.num1))
        values["num2"] =
            JsonPrimitive(UniversalCustomFieldsConfig.validateAndSetNumFieldValue(request.num2))
        values["num3"] =
            JsonPrimitive(UniversalCustomFieldsConfig.validateAndSetNumFieldValue(request.num3))
        values["num4"] =
            JsonPrimitive(UniversalCustomFieldsConfig.validateAndSetNumFieldValue(request.num4))
        values["num5"] =
            JsonPrimitive(UniversalCustomFieldsConfig.validateAndSetNumFieldValue(request.num5))
    }

    /**
     * Deletes stored parents whose request ids are not in requestIds, along with their activities
     * and item trees. An empty list means every synced stored parent is deletable.
     */
    override fun validateAndRemoveServiceRequests(requestIds: List<Int>) {
        val allDomainItems = findAllPelnetixServiceRequests()

        // UNSYNCED items are left out, so local changes that have not been sent are never chosen
        // for deletion here. The external ids must parse as Int.
        val allDomainItemIds =
            allDomainItems
                .filter { it.sync_status != "UNSYNCED" }
                .mapNotNull { it.externaldomainitemid?.toInt() }

        // Example: stored synced ids [1, 2, 4] and incoming [2, 3] give deletable [1, 4]. Incoming
        // [] gives [1, 2, 4].
        val deletableIds =
            if (requestIds.isEmpty()) {
                allDomainItemIds
            } else {
                allDomainItemIds.minus(requestIds)
            }
        info("deletable requestIds $deletableIds")
        if (deletableIds.isNotEmpty()) {
            // Maps the deletable external ids back to internal ids, using the full list loaded
            // above.
            val parentDomainItemIds =
                allDomainItems
                    .filter { deletableIds.contains(it.externaldomainitemid?.toInt()) }
                    .map { it.internalid }

            // For each parent, its Pelnetix activities are removed first, then its domain item
            // tree with status COMPLETE. Each call runs on its own and not inside a shared
            // transaction.
            parentDomainItemIds.forEach { parentDomainItemId ->
                workDatabase.domainItemQueries.deletePelnetixActivityByParent(parentDomainItemId)
                WorkDatabaseUtil.deleteDomainItemTree(workDatabase, parentDomainItemId, Status.COMPLETE)
            }
        }
    }

    /**
     * Builds a single-entry list with the comment and SYNCED status and sets it on the item as a
     * JSON array element.
     */
    private fun setServiceRequestComments(mainDomainItem: DomainItem, comment: String) {
        val comments: MutableList<CommentsJson> = ArrayList()
        val commentsJson = CommentsJson()
        commentsJson.comment = comment
        commentsJson.commentStatus = ChildAttributeStatus.SYNCED.toString()
        comments.add(commentsJson)
        mainDomainItem["cw_comments_json"] =
            Json.encodeToJsonElement(ListSerializer(CommentsJson.serializer()), comments)
    }

    /**
     * Builds the same single-entry list as setServiceRequestComments, but returns it encoded as a
     * string for storage inside values.
     */
    private fun getServiceRequestCommentsJson(comment: String): String {
        val comments: MutableList<CommentsJson> = mutableListOf()
        val commentsJson = CommentsJson()
        commentsJson.comment = comment
        commentsJson.commentStatus = ChildAttributeStatus.SYNCED.toString()
        comments.add(commentsJson)
        return Json.encodeToString(ListSerializer(CommentsJson.serializer()), comments)
    }

    /**
     * Writes each request's custom fields onto the matching domain item, found by the numeric
     * externaldomainitemid. Items with no fields, or only an empty list, are left unchanged.
     */
    override fun persistServiceRequestCustomFields(
        domainItems: List<DomainItem>,
        serviceRequestCustomFields: Map<Int, List<ReqCustField>>
    ) {
        // Dropping empty lists means requests with no custom fields do not select any item.
        val finalList =
            serviceRequestCustomFields.filter { it.value.isNotEmpty() }
        // Items whose external id does not match any key are skipped.
        domainItems.filter { finalList.keys.contains(it.externaldomainitemid?.toInt()) }
            .forEach { item ->
                val customFields = finalList[item.externaldomainitemid?.toInt()] ?: emptyList()
                customFields.forEach {
                    // The column comes from the field id or the field name. A null name is passed
                    // as an empty string.
                    val columnName =
                        customFieldConfig.getCustomFieldColumnName(it.custFieldId?.toLong(), it.custFieldName ?: "")
                    // Coded fields look up domain "cw_ct_" plus the lowercased code type. For
                    // example, code type "PRIORITY" uses cw_ct_priority. The query runs once per
                    // coded field.
                    if (!it.codeType.isNullOrEmpty()) {
                        val codeTypeDomains =
                            configDatabase.domainValueQueries.getDomainValuesByDomainName(
                                "cw_ct_${it.codeType?.lowercase()}"
                            ).executeAsList()
                        val customFieldValue = it.value
                        // When the code is used for display, the raw value is stored as it is.
                        // Otherwise the description is translated to its code.
                        if (it.useCodeForDisplay == true) {
                            item[columnName] = customFieldValue
                        } else {
                            // Example: value "High" matches a domain description "High" with id
                            // "H", so "H" is stored. With no match, an empty string is stored.
                            val codeValue = codeTypeDomains.firstOrNull { domain -> domain.description == customFieldValue }?.id ?: ""
                            item[columnName] = codeValue
                        }
                    } else {
                        // Fields without a code type store the raw value unchanged.
                        item[columnName] = it.value
                    }
                }
            }
    }

    /**
     * Sets completedBySid to the signed-in employee sid in the given map. A null map does nothing.
     */
    override fun updateOnServiceRequestCompleteStatus(valueJsonMap: MutableMap<String, JsonElement>?) {
        valueJsonMap?.run {
            this["completedBySid"] =
                Json.encodeToJsonElement(credentialsServiceInterface.pelnetixEmployeeSid)
        }
    }

    /**
     * Creates child asset items and relationships for entities whose request matches a parent's
     * server_id. Entities with no matching parent are ignored.
     */
    override fun convertServiceRequestEntitiesToAssociatedAssets(
        userId: String,
        parentDomainItems: List<DomainItem>,
        serviceRequestEntities: List<ServiceRequestEntity>,
        queryId: Int?
    ) {
        info("Converting workorder entities to associated assets")
        val newChildDomainItems = mutableListOf<DomainItem>()
        // Drops entities with featureId 0 or a blank or null featureType. A null featureId is
        // kept, because null is not equal to 0.
        val filteredEntities =
            serviceRequestEntities.filter {
                it.featureId != 0 && !it.featureType.isNullOrBlank()
            }
        // One group per request id. A null request id forms its own group and can match only a
        // parent whose server_id equals "null".
        val groupedEntities = filteredEntities.groupBy { it.requestId }
        val newRelationShips = mutableListOf<DomainItemRelationship>()
        val allAssets =
            configDatabase.cWEntityQueries.findAllEntityTypesWithLayerName().executeAsList()
        val assetDomainItemTypeAttrDef = mutableListOf<AttributeDefinitionData>()
        // For each group, finds the parent, the child item type and the assetToInspect definition,
        // then builds one child and one relationship per entity.
        groupedEntities.forEach { (requestId, entities) ->
            val parentDomainItem =
                parentDomainItems.find { it.server_id == requestId?.toString() }

            if (parentDomainItem != null) {
                val domainItemTypeId: String = parentDomainItem.domainitemtype_id

                // The cache key is the parent's type id together with its requires_user_action
                // flag, so the same type can have different definitions for each value of that
                // flag.
                val attributeDefinition =
                    configCache.attributeDefinitionsByDomainItemTypeCache[
                            Pair(
                                parentDomainItem.domainitemtype_id,
                                parentDomainItem.requires_user_action)
                    ]
                        ?.values
                        ?.find { attrDef ->
                            attrDef.columnName == "assetToInspect"
                        }

                // Precondition: every matched parent's cached definitions include an
                // assetToInspect column. The non-null assertion throws if that column is missing.
                val assetDomainItemTypeAttrDefId = attributeDefinition!!
                // Added once for each matched parent, so the same definition id can later be
                // checked more than once.
                assetDomainItemTypeAttrDef.add(assetDomainItemTypeAttrDefId)
                // Only the first child type returned is used. If none is returned, no children are
                // built for this parent, but its definition is still checked for stale children.
                val domainItemTypeIds =
                    ConfigDatabaseUtil.getChildDomainItemTypeIds(
                        domainItemTypeId,
                        assetDomainItemTypeAttrDefId.id,
                    )
                domainItemTypeIds.firstOrNull()?.let { childDomainItemTypeId ->
                    entities.forEach { entity ->
                        val newDomainItem =
                            makeChildDomainItem(
                                childDomainItemTypeId,
                                entity,
                                parentDomainItem,
                                userId,
                                allAssets
                            )

                        // Links the child to its parent through the assetToInspect definition,
                        // with relationship type Null and status COMPLETE.
                        newRelationShips.add(
                            DomainItemRelationship(
                                childDomainItem = newDomainItem.internalid,
                                relationship = DomainItemRelationshipType.Null.ordinal.toLong(),
                                parentDomainItemTypeAttributeDefinition = assetDomainItemTypeAttrDefId.id,
                                parentDomainItem = parentDomainItem.internalid,
                                relationshipStatus = "COMPLETE",
                            )
                        )

                        newChildDomainItems.add(newDomainItem)
                    }
                }
            }
        }

        // Stale-child removal runs before the new children are inserted. It therefore checks
        // previously stored children against all filtered entities, not only this parent's.
        assetDomainItemTypeAttrDef.forEach {
            validateAndRemoveChildItems(filteredEntities, it.id, queryId)
        }

        // Every new child is stamped with the same kind of value, the current time in epoch
        // seconds.
        newChildDomainItems.forEach {
            it["lastSyncedTime"] = Clock.System.now().epochSeconds
        }

        // Items and relationships are inserted together in one transaction, so neither set is
        // written without the other.
        workDatabase.apply {
            transaction {
                WorkDatabaseUtil.insertDomainItems(this@apply, newChildDomainItems)
                WorkDatabaseUtil.insertDomainItemRelationShip(this@apply, newRelationShips)
            }
        }
    }

    /**
     * Builds one child item for an entity under the given parent. It reuses an existing child's
     * internal id when a matching child is already stored.
     */
    private fun makeChildDomainItem(
        childDomainItemTypeId: String,
        entity: ServiceRequestEntity,
        parentDomainItem: DomainItem,
        userId: String,
        allAssets: List<CWEntity>
    ): DomainItem {
        // A missing coordinate becomes 0.0, so every child has a point geometry.
        val x = entity.x ?: 0.0
        val y = entity.y ?: 0.0
        // Reads the same preference and default as the parent conversion.
        val outSpatialReferenceId = PrefUtils(false).getLongPref("pk_pelnetix_spatial_reference_id", 102100L)
        val childMapGeometry = MapGeometry.create(Point(x, y), SpatialReference.create(outSpatialReferenceId.toInt()))

        // The entity type and sid are put into the query string as they are, and null values
        // appear as the text "null".
        val url =
            "${UnityApiConfiguration.pelnetixBaseURL}apps/respond/gis/asset-details?EntityType=${entity.entityType}&EntitySids=${entity.entitySid}"

        // Missing ids default to 0 or an empty string. workOrderSid and featureId are stored here
        // so validateAndRemoveChildItems can later compare children with incoming entities.
        val values: MutableMap<String?, JsonElement?> =
            mutableMapOf(
                "entityUid" to JsonPrimitive(entity.entityUid ?: ""),
                "entitySid" to JsonPrimitive(entity.entitySid ?: 0),
                "entityType" to JsonPrimitive(entity.entityType ?: ""),
                "featureUid" to JsonPrimitive(entity.featureUid ?: ""),
                "featureId" to JsonPrimitive(entity.featureId ?: 0),
                "featureType" to JsonPrimitive(entity.featureType ?: ""),
                "workOrderSid" to JsonPrimitive(entity.workOrderSid ?: 0L),
                "cw_url" to JsonPrimitive(url),
                "parentDomainItemTypeId" to JsonPrimitive(parentDomainItem.domainitemtype_id)
            )
        debug("MakeChildDomainItem WorkOrderId - ${entity.workOrderSid} - ParentDomainItem $parentDomainItem")

        // Loads the parent's stored children once for each entity.
        val existingChildDomainItems =
            workDatabase.domainItemQueries.findChildrenByDomainItemId(parentDomainItem.internalid).executeAsList()

        // Reuse the internal id of an already stored child for the same entity
        val internalId =
            if (existingChildDomainItems.isNotEmpty()) {
                // A match needs relateditemtype GeoServices plus equal entitySid and entityUid. A
                // child with the same sid but a different uid gets a new sequence value.
                existingChildDomainItems.firstOrNull {
                    it.relateditemtype == "GeoServices" &&
                            it["entitySid"] == entity.entitySid?.toLong() &&
                            it["entityUid"] == entity.entityUid
                }?.internalid ?: Sequence.nextVal
            } else {
                Sequence.nextVal
            }

        // Example: requestId 12, entityType "MAIN", entitySid 34 gives the tag "12 : MAIN : 34"
        // and the properties "MAIN/34". The group id is the entity uid prefixed with "#".
        val newDomainItem =
            mainDomainItem(
                internalId = internalId,
                classificationId = 0L,
                domainItemTypeId = childDomainItemTypeId,
                domainItemStatusId = "-1",
                requiresUserAction = false,
                domainItemWorkflowStatus = "COMPLETE",
                domainItemSyncStatus = "SYNCED",
                domainItemAssignedUser = userId,
                domainItemGeoLocation = childMapGeometry.formatJsonGeometry(),
                externaldomainitemid = entity.requestId.toString(),
                version = 0L,
                createdByUserId = userId,
                values_json = ValuesJson(values),
                feature_id = entity.entityType,
                groupId = "#${entity.entityUid}",
                relateditemhref = entity.featureType,
                relateditemtag = "${entity.requestId} : ${entity.entityType} : ${entity.entitySid}",
                relateditemtype = "GeoServices",
                relateditemproperties = getRelatedItemId(entity),
                canEdit = true,
            )

        return newDomainItem
    }

    /**
     * Formats the entity type and sid joined by a slash.
     */
    private fun getRelatedItemId(entity: ServiceRequestEntity): String =
        "${entity.entityType}/${entity.entitySid}"

    /**
     * Deletes stored children linked through this attribute definition that have no incoming
     * entity with the same workOrderSid, featureId and entityUid. The parents checked depend on
     * queryId.
     */
    private fun validateAndRemoveChildItems(
        workOrderEntities: List<ServiceRequestEntity>,
        assetToInspectAttribute: String,
        queryId: Int?
    ) {
        // Finds every relationship made through this definition, across all parents.
        val childrenBasedOnAttributeDefId =
            workDatabase.domainItemRelationshipQueries.findChildIdsByParentAttributeDefinitionId(
                parentDomainItemTypeAttributeDefinition = listOf(assetToInspectAttribute)
            ).executeAsList()

        // Loads the parents of those relationships so they can be filtered by request id or
        // status.
        val serviceRequestsList =
            workDatabase.domainItemQueries.findByInternalIds(
                internalIds = childrenBasedOnAttributeDefId.map {
                    it.parentDomainItem
                }
            ).executeAsList()

        // With a queryId, only parents whose request ids are in that query's results are checked.
        // Without one, only COMPLETE parents whose ids appear in no stored query result are
        // checked.
        val filterByServiceRequestIds =
            if (queryId != null) {
                val queryResultServiceRequestIds =
                    workDatabase.cWServiceRequestQueryResultsQueries.findByQueryId(queryId.toLong()).executeAsList()
                        .map { it.requestId.toString() } // in order to delete

                // Example: query results ["5", "9"] and parents with external ids 5 and 7 keep
                // only the parent with id 5.
                val jobIds =
                    serviceRequestsList.filter {
                        it.externaldomainitemid != null && queryResultServiceRequestIds.any { woId ->
                            woId == it.externaldomainitemid
                        }
                    }.map {
                        it.internalid
                    }
                childrenBasedOnAttributeDefId.filter {
                    jobIds.contains(it.parentDomainItem)
                }
            } else {
                // Here the request ids are compared as Longs. Parents whose external id is null or
                // not numeric never match a result, so they stay in the checked set.
                val queryResultServiceRequestIds =
                    workDatabase.cWServiceRequestQueryResultsQueries.selectAll().executeAsList()
                        .map { it.requestId } // in order to delete

                // The status filter applies only when no queryId is given.
                val filteredWorkOrderIds =
                    serviceRequestsList.filter { it.status == "COMPLETE" }

                val otherUserRelatedWorkorderIds =
                    filteredWorkOrderIds.filter {
                        !queryResultServiceRequestIds.contains(it.externaldomainitemid?.toLong())
                    }
                        .map { it.internalid }
                childrenBasedOnAttributeDefId.filter {
                    otherUserRelatedWorkorderIds.contains(it.parentDomainItem)
                }
            }

        // Loads the children of the relationships that passed the filter.
        val childDomainItems =
            workDatabase.domainItemQueries.findByInternalIds(
                internalIds = filterByServiceRequestIds.map {
                    it.childDomainItem
                }
            ).executeAsList()

        // Children with no workOrderSid are grouped under -1.
        val existingChildDomainItemWorkOrderIdAndDomainItemsMap =
            childDomainItems.groupBy { it["workOrderSid"]?.toString()?.toLong() ?: -1L }

        // Incoming entities with no workOrderSid are grouped under -1 in the same way.
        val newWorkOrderEntitiesWorkOrderIdAndDomainItemsMap = workOrderEntities.groupBy { it.workOrderSid ?: -1L }

        val deletablePelnetixWorkOrderChildIds = mutableListOf<Long>()
        // The -1 group is skipped, so children without a workOrderSid are never deleted here.
        // Example: a stored child with workOrderSid 40 and featureId 3 stays only if some incoming
        // entity with workOrderSid 40 has featureId 3 and the same uid.
        existingChildDomainItemWorkOrderIdAndDomainItemsMap.forEach { (childWorkOrderId, childWorkOrderDomainItems) ->
            if (childWorkOrderId != -1L) {
                val entitiesList = newWorkOrderEntitiesWorkOrderIdAndDomainItemsMap[childWorkOrderId] ?: emptyList()
                // A featureId that is missing or not numeric is read as 0. Since entities with
                // featureId 0 were filtered out, such a child is never found and is deleted.
                childWorkOrderDomainItems.forEach { childDomainItem ->
                    val featureId = childDomainItem["featureId"]?.toString()?.toIntOrNull() ?: 0
                    val entityUId = childDomainItem["entityUid"]
                    val found = entitiesList.any {
                        it.featureId == featureId && it.entityUid == entityUId
                    }
                    // A child is deleted if nothing in the incoming list matches it.
                    if (!found) {
                        deletablePelnetixWorkOrderChildIds.add(childDomainItem.internalid)
                    }
                }
            }
        }

        info("Pelnetix WorkOrder Child deletable ids $deletablePelnetixWorkOrderChildIds")
        if (deletablePelnetixWorkOrderChildIds.isNotEmpty()) {
            deletablePelnetixWorkOrderChildIds.forEach {
                // Each child is deleted in its own transaction: first its tree, then its
                // relationship rows. A failure therefore rolls back only that child.
                workDatabase.transaction {
                    WorkDatabaseUtil.deleteDomainItemTree(workDatabase, it, Status.COMPLETE)
                    workDatabase.domainItemRelationshipQueries.deleteByChildDomainItem(it)
                }
            }
        }
    }
}
