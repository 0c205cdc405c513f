package com.welvavex.data.repository.domainitem

import com.esrieditorapi.Geometry
import com.welvavex.data.FeatureInfo
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.FormDefinitionUtilInterface
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.repository.map.MapLayerSelectionDomainModel
import com.welvavex.data.repository.map.MapLayerType
import com.welvavex.data.repository.map.getLayerUrl
import com.welvavex.data.repository.util.json
import com.welvavex.data.sync.cityworkssync.CommonUtilInterface
import com.welvavex.di.DbClient
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.presenter.map.MapRepository
import tables.DomainItem
import tables.DomainItemRelationship
import tables.FindDomainItemsForApplication
import tables.forms.FormDefinition
import tables.map.FeatureLayerDefinition
import tables.workflow.DomainItemType

class DomainItemRepository(
    /**
     * Serverside config cache
     */
    private val configCache: ConfigCacheInterface,

    private val formDefinitionUtil: FormDefinitionUtilInterface,

    private val mapRepository: MapRepository,

    private val commonUtil: CommonUtilInterface,

    private val domainItemDataHelper: DomainItemDataHelperInterface,
) : DomainItemRepositoryInterface, DbClient {

    /**
     * Returns feature info, if feature is a work order
     */
    internal suspend fun getWorkOrderFeatureInfo(
        moduleId: String,
        domainItemTypeAndStatuses: Collection<Pair<String, String>>,
    ): Map<String, FeatureInfo>? {
        // Holds one FeatureInfo per form definition id, so types that share a form definition can
        // reuse the same instance instead of rebuilding it from the caches.
        val formDefinitionFeatureInfo = LinkedHashMap<String, FeatureInfo>()

        // Map from domain item type id to work order feature info
        val workOrderTypeFormDefinitions = LinkedHashMap<String, FeatureInfo>()

        for (typeAndStatusPair in domainItemTypeAndStatuses) {
            // Types missing from the config cache, or with no user-action form definition for
            // their status, are skipped and get no entry.
            val domainItemTypeData = configCache.domainItemTypeCache.get(typeAndStatusPair.first) as? DomainItemType
                ?: continue

            // Get the form definition which corresponds to this domain item
            val formDefinitionId = (
                domainItemDataHelper.getFormDefinitionByDomainItemStatusAndTypeId(
                    statusId = typeAndStatusPair.second,
                    typeId = typeAndStatusPair.first,
                    requiresUserAction = true,
                ) as? FormDefinition
                )?.get_id() ?: continue

            // Find work order map layer selection for this form definition
            var workOrderMapLayerSelection =
                configCache.mapLayerSelectionByFormDefinitionCache.get(
                    Pair(
                        formDefinitionId,
                        moduleId,
                    ),
                ) as? MapLayerSelectionDomainModel

            if (workOrderMapLayerSelection == null) {
                // If no specific form definition is defined, check for a basic work order map layer selection
                val workOrderMapLayerSelections = mapRepository.getMapLayerSelections(
                    moduleId,
                    MapLayerType.WorkOrderDetail,
                    true,
                ) as? Set<MapLayerSelectionDomainModel>

                if (workOrderMapLayerSelections.isNullOrEmpty()) {
                    // A single type without a form-specific selection, when the module also has no
                    // work order detail selections, makes the whole call return null, discarding
                    // entries already collected for other types.
                    return null
                }

                // Falls back to whichever selection the returned set yields first, so the pick
                // depends on that set's iteration order.
                workOrderMapLayerSelection = workOrderMapLayerSelections.first()
            }

            var featureInfo = formDefinitionFeatureInfo[domainItemTypeData.formdefinition]

            if (featureInfo == null) {
                val map =
                    configCache.formDefinitionAttributeDefinitionsCache.get(
                        formDefinitionId,
                    ) as? LinkedHashMap<String?, AttributeDefinitionData>
                val attributeDefinitions = map?.values
                val geometryField = getGeometryFieldName(formDefinitionId, attributeDefinitions)
                val description =
                    formDefinitionUtil.getItemType(formDefinitionId = formDefinitionId)
                val layerUrl =
                    workOrderMapLayerSelection.maplayer?.getLayerUrl()
                val featureLayerDefinition =
                    (
                        configCache.featureLayerDefinitionCache.get(
                            Pair<String?, String?>(layerUrl!!, null),
                        ) as? List<FeatureLayerDefinition>
                        )?.firstOrNull()

                val defaultRenderer = featureLayerDefinition?.renderer
                val fallbackRenderer =
                    mapRepository.getFallbackRendererJson(featureLayerDefinition?.geometrytype)
                // An empty string stands in when there is no layer definition, so FeatureInfo
                // never gets a null display field.
                val displayFieldName = featureLayerDefinition?.displayfieldname ?: ""
                val displayAttributeNames = mapRepository.mapHelperInterface.getRendererFieldNames(
                    mapRepository.getRendererJsonString(defaultRenderer),
                    fallbackRenderer,
                )

                // The geometry type is always Point here; the layer's geometrytype is only used to
                // choose the fallback renderer.
                featureInfo = FeatureInfo(
                    mapLayerSelection = workOrderMapLayerSelection,
                    hasDomainItem = true,
                    description = description ?: "",
                    displayFieldName = displayFieldName,
                    geometryType = Geometry.Type.Point,
                    geometryFieldName = geometryField ?: "",
                    isWorkOrder = false,
                    displayAttributeNames = displayAttributeNames,
                    domainItemSpecificMapLayerFilter = null,
                )
                formDefinitionFeatureInfo[formDefinitionId] = featureInfo
            }
            // Keyed by type id, so a type listed twice with different statuses keeps only the
            // feature info from its last pair.
            workOrderTypeFormDefinitions[typeAndStatusPair.first] = featureInfo
        }
        return workOrderTypeFormDefinitions
    }

    private suspend fun mapDomainItemDisplayItem(
        domainItemEntity: FindDomainItemsForApplication,
        featureInfoMap: Map<String, FeatureInfo>?,
    ): DomainItemListItem? {
        val formDefinition = domainItemDataHelper.getFormDefinitionByDomainItemStatusAndTypeId(
            domainItemEntity.domainitemstatus_id,
            domainItemEntity.domainitemtype_id,
            domainItemEntity.requires_user_action,
        )

        // A missing form definition is logged; a missing type or classification below returns null
        // without a log entry.
        if (formDefinition == null) {
            errorLog("DomainItemRepository.mapDomainItemDisplayItem: Could not find form definition for domain item $domainItemEntity")
            return null
        }

        val domainItemType =
            domainItemDataHelper.getDomainItemTypeById(domainItemEntity.domainitemtype_id)
                ?: return null

        val domainItemClassification =
            domainItemDataHelper.getDomainItemClassificationById(domainItemType.domain_item_classification_id)
                ?: return null

        return domainItemEntity.toDomainItemDisplayItem(
            domainItemClassificationId = domainItemType.domain_item_classification_id,
            classificationAlias = domainItemClassification.alias ?: "",
            classificationShortCode = domainItemClassification.shortCode ?: "",
            formDefinition = formDefinition,
            cardConfig = formDefinition.card_config?.let {
                // A malformed card_config makes decoding throw, which fails the mapping of this
                // item rather than yielding a null config.
                json.decodeFromString(
                    CardConfig.serializer(),
                    it,
                )
            },
            featureInfo = featureInfoMap?.get(domainItemEntity.domainitemtype_id),
            geometry = domainItemEntity.geometry?.let { MapGeometry.parseJsonGeometry(it) },
        )
    }

    /**
     * Finds and returns geometry field name
     */
    private fun getGeometryFieldName(
        formDefinitionId: String,
        attributeDefinitions: Collection<AttributeDefinitionData>?,
    ): String? {
        var geometryField: String? = null

        if (attributeDefinitions != null) {
            for (attributeDefinition in attributeDefinitions) {
                val fieldType = attributeDefinition.type

                // Every geometry-typed attribute is checked, so when several exist the last one in
                // iteration order wins.
                if (FieldType.FieldTypeGeometry.toString().equals(fieldType)) {
                    geometryField = attributeDefinition.columnName
                    debug("Form definition " + formDefinitionId + " has geometry field '" + geometryField + "'")
                }
            }
        }

        return geometryField
    }

    /**
     * Determines if domain item is unsynced by comparing the sync status of domain item and its child domain items.
     * @param domainItem domain item to check
     * @return true if domain item is unsynced
     */

    override fun isDomainItemUnsynced(domainItem: DomainItemData?): Boolean {
        // A missing item is reported as synced.
        if (domainItem == null) {
            return false
        }
        // Outside Pelnetix work activity only the item's own status counts, and drafts are
        // treated as unsynced too.
        if (!commonUtil.isPelnetixWorkActivity()) {
            return (domainItem.syncStatus == "UNSYNCED")
        }

        // Check if domain item is unsynced
        val domainItemUnsynced = domainItem.syncStatus ==
            "UNSYNCED"

        // Check if any child domain items unsynced
        val relatedDomainItems =
            getWorkDatabase().domainItemQueries.findChildrenWithParentAttributeByDomainItemId(
                domainItem.internalid,
            ).executeAsList()

        // Draft children are ignored, so an unsynced draft child never marks the parent unsynced.
        val unsyncedChildrenExists = relatedDomainItems.filter {
            it.sync_status == "UNSYNCED" && it.status != "DRAFT"
        }

        // An unsynced parent counts only when it is not a draft, but any qualifying child is
        // enough even if the parent is synced.
        return (
            (
                domainItemUnsynced &&
                    domainItem.status != "DRAFT"
                ) || unsyncedChildrenExists.size > 0
            )
    }

    private fun persistDomainItemAndRelationships(
        persistedRelationships: List<DomainItemRelationship>,
        persistedDomainItemEntities: List<DomainItem>,
    ) {
        info("Inserting DomainItems(size - ${persistedDomainItemEntities.size}) and Relationships (size - ${persistedRelationships.size})")
        // Persist domain items and their relationships
        getWorkDatabase().transaction {
            // Persist relationships
            persistedRelationships.forEach { relationship ->
                getWorkDatabase().domainItemQueries.insertDomainItemRelationship(
                    relationship.asset,
                    relationship.relationship,
                    relationship.related_asset_xid,
                    relationship.related_asset_type_id,
                    relationship.related_asset_status_id,
                    relationship.relationship_xid,
                )
            }

            // Persist domain items
            persistedDomainItemEntities.forEach { item ->
                getWorkDatabase().domainItemQueries.insertDomainItem(
                    internalid = item.internalid,
                    syncStatus = item.syncStatus,
                    syncGuid = item.syncGuid,
                    domainitemtype_id = item.domainitemtype_id,
                    domainitemstatus_id = item.domainitemstatus_id,
                    xid = item.xid,
                    geometry = item.geometry,
                    attachmenttypes = item.attachmenttypes,
                    comments = item.comments,
                    priority_id = item.priority_id,
                    iscloseoutreviewed = item.iscloseoutreviewed,
                    attributes = item.attributes,
                    createdby = item.createdby,
                    createdon = item.createdon,
                    editedby = item.editedby,
                    editedon = item.editedon,
                    modified_on_device = item.modified_on_device,
                    isclosedout = item.isclosedout,
                    organization_id = item.organization_id,
                    formdefinition_id = item.formdefinition_id,
                    pendingdeletion = item.pendingdeletion,
                    creation_source = item.creation_source,
                    syncstatusreason = item.syncstatusreason,
                )
            }
        }
    }
}
