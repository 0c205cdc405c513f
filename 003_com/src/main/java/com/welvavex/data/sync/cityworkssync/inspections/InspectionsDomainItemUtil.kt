/*
 * Converts inspection records from the Pelnetix API into local domain items, and removes local
 * inspection items and their asset children once the server no longer returns them. Conversion
 * first loads lookup data once per batch: template-to-type mappings, resolution domain values and
 * the completed local inspections. Each inspection is then matched to a local item by its external
 * id, so that the existing internal id is reused. Cleanup compares the ids of local items with the
 * ids in the incoming batch and deletes whole item trees through the work database. Status codes
 * are grouped by keyword, and start and complete statuses are kept as JSON in the user
 * preferences.
 */
package com.welvavex.data.sync.cityworkssync.inspections

import com.esri.core.geometry.Point
import com.esri.core.geometry.SpatialReference
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.PrefUtils
import com.welvavex.data.PrefUtilsInterface
import com.welvavex.data.PreferenceType
import com.welvavex.data.Sequence
import com.welvavex.data.WorkDatabaseUtil
import com.welvavex.data.WorkDatabaseUtil.deleteDomainItemTree
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.parseToLatestPositionMetaDataFormat
import com.welvavex.data.repository.domainitem.DomainItemData
import com.welvavex.data.repository.domainitem.DomainItemDataHelper
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData.Name.MOBILE_COMPLETED
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData.Name.MOBILE_FAILED
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData.Name.MOBILE_NOT_STARTED
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData.Name.MOBILE_STARTED
import com.welvavex.data.repository.domainitem.DomainItemUtil
import com.welvavex.data.repository.domainitem.Status
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.repository.domainitem.mainDomainItem
import com.welvavex.data.repository.domainitem.toDomainItemData
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.repository.util.isoStringToEpochMillis
import com.welvavex.data.repository.util.json
import com.welvavex.data.repository.util.truncateToSeconds
import com.welvavex.data.sync.cityworkssync.AllActivitySync
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.sync.cityworkssync.INSPECTION_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.PELNETIX_DEFAULT_SPATIAL_REFERENCE_ID
import com.welvavex.data.sync.cityworkssync.InspectionAllAttributes
import com.welvavex.data.sync.cityworkssync.SERVICEREQUEST_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.UniversalCustomFieldsConfig
import com.welvavex.data.sync.cityworkssync.WORKORDER_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.costs.domainitem.setInspectionEquipmentCosts
import com.welvavex.data.sync.cityworkssync.costs.domainitem.setInspectionLaborCosts
import com.welvavex.data.sync.cityworkssync.PELNETIX_INSPECTION_RESOLUTION_DOMAIN_KEY
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.InspectionBase
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.InspectionEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.InspectionLaborCost
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.info
import com.welvavex.unity.api.model.CommentsJson
import com.welvavex.work.WorkDatabase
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
import tables.forms.AttributeDefinition
import tables.forms.DomainValue
import unnamed.PLATFORM_NAME
import java.util.Locale
import kotlin.time.Clock
import kotlin.time.Instant

class InspectionsDomainItemUtil(
    val credentialsService: CredentialsServiceInterface,
    private val configCacheInterface: ConfigCacheInterface
) : InspectionsDomainItemUtilInterface, DbClient {
    /**
     * Both databases are resolved lazily through injectDB, so they are not touched until a method
     * first uses them.
     */
    private val configDatabase: ConfigDatabase by injectDB()
    private val workDatabase: WorkDatabase by injectDB()
    /**
     * User-scoped preferences supply the stored start and end statuses and the employee login
     * fields; the spatial reference is read through a separate PrefUtils(false) instance instead.
     */
    private val userPreferences: PrefUtilsInterface by inject(named(PreferenceType.USER))

    /**
     * Returns the start status stored as serialized CodeDesc JSON, or null when nothing is stored.
     */
    override fun getInspectionStartStatus(): CodeDesc? {
        val startStatus = userPreferences.getStringPref(
            "pk_pelnetix_insp_start_status", ""
        )

        // A blank preference means no status has been configured, so decoding is skipped.
        if (startStatus.isNotBlank()) return Json.decodeFromString(CodeDesc.serializer(), startStatus)
        return null
    }

    override fun getInspectionCompleteStatus(): CodeDesc? {
        val endStatus = userPreferences.getStringPref(
            "pk_pelnetix_insp_end_status", ""
        )

        if (endStatus.isNotBlank()) return Json.decodeFromString(CodeDesc.serializer(), endStatus)
        return null
    }

    /**
     * Only items with status COMPLETE and the inspection related type are returned; conversion and
     * deletion both use this list as the set of known local inspections.
     */
    override fun findAllPelnetixInspections(): List<DomainItem> {
        return workDatabase.domainItemQueries
            .findByRelatedItemTypeAndStatus(
                INSPECTION_RELATED_ITEM_TYPE, Status.COMPLETE.toString()
            ).executeAsList()
    }

    /**
     * Runs the query on the IO dispatcher and returns deleted GeoServices children whose parent is
     * an inspection.
     */
    override suspend fun findDeletedChildDomainItemFromInspections(): List<DomainItem> {
        return withContext(Dispatchers.IO) {
            workDatabase.domainItemQueries.findDeletedAssociatedAssetsWithRelatedItemTypeOf(
                "GeoServices", INSPECTION_RELATED_ITEM_TYPE
            ).executeAsList()
        }
    }

    /**
     * Queries deleted work activities under inspections for each of the three related item types
     * and joins the results into one list.
     */
    override suspend fun findUnlinkedChildDomainItemFromInspections(): List<DomainItem> {
        return withContext(Dispatchers.IO) {
            // The three queries share one transaction, so they all read the same database state.
            workDatabase.transactionWithResult {
                setOf(
                    INSPECTION_RELATED_ITEM_TYPE,
                    WORKORDER_RELATED_ITEM_TYPE,
                    SERVICEREQUEST_RELATED_ITEM_TYPE
                ).flatMap { relatedItemType ->
                    workDatabase.domainItemQueries.findDeletedWorkActivitiesWithRelatedItemTypeOf(
                        relatedItemType,
                        INSPECTION_RELATED_ITEM_TYPE
                    )
                        .executeAsList()
                }
            }
        }
    }

    /**
     * Column names are the enum constant names, in declaration order.
     */
    override fun getInspectionAttributeColumns(): List<String> = InspectionAllAttributes.values().map { it.name }

    /**
     * Returns the work order status of the first parent item; with no parent it falls back to the
     * code of the stored start status, and to an empty string when neither exists.
     */
    override fun getParentInspectionStatus(asset: DomainItemData): String {
        val parentDomainItems = workDatabase.domainItemQueries.findParents(asset.internalid)
            .executeAsList()
        if (parentDomainItems.isNotEmpty()) {
            // When several parents exist, only the first returned by findParents is used, and a
            // missing status becomes an empty string.
            val parentItem = parentDomainItems.first()
            return parentItem.toDomainItemData().get(DomainItemUtil.Property.workOrderStatus.columnName())?.toString() ?: ""
        }

        // The key read here is the start-status key, so a parentless asset reports the status an
        // inspection starts in.
        val completeStatusJSON = userPreferences.getStringPref(
            "pk_pelnetix_insp_start_status", ""
        )

        // This checks isNotEmpty rather than isNotBlank, so a value made only of whitespace still
        // reaches the JSON decoder.
        if (completeStatusJSON.isNotEmpty()) {
            val completeStatusCodeDesc = Json.decodeFromString(CodeDesc.serializer(), completeStatusJSON)
            return completeStatusCodeDesc.code ?: ""
        }
        return ""
    }

    /**
     * Maps a status code to an image name through its status group; MOBILE_FAILED and any other
     * group fall to the else branch and get the not-started image.
     */
    fun getPelnetixInspectionStatusImageFilename(inspectionStatus: String?): String {
        return when (getPelnetixInspectionStatusGroup(inspectionStatus)) {
            MOBILE_NOT_STARTED -> "asset_status_notstarted"
            MOBILE_STARTED -> "asset_status_inprogress"
            MOBILE_COMPLETED -> "asset_status_completed"
            else -> "asset_status_notstarted"
        }
    }

    /**
     * Groups a status by keyword after trimming and upper-casing it. The checks run in order and
     * the first match wins: "Reopened" holds OPEN and becomes MOBILE_NOT_STARTED, "Completed"
     * holds COMP and becomes MOBILE_COMPLETED, "FAILED" becomes MOBILE_FAILED, and null or "In
     * Progress" becomes MOBILE_STARTED.
     */
    override fun getPelnetixInspectionStatusGroup(statusCode: String?): DomainItemStatusGroupData.Name {
        when {
            // Locale.ROOT keeps upper-casing independent of the device language, and a null code
            // makes each check false.
            statusCode?.trim()?.uppercase(Locale.ROOT)?.contains("OPEN") ?: false -> {
                return MOBILE_NOT_STARTED
            }

            // Any one of COMP, FINISH or SUBMITTED means completed; this is tested before FAIL, so
            // a code holding both COMP and FAIL is grouped as completed.
            statusCode?.trim()?.uppercase(Locale.ROOT)?.contains("COMP") ?: false || statusCode?.trim()
                ?.uppercase(
                    Locale.ROOT
                )?.contains("FINISH") ?: false || statusCode?.trim()
                ?.uppercase(Locale.ROOT)?.contains("SUBMITTED") ?: false -> {
                return MOBILE_COMPLETED
            }

            statusCode?.trim()?.uppercase(Locale.ROOT)?.contains("FAIL") ?: false -> {
                return MOBILE_FAILED
            }

            else -> {
                return MOBILE_STARTED
            }
        }
    }

    /**
     * Stamps the map with the inspector login name, the inspector sid and the current time, and
     * overwrites any values already stored under those keys; a null map is left alone.
     */
    override fun updateOnInspectionCompleteStatus(valueJsonMap: MutableMap<String, JsonElement>?) {
        valueJsonMap?.put(
            "inspectedBy",
            Json.encodeToJsonElement(
                String.serializer(),
                userPreferences.getStringPref(
                    "pk_cw_employee_login_name"
                )
            )
        )
        valueJsonMap?.put(
            "inspectedBySid",
            Json.encodeToJsonElement(
                String.serializer(),
                userPreferences.getStringPref(
                    "pk_cw_employee_sid"
                )
            )
        )
        // The time is cut to whole seconds before it is encoded as an Instant.
        valueJsonMap?.put(
            "inspDate",
            Json.encodeToJsonElement(Instant.serializer(), Clock.System.now().truncateToSeconds())
        )
    }

    /**
     * Builds one domain item for each inspection, in input order. Comments, labor costs and
     * equipment costs are looked up by the inspection id and are attached only when present and
     * non-empty. queryId decides whether a newly seen item gets the flag reserved for the default
     * user query.
     */
    override fun convertPelnetixInspectionsToDomainItems(
        userId: String,
        inspections: List<InspectionBase>,
        comments: Map<String, String>,
        relatedBaseUrl: String,
        laborCostMap: Map<Int, List<InspectionLaborCost>>,
        equipmentCostMap: Map<Int, List<InspectionEquipmentCost>>,
        queryId: Int?
    ): List<DomainItem> {
        info("Converting pelnetix inspections to domain items, totalInspections : ${inspections.size}")

        val domainItems: MutableList<DomainItem> = mutableListOf()
        // The template-to-type lookup is built once per batch instead of once per inspection; keys
        // are the template ids as Long, so the Int template id of each inspection is widened
        // before lookup.
        val templateIdToDomainItemTypeId =
            configDatabase.cWInspectionTemplateQueries.selectAll()
                .executeAsList()
                .associateBy({ it.inspTemplateId }, { it.domainItemTypeId })
        val resolutionDomainValues =
            configDatabase.domainValueQueries.getDomainValuesByDomainName(PELNETIX_INSPECTION_RESOLUTION_DOMAIN_KEY)
                .executeAsList()
        // Loaded once, so every inspection in the batch is matched against the same snapshot of
        // local items.
        val localInspections = findAllPelnetixInspections()
        inspections.forEach { inspection ->
            val inspectionId = inspection.inspectionId.toString()
            // The minimum date stands for an unset inspection date
            if (inspection.inspDate == "0001-01-01T00:00:00") inspection.inspDate = ""

            // A match by external id makes the conversion update the local item in place instead
            // of creating a duplicate.
            val existingDomainItem = localInspections.firstOrNull { it.externaldomainitemid == inspectionId }
            // Every serialized field of the inspection becomes an entry in values_json, and the
            // extra keys are then added or overridden.
            val valuesMap = Json.encodeToJsonElement(
                InspectionBase.serializer(), inspection
            ).jsonObject.toMutableMap()
            valuesMap["inspectionTemplate"] = JsonPrimitive(inspection.inspTemplateId)
            valuesMap["resolution"] = JsonPrimitive(
                getResolutionCode(
                    resolutionDomainValues,
                    inspection
                )
            )
            // The links append the inspection id to the configured base URL; for id 42 the edit
            // link ends in apps/respond/inspection/edit/42.
            valuesMap["cw_url"] =
                JsonPrimitive(UnityApiConfiguration.pelnetixBaseURL + "apps/respond/inspection/edit/" + inspectionId)
            valuesMap["cw_elm_url"] =
                JsonPrimitive(UnityApiConfiguration.pelnetixBaseURL + "apps/respond/inspection/edit/" + inspectionId + "/elm;type=insp")
            // The work order status attribute is dropped from the values map built from the
            // inspection.
            valuesMap.remove(InspectionAllAttributes.work_order_status.maintainApiName)

            // Existing items keep their internal id, and new ones draw the next value from
            // Sequence.
            val domainItemId = existingDomainItem?.internalid ?: Sequence.nextVal
            // A template with no mapping leaves the type id null, and it is passed on as an empty
            // string.
            val domainItemTypeId = templateIdToDomainItemTypeId[inspection.inspTemplateId?.toLong()]
            // An inspection without a status is stored with status id "-1".
            val domainItemStatusId = inspection.status ?: "-1"
            val x = inspection.inspX
            val y = inspection.inspY
            // The spatial reference falls back to PELNETIX_DEFAULT_SPATIAL_REFERENCE_ID when no
            // preference is stored.
            val wkId = PrefUtils(false).getLongPref("pk_pelnetix_spatial_reference_id", PELNETIX_DEFAULT_SPATIAL_REFERENCE_ID.toLong())
            // Geometry is built only when both coordinates are present; otherwise the item carries
            // no geometry.
            val mapGeometry = if (x != null && y != null) {
                MapGeometry.create(
                    Point(x, y),
                    SpatialReference.create(wkId.toInt())
                )
            } else {
                null
            }

            // The boolean passed fifth is true only for an item with no local match that arrives
            // under AllActivitySync.DEFAULT_USER_QUERY_ID.
            @Suppress("UNCHECKED_CAST")
            val domainItem = mainDomainItem(
                domainItemId,
                0L,
                domainItemTypeId ?: "",
                domainItemStatusId,
                existingDomainItem == null && queryId == AllActivitySync.DEFAULT_USER_QUERY_ID,
                "COMPLETE",
                "SYNCED",
                userId,
                mapGeometry?.formatJsonGeometry(),
                inspectionId,
                address_id = -1L,
                notes = inspection.text1,
                creationdate = inspection.initiateDate?.let { it.isoStringToEpochMillis() },
                lastupdated = inspection.dateSubmitTo?.let { it.isoStringToEpochMillis() },
                assignedtouser_id = userId,
                server_id = inspectionId,
                values_json = ValuesJson(valuesMap as MutableMap<String?, JsonElement?>),
                displaytype = inspection.entityType,
                displayname = inspectionId,
                externaldomainitemurl = relatedBaseUrl,
                externaldomainitemid = inspectionId,
                relateditemtype = INSPECTION_RELATED_ITEM_TYPE,
                requires_user_action = true
            )

            // Metadata sent by the server is converted to the latest position format and takes
            // precedence over metadata built from coordinates.
            val jsonPositionMetaData = inspection.metadata?.let { dataJsonString ->
                parseToLatestPositionMetaDataFormat(dataJsonString)
            }
            if (jsonPositionMetaData != null) {
                DomainItemDataHelper.setValueForKey("metadata", jsonPositionMetaData, domainItem.values_json)
            } else if (x != null || y != null) {
                // Without server metadata, the position metadata is built from the raw coordinates
                // and the spatial reference id. With only one coordinate present, mapGeometry is
                // null, so the missing value and the geometry field are written as the text null.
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
                                            "geometry": "${mapGeometry?.formatJsonGeometry()}"
                                        }
                                    """.trimIndent(), domainItem.values_json)
            }
            // Blank comments are skipped, so an existing comments key is not overwritten with an
            // empty entry.
            comments[inspectionId]?.takeIf { it.isNotBlank() }?.let {
                setInspectionComments(domainItem, it)
            }

            // Cost maps are keyed by the numeric inspection id, not by its string form.
            laborCostMap[inspection.inspectionId]?.takeIf { it.isNotEmpty() }?.let {
                domainItem.setInspectionLaborCosts(it)
            }

            equipmentCostMap[inspection.inspectionId]?.takeIf { it.isNotEmpty() }?.let {
                domainItem.setInspectionEquipmentCosts(it)
            }

            domainItems.add(domainItem)
        }
        return domainItems
    }

    /**
     * Builds one GeoServices child item for each inspection that names a feature, then prunes
     * stale children tied to the same attribute. When assetToInspectAttribute is null, nothing is
     * built and nothing is pruned.
     */
    override fun convertPelnetixInspectionsToAssociatedAssets(
        userId: String,
        inspections: List<InspectionBase>,
        assetToInspectAttribute: AttributeDefinition?,
        relatedBaseUrl: String,
        queryId: Int?
    ): List<DomainItem> {
        val domainItems: MutableList<DomainItem> = mutableListOf()
        // Only inspections with a non-blank feature type and a featureId other than 0 count as
        // having a child asset.
        assetToInspectAttribute?.let { attribute ->
            val inspectionsWithChildAsset = inspections.filter { !it.featureType.isNullOrBlank() }
                .filter { it.featureId != 0 }
            val templateIdToDomainItemTypeId =
                configDatabase.cWInspectionTemplateQueries.selectAll()
                    .executeAsList()
                    .associateBy({ it.inspTemplateId }, { it.domainItemTypeId })

            inspectionsWithChildAsset.forEach { inspection ->
                val domainItemTypeId = templateIdToDomainItemTypeId[inspection.inspTemplateId?.toLong()]
                // Child types come from the config link between the parent type and the attribute;
                // an unmapped template gives an empty set.
                val childDomainItemTypeIds: Set<String> = domainItemTypeId?.let {
                    ConfigDatabaseUtil.getChildDomainItemTypeIds(
                        it,
                        attribute.id
                    )
                } ?: linkedSetOf()
                // When several child types are configured, only the first is used.
                val childDomainItemTypeId: String? = childDomainItemTypeIds.firstOrNull()
                // An inspection is skipped when either the parent or the child type cannot be
                // resolved.
                if (domainItemTypeId != null && childDomainItemTypeId != null) {
                    val associatedDomainItem: DomainItem = makeChildDomainItem(
                        domainItemTypeId, userId, inspection, relatedBaseUrl, childDomainItemTypeId
                    )
                    domainItems.add(associatedDomainItem)
                }
            }
            // The cleanup gets the filtered list, so a parent whose inspection no longer names a
            // feature has its child removed.
            validateAndRemoveChildItems(inspectionsWithChildAsset, attribute.id, queryId)
        }
        return domainItems
    }

    /**
     * Builds the GeoServices child for one inspection and reuses the internal id of the
     * GeoServices child already under the local parent inspection, if there is one.
     */
    private fun makeChildDomainItem(
        parentDomainItemTypeId: String,
        userId: String,
        inspection: InspectionBase,
        relatedBaseUrl: String,
        childDomainItemTypeId: String
    ): DomainItem {
        val inspectionId = inspection.inspectionId.toString()

        // Missing coordinates default to 0.0, so this child always carries a geometry, unlike the
        // parent item.
        val x = inspection.inspX ?: 0.0
        val y = inspection.inspY ?: 0.0

        val wkId = PrefUtils(false).getLongPref("pk_pelnetix_spatial_reference_id", PELNETIX_DEFAULT_SPATIAL_REFERENCE_ID.toLong())
        val mapGeometry = MapGeometry.create(
            Point(x, y),
            SpatialReference.create(wkId.toInt())
        )

        // The asset link is built from the entity type and sid; null values appear in it as the
        // text null.
        val url =
            "${UnityApiConfiguration.pelnetixBaseURL}apps/respond/gis/asset-details?EntityType=${inspection.entityType}&EntitySids=${inspection.entitySid}"
        val valuesMap = mutableMapOf<String?, JsonElement?>(
            "entityUid" to JsonPrimitive(inspection.entityUid ?: ""), "entitySid" to JsonPrimitive(
                inspection.entitySid ?: 0
            ), "entityType" to JsonPrimitive(
                inspection.entityType ?: ""
            ), "featureUid" to JsonPrimitive(
                inspection.featureUid ?: ""
            ), "featureId" to JsonPrimitive(
                inspection.featureId ?: 0
            ), "featureType" to JsonPrimitive(
                inspection.featureType ?: ""
            ), "cw_url" to JsonPrimitive(url), "parentDomainItemTypeId" to JsonPrimitive(
                parentDomainItemTypeId
            )
        )
        // Both the given base URL and its form with a trailing slash go to the query, so the
        // parent is found whichever form was stored.
        val cleanSourceName =
            if (relatedBaseUrl.endsWith("/")) relatedBaseUrl else "$relatedBaseUrl/"

        // safeExecuteAsOneOrNull from DatabaseUtil gives null when no single parent is found, and
        // then a new id is used.
        val parentInspectionDomainItem = with(DatabaseUtil) {
            workDatabase.domainItemQueries
                .findByRelatedIdAndBaseUrlAndStatus(
                    inspectionId,
                    "COMPLETE",
                    relatedBaseUrl,
                    cleanSourceName
                ).safeExecuteAsOneOrNull()
        }

        info("MakeChildDomainItem InspectionId - $inspectionId - ParentDomainItem ${parentInspectionDomainItem?.internalid}")
        // Only a child with related type GeoServices is reused; other children of the parent are
        // ignored.
        val existingDomainItem: DomainItem? = parentInspectionDomainItem?.let {
            workDatabase.domainItemQueries.findChildrenByDomainItemId(it.internalid)
                .executeAsList()
                .takeIf { items -> items.isNotEmpty() }
                ?.let { children ->
                    children.firstOrNull { child ->
                        child.relateditemtype == "GeoServices"
                    }
                }
        }

        // The external id joins the inspection id, feature type and feature id; inspection 42 with
        // feature Pipe 7 gives "42:Pipe:7".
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
            inspectionId,
            address_id = 0L,
            notes = inspection.text1,
            assignedtouser_id = userId,
            values_json = ValuesJson(valuesMap),
            displaytype = inspection.entityType,
            displayname = "#" + inspection.entityUid,
            externaldomainitemurl = inspection.featureType,
            externaldomainitemid = inspectionId + ":" + inspection.featureType + ":" + inspection.featureId,
            relateditemtype = "GeoServices",
            relateditemid1 = getRelatedItemId1(inspection),
            requires_user_action = true
        )
    }

    /**
     * Joins entity type and sid with a slash, e.g. "WMAIN" and 15 give "WMAIN/15".
     */
    private fun getRelatedItemId1(inspection: InspectionBase): String {
        return inspection.entityType + "/" + inspection.entitySid
    }

    /**
     * Stores the comment as a one-element list marked SYNCED, replacing whatever cw_comments_json
     * held before.
     */
    private fun setInspectionComments(domainItem: DomainItem, comment: String) {
        val commentsJsonList = mutableListOf<CommentsJson>()
        val commentsJson = CommentsJson()
        commentsJson.comment = comment
        commentsJson.commentStatus = ChildAttributeStatus.SYNCED.toString()
        commentsJsonList.add(commentsJson)

        val commentsElement =
            json.encodeToJsonElement(ListSerializer(CommentsJson.serializer()), commentsJsonList)
        DomainItemDataHelper.setValueForKey("cw_comments_json", commentsElement, domainItem.values_json)
    }

    /**
     * Deletes local completed inspections, with their deletable activity children, that are
     * missing from the given server id list.
     */
    override fun validateAndRemoveInspections(inspectionIds: List<Int>) {
        val localDomainItems = findAllPelnetixInspections()
        // Unsynced local items and items without an external id are never candidates; external ids
        // are read as integers.
        val localInspectionIds = localDomainItems.filter { it.sync_status != "UNSYNCED" && it.externaldomainitemid != null }
            .mapNotNull { it.externaldomainitemid?.toInt() }

        // An empty server list deletes every candidate. Otherwise it is a set difference: local
        // [1, 2, 3] with server [2] gives [1, 3].
        val deletableInspectionIds = if (inspectionIds.isEmpty()) {
            localInspectionIds
        } else {
            localInspectionIds - inspectionIds
        }

        info("deletable inspection ids $deletableInspectionIds ")
        if (deletableInspectionIds.isNotEmpty()) {
            // The deletable ids are mapped back to internal ids so that child lookups and deletion
            // use local keys.
            val deletableParentDomainItems = localDomainItems.filter { it.externaldomainitemid?.toInt() in deletableInspectionIds }.map { it.internalid }

            // Each parent is listed after its own children, and all ids go to a single tree
            // deletion.
            val allDeletableIds = deletableParentDomainItems.flatMap { domainItemId ->
                val childIds = workDatabase.domainItemQueries
                    .findDeletableActivityChildIdsByParent(domainItemId)
                    .executeAsList()

                childIds + domainItemId
            }
            workDatabase.deleteDomainItemTree(allDeletableIds, Status.COMPLETE)
        }
    }

    /**
     * Removes GeoServices children linked through the given attribute whose parent inspection is
     * not in the current batch, limited to parents covered by the current query.
     */
    private fun validateAndRemoveChildItems(
        inspectionsWithChildAsset: List<InspectionBase>,
        assetToInspectAttribute: String,
        queryId: Int?
    ) {
        // Relationships are found by the parent attribute definition id, so only children created
        // for this attribute are considered.
        val domainItemRelationships = workDatabase.domainItemRelationshipQueries
            .findChildIdsByParentAttributeDefinitionId(listOf(assetToInspectAttribute))
            .executeAsList()

        var parentDomainItems = workDatabase.domainItemQueries.findByInternalIds(domainItemRelationships.map { it.parentDomainItem })
            .executeAsList()

        // With a query id, only parents whose inspection appears in that query's stored results
        // are kept, so items from other queries are not touched.
        if (queryId != null) {
            val inspectionsToBeDeleted = workDatabase.cWInspectionQueryResultsQueries.findByQueryId(queryId.toLong())
                .executeAsList()
            val cwInspectionQueryResults = inspectionsToBeDeleted.map { it.inspectionId.toString() }
            parentDomainItems = parentDomainItems.filter { domainItem ->
                domainItem.externaldomainitemid != null &&
                    cwInspectionQueryResults.any { it == domainItem.externaldomainitemid }
            }
        } else {
            // Without a query id, the kept parents are those whose inspection appears in no stored
            // query result.
            val cwInspectionQueryResults = workDatabase.cWInspectionQueryResultsQueries.selectAll()
                .executeAsList()
                .map { it.inspectionId }
            parentDomainItems = parentDomainItems.filter { domainItem ->
                domainItem.externaldomainitemid != null &&
                    !cwInspectionQueryResults.contains(domainItem.externaldomainitemid.toLong())
            }
        }

        // Parents in DRAFT status are never pruned.
        val parentLocalInspectionIds = parentDomainItems.filter { it.externaldomainitemid != null && it.status != "DRAFT" }
            .map { it.externaldomainitemid?.toInt() }
        // A parent is stale when its inspection id is missing from the batch; for parents [5, 6]
        // and batch [6], only 5 is deletable.
        val deletableIds = parentLocalInspectionIds - inspectionsWithChildAsset.map { it.inspectionId }.toHashSet()

        info("deletable child ids $deletableIds")

        if (deletableIds.isNotEmpty()) {
            val deletableParentDomainItems = parentDomainItems
                .filter { it.externaldomainitemid?.toInt() in deletableIds }
                .map { it.internalid }
            val deletableChild = domainItemRelationships.filter { it.parentDomainItem in deletableParentDomainItems }

            val deletableChildIds = deletableChild.map { it.childDomainItem }
            // The child trees are deleted first, then the relationship rows of each distinct
            // parent, by parent id.
            workDatabase.deleteDomainItemTree(deletableChildIds, Status.COMPLETE)
            val affectedParentIds = deletableChild.map { it.parentDomainItem }.distinct()
            affectedParentIds.forEach { parentId ->
                workDatabase.domainItemRelationshipQueries.deleteByParentDomainItem(parentId)
            }
        }
    }

    /**
     * Writes num1 to num5 from the inspection after passing each value through
     * UniversalCustomFieldsConfig.validateAndSetNumFieldValue.
     */
    private fun setUniversalCustomFieldsNumValues(domainItem: DomainItem, inspection: InspectionBase) {
        DomainItemDataHelper.setValueForKey("num1", JsonPrimitive(UniversalCustomFieldsConfig.validateAndSetNumFieldValue(inspection.num1)), domainItem.values_json)
        DomainItemDataHelper.setValueForKey("num2", JsonPrimitive(UniversalCustomFieldsConfig.validateAndSetNumFieldValue(inspection.num2)), domainItem.values_json)
        DomainItemDataHelper.setValueForKey("num3", JsonPrimitive(UniversalCustomFieldsConfig.validateAndSetNumFieldValue(inspection.num3)), domainItem.values_json)
        DomainItemDataHelper.setValueForKey("num4", JsonPrimitive(UniversalCustomFieldsConfig.validateAndSetNumFieldValue(inspection.num4)), domainItem.values_json)
        DomainItemDataHelper.setValueForKey("num5", JsonPrimitive(UniversalCustomFieldsConfig.validateAndSetNumFieldValue(inspection.num5)), domainItem.values_json)
    }

    /**
     * Accepts the resolution as a domain value id or as a description and returns the id. A
     * description "Passed" with id "PASS" returns "PASS", and no match or a null list returns an
     * empty string.
     */
    private fun getResolutionCode(
        resolutionDomainValues: List<DomainValue>?,
        inspection: InspectionBase
    ): String {
        return resolutionDomainValues?.find {
            it.id == inspection.resolution || it.description == inspection.resolution
        }?.id ?: ""
    }

    /**
     * Items whose related type is an inspection, work order or service request use their own type
     * id. Other items, such as GeoServices children, use the parent type id stored in their
     * content. The result is true only when the cache maps that type to PELNETIX_INSPECTION.
     */
    override fun isParentPelnetixInspection(childDomainItem: DomainItemData): Boolean {
        val relatedType = childDomainItem.relateditemtype
        val parentDomainItemTypeId = if (isRelatedPelnetixAssetItem(relatedType)) {
            childDomainItem.domainitemtype_id
        } else {
            childDomainItem.get("parentDomainItemTypeId")
        }
        // A type id that is missing or not a String, such as a stored JSON element, gives false.
        return if (parentDomainItemTypeId != null && parentDomainItemTypeId is String) {
            val domainItemTypeSource =
                configCacheInterface.pelnetixDomainItemTypeSourceCache.get(parentDomainItemTypeId)
            if (domainItemTypeSource == PelnetixDomainItemSource.PELNETIX_INSPECTION) {
                return true
            } else {
                return false
            }
        } else {
            return false
        }
    }

    /**
     * True only for the inspection, work order and service request related types; any other value,
     * null included, gives false.
     */
    private fun isRelatedPelnetixAssetItem(relatedItemType: String?): Boolean {
        return relatedItemType == INSPECTION_RELATED_ITEM_TYPE ||
        relatedItemType == WORKORDER_RELATED_ITEM_TYPE ||
        relatedItemType == SERVICEREQUEST_RELATED_ITEM_TYPE
    }
}
