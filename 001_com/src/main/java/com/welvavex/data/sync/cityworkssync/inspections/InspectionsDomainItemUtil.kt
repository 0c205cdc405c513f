/*
 * Converts inspection records from the Pelnetix API into local DomainItem rows and deletes local
 * rows the server no longer returns. The parent conversion makes one item per inspection, keeps
 * the internal id of an existing local item by matching externaldomainitemid, and adds metadata,
 * comments and costs. The child-asset conversion makes one extra item for each inspection with a
 * feature whose template has a child type, then prunes stale child items. Both map template ids to
 * domain item type ids through the config database. The conversion methods return lists without
 * inserting them, while the validate methods delete rows directly.
 */
package com.welvavex.data.sync.cityworkssync.inspections

import com.esri.core.geometry.Point
import com.esri.core.geometry.SpatialReference
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.PrefUtils
import com.welvavex.data.Sequence
import com.welvavex.data.UserPrefUtils
import com.welvavex.data.WorkDatabaseUtil
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.parseToLatestPositionMetaDataFormat
import com.welvavex.data.repository.domainitem.DomainItemData
import com.welvavex.data.repository.domainitem.DomainItemDataHelper.Companion.set
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData
import com.welvavex.data.repository.domainitem.DomainItemUtil
import com.welvavex.data.repository.domainitem.Status
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.repository.domainitem.mainDomainItem
import com.welvavex.data.repository.domainitem.toDomainItemData
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.repository.util.json
import com.welvavex.data.repository.util.truncateToSeconds
import com.welvavex.data.sync.cityworkssync.INSPECTION_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.SERVICEREQUEST_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.WORKORDER_RELATED_ITEM_TYPE
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.data.repository.attributedefinition.ChildAttributeStatus
import com.welvavex.data.sync.cityworkssync.InspectionAllAttributes
import com.welvavex.data.sync.cityworkssync.UniversalCustomFieldsConfig
import com.welvavex.data.sync.cityworkssync.costs.domainitem.setInspectionEquipmentCosts
import com.welvavex.data.sync.cityworkssync.costs.domainitem.setInspectionLaborCosts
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
import tables.DomainItem
import tables.forms.AttributeDefinition
import tables.forms.DomainValue

import java.util.Locale

import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

import unnamed.PLATFORM_NAME

/**
 * Holds the credentials service, which supplies the inspector name and sid, and the config cache,
 * which maps domain item type ids to a Pelnetix source; the config and work databases are injected
 * lazily through DbClient.
 */
class InspectionsDomainItemUtil(val credentialsService: CredentialsServiceInterface,
                                private val configCacheInterface: ConfigCacheInterface) :
    InspectionsDomainItemUtilInterface, DbClient {

    /**
     * Read-only here: holds inspection templates, which give each template's domain item type id,
     * and the resolution domain values.
     */
    private val configDatabase by injectDB<ConfigDatabase>()
    /**
     * Holds the DomainItem and relationship rows that these methods read, match against and
     * delete.
     */
    private val workDatabase by injectDB<WorkDatabase>()
    /**
     * The preference holds a CodeDesc encoded as JSON; a blank or missing preference gives null
     * rather than a decode attempt.
     */
    override fun getInspectionStartStatus(): CodeDesc? {
        val startStatus = UserPrefUtils.getStringPref(
            "pk_pelnetix_insp_start_status", "")
        return if (startStatus.isNotBlank()) {
            Json.decodeFromString(CodeDesc.serializer(),startStatus)
        }
        else {
            null
        }
    }

    /**
     * Same as the start status, but read from the end-status preference; blank gives null.
     */
    override fun getInspectionCompleteStatus(): CodeDesc? {
        val endStatus = UserPrefUtils.getStringPref(
                "pk_pelnetix_insp_end_status", "")
        return if (endStatus.isNotBlank()) Json.decodeFromString(CodeDesc.serializer(), endStatus) else null
    }

    /**
     * Returns every local inspection item whose status is COMPLETE, whatever its sync_status;
     * callers filter further where needed.
     */
    override fun findAllPelnetixInspections(): List<DomainItem> = workDatabase.domainItemQueries
        .findByRelatedItemTypeAndStatus(
                INSPECTION_RELATED_ITEM_TYPE, Status.COMPLETE.toString()
        ).executeAsList()

    /**
     * The column list follows the declaration order of InspectionAllAttributes.
     */
    override fun getInspectionAttributeColumns(): List<String> =
        InspectionAllAttributes.values().map { it.name }

    /**
     * Returns the work order status of the first parent found; with no parent it falls back to the
     * code of the stored start status, and it gives an empty string when neither exists or the
     * code is null.
     */
    override fun getParentInspectionStatus(asset: DomainItemData): String {
        val parentDomainItems =
            workDatabase.domainItemQueries.findParents(asset.internalid).executeAsList()
        if (parentDomainItems.isNotEmpty()) {
            // Only the first parent is consulted when an asset has several.
            return toDomainItemData(parentDomainItems[0])[DomainItemUtil.Property.workOrderStatus.columnName()]?.toString() ?: ""
        } else {
            // This reads the start-status preference, so an orphan asset reports the configured
            // start code.
            val completeStatusJSON =
                UserPrefUtils.getStringPref("pk_pelnetix_insp_start_status", "")
            if (completeStatusJSON.isNotEmpty()) {
                val completeStatusCodeDesc =
                    Json.decodeFromString(CodeDesc.serializer(),completeStatusJSON)
                return completeStatusCodeDesc.code ?: ""
            }
        }
        return ""
    }

    /**
     * Status codes without a matching branch, MOBILE_FAILED included, get the not-started image.
     */
    fun getPelnetixInspectionStatusImageFilename(inspectionStatus: String?): String {
        val statusGroup = getPelnetixInspectionStatusGroup(inspectionStatus)
        when (statusGroup) {
            DomainItemStatusGroupData.Name.MOBILE_NOT_STARTED -> return "asset_status_notstarted"
            DomainItemStatusGroupData.Name.MOBILE_STARTED -> return "asset_status_inprogress"
            DomainItemStatusGroupData.Name.MOBILE_COMPLETED -> return "asset_status_completed"
            else -> return "asset_status_notstarted"
        }
    }

    /**
     * Matches substrings in a fixed order, so earlier checks win. For example, " reopened "
     * becomes "REOPENED" and maps to not started because OPEN is tested first, and "FAILED COMP"
     * maps to completed because COMP is tested before FAIL.
     */
    override fun getPelnetixInspectionStatusGroup(statusCode: String?): DomainItemStatusGroupData.Name {
        if (!statusCode.isNullOrEmpty()) {
            // Locale.ROOT keeps uppercasing independent of the device locale.
            val code = statusCode.trim().uppercase(Locale.ROOT)
            if (code.contains("OPEN")) {
                return DomainItemStatusGroupData.Name.MOBILE_NOT_STARTED
            } else if (code.contains("COMP") || code.contains("FINISH") || code.contains("SUBMITTED")) {
                return DomainItemStatusGroupData.Name.MOBILE_COMPLETED
            } else if (code.contains("FAIL")) {
                return DomainItemStatusGroupData.Name.MOBILE_FAILED
            }
        }
        // Null, empty and unrecognised codes such as "INPROG" all fall through to MOBILE_STARTED.
        return DomainItemStatusGroupData.Name.MOBILE_STARTED
    }

    /**
     * A null map is left untouched. Otherwise the inspector login name, sid and inspection date
     * are set, and any earlier values under these keys are overwritten.
     */
    override fun updateOnInspectionCompleteStatus(
        valueJsonMap: MutableMap<String, JsonElement>?
    ) {
        valueJsonMap?.put(
            "inspectedBy",
            JsonPrimitive(credentialsService.pelnetixEmployeeLoginName)
        )
        valueJsonMap?.put(
            "inspectedBySid",
            JsonPrimitive(credentialsService.pelnetixEmployeeSid)
        )
        // The timestamp is cut to whole seconds before being turned into a string.
        valueJsonMap?.put(
            "inspDate",
            JsonPrimitive(truncateToSeconds(Clock.System.now()).toString())
        )
    }

    /**
     * Builds one parent DomainItem per inspection in input order, so the item for inspection i is
     * at index i. comments is keyed by the inspection id as a string, while both cost maps are
     * keyed by the integer inspection id.
     */
    override fun convertPelnetixInspectionsToDomainItems(
        userId: String,
        inspections: List<InspectionBase>,
        comments: Map<String, String>,
        relatedBaseUrl: String,
        laborCostMap: Map<Int,List<InspectionLaborCost>>,
        equipmentCostMap: Map<Int,List<InspectionEquipmentCost>>,
        queryId: Int?
    ): List<DomainItem> {
        info("Converting pelnetix inspections to domain items, totalInspections : ${inspections.size}")

        val domainItems: ArrayList<DomainItem> = arrayListOf()
        // The lookup is built once per call rather than per inspection. Templates with no row give
        // a null type id, which is stored as an empty string below.
        val templateIdToDomainItemTypeId = configDatabase.cWInspectionTemplateQueries.selectAll()
                .executeAsList().associate { it.inspTemplateId to it.domainItemTypeId }

        // These values back getResolutionCode, which turns a resolution given as either code or
        // description into a code.
        val resolutionDomainValues = configDatabase.domainValueQueries.
            getDomainValuesByDomainName("cw_ct_inspreso").executeAsList()

        // Loaded once before the loop, so two inspections with the same id in one call both match
        // the same pre-existing row, and neither matches an item created earlier in the same loop.
        val localInspections = findAllPelnetixInspections()
        inspections.forEach { inspection ->
            val inspectionId = inspection.inspectionId.toString()
            // This exact date string is blanked so that it is not stored as an inspection date.
            if (inspection.inspDate == "0001-01-01T00:00:00") {
                inspection.inspDate = ""
            }
            val existingDomainItem = localInspections.firstOrNull {
                it.externaldomainitemid == inspectionId
            }

            // Starts values_json from every serialized InspectionBase field, then adds or
            // overrides the derived keys below.
            val valuesMap =
                Json.encodeToJsonElement(InspectionBase.serializer(), inspection).jsonObject
                    .toMutableMap()
            // The template id is stored as an Int; a null template id becomes a JSON null
            // primitive.
            valuesMap["inspectionTemplate"] =
                JsonPrimitive(inspection.inspTemplateId?.toInt())
            // Empty string when no resolution domain value matches.
            valuesMap["resolution"] =
                JsonPrimitive(getResolutionCode(resolutionDomainValues, inspection))
            // Both links join the configured base URL with the inspection id; for id 42 the first
            // ends in "inspection/edit/42" and the second adds "/elm;type=insp".
            valuesMap["cw_url"] =
                JsonPrimitive(UnityApiConfiguration.getPelnetixBaseURL() + "apps/respond/inspection/edit/$inspectionId")
            valuesMap["cw_elm_url"] =
                JsonPrimitive(UnityApiConfiguration.getPelnetixBaseURL() + "apps/respond/inspection/edit/$inspectionId" + "/elm;type=insp")

            // The work order status key is removed from the serialized map, so values_json does
            // not carry it.
            valuesMap.remove(InspectionAllAttributes.work_order_status.maintainApiName)


            // Reusing the existing internalid lets the returned item replace the local row instead
            // of duplicating it; new inspections take the next sequence value.
            val domainItemId = existingDomainItem?.internalid ?: Sequence.getNextVal()
            val domainItemTypeId = templateIdToDomainItemTypeId[inspection.inspTemplateId?.toLong()]
            // A missing server status is stored as "-1".
            val domainItemStatusId = inspection.status ?: "-1"
            val inspX = inspection.inspX
            val inspY = inspection.inspY

            // Spatial reference id for the inspection point, read from preferences with 102100 as
            // the default.
            val wkId = PrefUtils(false).getLongPref("pk_pelnetix_spatial_reference_id",102100L)

            // Geometry is built only when both coordinates are present; with either one missing,
            // geom is null.
            val geometry : MapGeometry? = if (inspX != null && inspY != null) MapGeometry.create(
                Point(inspX,inspY),
                SpatialReference.create(wkId.toInt())
            ) else null
            // An item counts as new only when no local match exists and queryId is exactly -1; a
            // null queryId or any other value gives false. The values map is cast to nullable key
            // and value types for ValuesJson.
            @Suppress("UNCHECKED_CAST")
            domainItems.add(
                mainDomainItem(
                    internalid = domainItemId,
                    relation_position = 0,
                    domainitemtype_id = domainItemTypeId ?: "",
                    domainitem_status = domainItemStatusId,
                    isnew = existingDomainItem == null && queryId == -1,
                    status = "COMPLETE",
                    sync_status = "SYNCED",
                    created_by = userId,
                    geom = geometry?.formatJsonGeometry(),
                    externaldomainitemid = inspectionId,
                    version = -1,
                    name = inspection.text1,
                    last_editor = userId,
                    key = inspectionId,
                    values_json = ValuesJson(valuesMap as MutableMap<String?, JsonElement?>),
                    entity_type = inspection.entityType,
                    entity_uid = inspectionId,
                    feature_type = relatedBaseUrl,
                    feature_id = inspectionId,
                    related_item_type = INSPECTION_RELATED_ITEM_TYPE,
                    isparent = true)
            )

            // Server metadata, when it parses into the latest format, takes precedence over
            // metadata built from coordinates.
            val metadata: String? = inspection.metadata
            val metadataJson = if(metadata != null) { parseToLatestPositionMetaDataFormat(metadata) } else { null }
            if(metadataJson != null) {
                domainItems.last().set(
                    "metadata",
                    metadataJson
                )
            } else if(inspX != null || inspY != null) {
                domainItems.last().set(
                    "metadata",
                    ("""
                                        {
                                        "data": [ 
                                        {
                                            "x": $inspX,
                                            "y": $inspY,
                                            "rawX": $inspX,
                                            "rawY": $inspY,
                                            "source": "${PLATFORM_NAME.name}_Maintain",
                                            "spatialReference": $wkId
                                            }
                                            ],
                                            "geometry": "${geometry?.formatJsonGeometry()}"
                                        }
                                    """).trimIndent()
                )
            }
            // Blank or missing comments leave cw_comments_json unset; otherwise a single synced
            // comment entry is written.
            if (!comments[inspectionId].isNullOrBlank()) {
                domainItems.last().setInspectionComments(comments[inspectionId]!!)
            }

            //Inspection Laborcosts
            val laborCostsList = laborCostMap.get(inspection.inspectionId)
            // orEmpty covers both a missing map entry and an empty list, so the non-null assertion
            // below runs only when there are costs.
            if (laborCostsList.orEmpty().isNotEmpty()) {
                domainItems.last().setInspectionLaborCosts(laborCostsList!!)
            }

            //Equipment costs
            val equipmentCostsList = equipmentCostMap.get(inspection.inspectionId)
            if (equipmentCostsList.orEmpty().isNotEmpty()) {
                domainItems.last().setInspectionEquipmentCosts(equipmentCostsList!!)
            }
        }
        return domainItems
    }

    /**
     * Does nothing and returns an empty list when assetToInspectAttribute is null, and in that
     * case stale child items are not pruned either.
     */
    override fun convertPelnetixInspectionsToAssociatedAssets(
        userId: String,
        inspections: List<InspectionBase>,
        assetToInspectAttribute: AttributeDefinition?,
        relatedBaseUrl: String,
        queryId: Int?,
    ): List<DomainItem> {
        val domainItems: ArrayList<DomainItem> = arrayListOf()

        /*
        Child asset domainItems are made only for inspections
        - whose FeatureType is not null or blank
        - whose FeatureId is not zero
        * */

        assetToInspectAttribute?.let {

            // Keeps inspections whose featureType is not null or blank.
            val inspectionsWithFeatureType = inspections.filter {
                it.featureType.isNullOrBlank().not()
            }

            // A null featureId passes this filter; only zero is excluded.
            val inspectionsWithChildAsset = inspectionsWithFeatureType.filter {
                it.featureId != 0
            }
            // The same template-to-type lookup as in the parent conversion, rebuilt for this call.
            val templateIdToDomainItemTypeId = configDatabase.cWInspectionTemplateQueries.selectAll()
                .executeAsList().associate { it.inspTemplateId to it.domainItemTypeId }

            for (inspection in inspectionsWithChildAsset) {
                val domainItemTypeId = templateIdToDomainItemTypeId.get(
                    inspection.inspTemplateId?.toLong())
                // Stays empty when the template has no mapped type, so no child is made for that
                // inspection.
                var childAssetDomainItemTypeIds = setOf<String>()
                domainItemTypeId?.let { parentDomainItemTypeId ->
                    childAssetDomainItemTypeIds = ConfigDatabaseUtil.getChildDomainItemTypeIds(
                        parentDomainItemTypeId = parentDomainItemTypeId,
                        attributeDefinitionId = assetToInspectAttribute.id
                    )
                }
                // When a parent type has several child types for this attribute, the first one
                // returned is used.
                val childAssetDomainItemTypeId = if (childAssetDomainItemTypeIds.isNotEmpty()) {
                    childAssetDomainItemTypeIds.first()
                } else {
                    null
                }
                childAssetDomainItemTypeId?.let {
                    // domainItemTypeId is non-null here, because child type ids are only looked up
                    // when it has a value.
                    val associatedDomainItem = makeChildDomainItem(
                        domainItemTypeId!!,
                        userId, inspection, relatedBaseUrl, it
                    )

                    domainItems.add(associatedDomainItem)
                }
            }

            // Pruning uses every inspection with a child asset, including those for which no child
            // item was produced above.
            validateAndRemoveChildItems(inspectionsWithChildAsset, assetToInspectAttribute.id, queryId)
        }
        return domainItems
    }

    /**
     * Builds the GeoServices child item for one inspection, reusing the internalid of the existing
     * child under the local parent inspection when one is found.
     */
    private fun makeChildDomainItem(
        parentDomainItemTypeId: String,
        userId: String, inspection: InspectionBase, relatedBaseUrl: String, childDomainItemTypeId: String
    ): DomainItem {
        val inspectionId = inspection.inspectionId.toString()


        // Unlike the parent item, missing coordinates become 0.0, so the child always gets a point
        // geometry.
        val x = inspection.inspX ?: 0.0
        val y = inspection.inspY ?: 0.0
        val wkId = PrefUtils(false).getLongPref("pk_pelnetix_spatial_reference_id",102100L)
        val geometry = MapGeometry.create(
            Point(x, y),
            SpatialReference.create(wkId.toInt())
        )

        val entityType = inspection.entityType
        val entitySid: Int? = inspection.entitySid
        // Links to the asset details page for the inspection's entity; null type or sid appear as
        // the text "null".
        val url =
            UnityApiConfiguration.getPelnetixBaseURL() + "apps/respond/gis/asset-details?EntityType=$entityType&EntitySids=$entitySid"

        // Null fields are stored as "" or 0. parentDomainItemTypeId is what
        // isParentPelnetixInspection later reads to find the parent's source.
        val valuesMap =
            mutableMapOf<String?, JsonElement?>(
            "entityUid" to JsonPrimitive(inspection.entityUid ?: ""),
            "entitySid" to JsonPrimitive(inspection.entitySid ?: 0),
            "entityType" to JsonPrimitive(inspection.entityType ?: ""),
            "featureUid" to JsonPrimitive(inspection.featureUid ?: ""),
            "featureId" to JsonPrimitive(inspection.featureId ?: 0),
            "featureType" to JsonPrimitive(inspection.featureType ?: ""),
            "cw_url" to JsonPrimitive(url),
            "parentDomainItemTypeId" to JsonPrimitive(parentDomainItemTypeId)
        )




        // Adds a trailing slash when missing, so "base" becomes "base/". The query gets both
        // forms, so a parent stored under either form is found.
        val relatedBaseUrlFinal =
            if (relatedBaseUrl.endsWith("/")) relatedBaseUrl else "$relatedBaseUrl/"
        // Finds the local COMPLETE parent inspection by related id and base URL; null when there
        // is none.
        val parentInspectionDomainItem =
            DatabaseUtil.safeExecuteAsOneOrNull(workDatabase.domainItemQueries.findByRelatedIdAndBaseUrlAndStatus(
                inspectionId,
                "COMPLETE",
                relatedBaseUrl,
                relatedBaseUrlFinal
            ))

        info("MakeChildDomainItem InspectionId - $inspectionId - ParentDomainItem ${parentInspectionDomainItem?.internalid}")

        var existingDomainItem: DomainItem? = null // child DI when already exists for an inspection
        if (parentInspectionDomainItem != null) {
            val childDomainItems = workDatabase.domainItemQueries.findChildrenByDomainItemId(parentInspectionDomainItem.internalid).executeAsList()
            if (childDomainItems.isNotEmpty()) {
                // Among the parent's children, only the first one with related item type
                // GeoServices is reused.
                existingDomainItem = childDomainItems.firstOrNull { it.relateditemtype == "GeoServices" }
            }
        }

        val newDomainItemId = existingDomainItem?.internalid ?: Sequence.getNextVal()
        // feature_id joins inspection id, feature type and feature id; inspection 42 with type
        // WMAIN and feature 7 gives "42:WMAIN:7". entity_uid is the entity uid prefixed with "#".
        // version is 0 and isnew is false, unlike the parent item.
        return mainDomainItem(
            internalid = newDomainItemId,
            relation_position = 0,
            domainitemtype_id = childDomainItemTypeId,
            domainitem_status = "-1",
            isnew = false,
            status = "COMPLETE",
            sync_status = "SYNCED",
            created_by = userId,
            geom = geometry?.formatJsonGeometry(),
            externaldomainitemid = inspectionId,
            version = 0,
            name = inspection.text1,
            last_editor = userId,
            values_json = ValuesJson(valuesMap),
            entity_type = inspection.entityType,
            entity_uid = "#${inspection.entityUid}",
            feature_type = inspection.featureType,
            feature_id = "${inspectionId}:${inspection.featureType}:${inspection.featureId}",
            related_item_type = "GeoServices",
            related_item_id = inspection.getRelatedItemId1(),
            isparent = true
        )
    }

    /**
     * Produces "entityType/entitySid", for example "WMAIN/15"; a null part becomes the text
     * "null".
     */
    private fun InspectionBase.getRelatedItemId1(): String {
        return "${entityType}/$entitySid"
    }

    /**
     * Replaces cw_comments_json with a one-element list, so any earlier comment entries on the
     * item are overwritten.
     */
    private fun DomainItem.setInspectionComments(comment: String) {
        val commentsJsonArray: ArrayList<CommentsJson> = arrayListOf()
        val commentsJson = CommentsJson()
        commentsJson.comment = comment
        commentsJson.commentStatus = ChildAttributeStatus.SYNCED.toString()
        commentsJsonArray.add(commentsJson)
        // Encoded with the shared json instance from the repository util, not the default Json.
        val commentsJsonElement = json.encodeToJsonElement(ListSerializer(CommentsJson.serializer()), commentsJsonArray)
        this.set("cw_comments_json", commentsJsonElement)
    }

    /**
     * inspectionIds is the server's current id list. With local ids [1,2,3] and server ids [2,3],
     * only 1 is deleted; an empty server list deletes every qualifying local inspection.
     */
    override fun validateAndRemoveInspections(inspectionIds : List<Int>) {
        //Find inspections which were downloaded from pelnetix and stored in local db
        val localDomainItems = findAllPelnetixInspections()
        // UNSYNCED items are excluded from deletion so local edits that have not been uploaded are
        // kept.
        val localInspectionIds = localDomainItems
            .filter { it.sync_status != "UNSYNCED" && it.externaldomainitemid != null
            }.mapNotNull { it.externaldomainitemid?.toInt() }
        //Find inspections which are deleted or unassigned in pelnetix
        val deletableInspectionIds =
            if (inspectionIds.isEmpty()) localInspectionIds else localInspectionIds - inspectionIds
        // Logs the inspection ids chosen for deletion.
        info("deletable inspection ids ${deletableInspectionIds.toString()} ")
        if (deletableInspectionIds.isNotEmpty()) {
            // Maps the deletable external ids back to internal ids. UNSYNCED rows are not filtered
            // again here, so one that shares an id with a deletable synced row is also deleted.
            val deletableParentDomainItems =  localDomainItems.filter {
                deletableInspectionIds.contains(it.externaldomainitemid?.toInt())
            }.map { it.internalid }
            
            // Delete the activity and domain items (including child items which relate by domainItem Id ) for deleted inspections
            for (domainItemId in deletableParentDomainItems) {
                // The activity rows for the parent are deleted before the domain item tree is
                // removed.
                workDatabase.domainItemQueries.deletePelnetixActivityByParent(domainItemId)
                WorkDatabaseUtil.deleteDomainItemTree(workDatabase, domainItemId, Status.COMPLETE)
            }
        }
    }

    /**
     * Find child items deleted or unassigned or attribute changed in pelnetix
     */
    private fun validateAndRemoveChildItems (
        inspectionsWithChildAsset: List<InspectionBase>,
        assetToInspectAttribute: String,
        queryId : Int?
    ) {
        // Gets every parent-child relationship created through the given attribute definition; the
        // whole cleanup is limited to these relationships.
        val domainItemRelationships =
            workDatabase.domainItemRelationshipQueries.findChildIdsByParentAttributeDefinitionId(
                listOf(assetToInspectAttribute)
            ).executeAsList()

        // Loads the parent items named by those relationships, narrowed next by query scope.
        var parentDomainItems = workDatabase.domainItemQueries.findByInternalIds(
            domainItemRelationships.map { it.parentDomainItem }
        ).executeAsList()

        var parentLocalInspectionIds: List<Int?>

        // With a queryId, only parents whose inspections appear in that query's stored results are
        // considered.
        if(queryId != null) {
            val inspectionsToBeDeleted = workDatabase.cWInspectionQueryResultsQueries.findByQueryId(queryId.toLong()).executeAsList()
            val cwInspectionQueryResults = inspectionsToBeDeleted.map { it.inspectionId.toString() }
            //Keep only the parent items whose inspections are in this query's results.
            parentDomainItems = parentDomainItems.filter { domainItem ->
                cwInspectionQueryResults.any { result ->
                    domainItem.externaldomainitemid?.equals(result) ?: false
                }
            }
        } else {
            // Without a queryId, only parents whose inspections appear in no stored query result
            // are considered, so query-scoped items are left alone here.
            val cWInspectionQueryResults =
                workDatabase.cWInspectionQueryResultsQueries.selectAll()
                    .executeAsList().map { it.inspectionId }
            //Keep only the parent items whose inspections are in no query's results.
            parentDomainItems = parentDomainItems.filter { domainItem ->
                domainItem.externaldomainitemid != null && !cWInspectionQueryResults.contains(domainItem.externaldomainitemid!!.toLong())
            }
        }

        // Parents with status DRAFT are never deleted here.
        parentLocalInspectionIds = parentDomainItems.filter {
            (it.externaldomainitemid != null) && (it.status != "DRAFT")
        }.map { it.externaldomainitemid?.toInt() }

        //Non draft parent inspections which are no longer among the inspections with a child asset.
        val deletableIds =
            parentLocalInspectionIds - inspectionsWithChildAsset.map { it.inspectionId }.toHashSet()
        // Logs the parent inspection ids whose child items will be removed.
        info("deletable child ids $deletableIds")

        // deletableIds holds inspection ids. They are mapped back to parent internal ids and then
        // to the relationships whose child trees are removed.
        if (deletableIds.isNotEmpty()) {
            // Parent DomainItems of the removed inspections
            val deletableParentDomainItems =  parentDomainItems.filter {
                deletableIds.contains(it.externaldomainitemid?.toInt())
            }.map { it.internalid }

            val deletableChild = domainItemRelationships
                .filter { it.parentDomainItem in deletableParentDomainItems }

            // Delete the child DomainItems for the parent Items which are deleted.
            for (domainItemRelationship in deletableChild) {
                // Removes the child item tree first, then the relationship rows of that parent.
                WorkDatabaseUtil.deleteDomainItemTree(
                    workDatabase, domainItemRelationship.childDomainItem,
                    Status.COMPLETE
                )
                // Deletes every relationship of this parent, not just this one. A parent with
                // several children therefore repeats the delete once per child.
                workDatabase.domainItemRelationshipQueries.deleteByParentDomainItem(domainItemRelationship.parentDomainItem)
            }
        }
    }

    /**
     * Writes num1 to num5 from the inspection after passing each through
     * UniversalCustomFieldsConfig.validateAndSetNumFieldValue.
     */
    private fun DomainItem.setUniversalCustomFieldsNumValues(
        inspection: InspectionBase
    ) {
        this.set("num1",
            JsonPrimitive(
                UniversalCustomFieldsConfig.validateAndSetNumFieldValue(
                    inspection.num1
                )
            ))
        this.set("num2",
            JsonPrimitive(
                UniversalCustomFieldsConfig.validateAndSetNumFieldValue(
                    inspection.num2
                )
            ))
        this.set("num3",
            JsonPrimitive(
                UniversalCustomFieldsConfig.validateAndSetNumFieldValue(
                    inspection.num3
                )
            ))
        this.set("num4",
            JsonPrimitive(
                UniversalCustomFieldsConfig.validateAndSetNumFieldValue(
                    inspection.num4
                )
            ))
        this.set("num5",
            JsonPrimitive(
                UniversalCustomFieldsConfig.validateAndSetNumFieldValue(
                    inspection.num5
                )
            ))
    }

    /* Matches inspection.Resolution against the resolution domain values by code or description
       and returns the code of the matching value, or an empty string when none matches.
    * */
    private fun getResolutionCode(
        resolutionDomainValues: List<DomainValue>?,
        inspection: InspectionBase
    ): String =
        resolutionDomainValues?.firstOrNull { it.id == inspection.resolution || it.description == inspection.resolution }?.id.orEmpty()

    /**
     * Returns true only when the cached source for the resolved type id is a Pelnetix inspection.
     */
    override fun isParentPelnetixInspection(childDomainItem: DomainItemData): Boolean {
            /* For a child asset, the domainItemType source is found through
               'parentDomainItemTypeId' in the values_json.
               For the single pelnetix Inspection DomainItem, domainItemTypeId itself is the inspection type, so use it
             */
            val parentDomainItemTypeId = if (isRelatedPelnetixAssetItem(childDomainItem.relateditemtype)) {
                // Items whose related item type is an inspection, work order or service request
                // are checked by their own domainitemtype_id.
                childDomainItem.domainitemtype_id
            } else {
                // For other items the type id is read from parentDomainItemTypeId in values_json,
                // as set by makeChildDomainItem.
                childDomainItem.get("parentDomainItemTypeId")
            }

            // A missing value, or one that is not a String, gives false.
            if (parentDomainItemTypeId != null && parentDomainItemTypeId is String) {
                val source =
                    configCacheInterface.getPelnetixDomainItemTypeSourceCache().get(parentDomainItemTypeId)
                // A type id absent from the cache gives a null source, which compares as false.
                return (source == PelnetixDomainItemSource.PELNETIX_INSPECTION)
            }
        return false
    }

    /**
     * True only for the three related item types, compared exactly; null gives false.
     */
    private fun isRelatedPelnetixAssetItem(relatedItemType: String?): Boolean {
        return relatedItemType == INSPECTION_RELATED_ITEM_TYPE
               || relatedItemType == WORKORDER_RELATED_ITEM_TYPE
               || relatedItemType == SERVICEREQUEST_RELATED_ITEM_TYPE
    }
}
