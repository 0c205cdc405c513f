package com.welvavex.data.repository.domainitem

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.welvavex.data.DatabaseUtil.safeExecuteAsOneOrNull
import com.welvavex.data.Sequence
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.util.json
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.di.DbClient
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.presenter.domainitem.GisAssetModel
import com.welvavex.trimbleconnect.api.models.ModelObjectDetails
import com.welvavex.trimbleconnect.api.models.decodeObjectFromBase64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import tables.DomainItem
import tables.workflow.DomainItemType

class DomainItemRepository(
    private val credentials: CredentialsServiceInterface,
    private val configCache: ConfigCacheInterface,
    private val domainItemDataHelper: DomainItemDataHelperInterface
) : DomainItemRepositoryInterface, DbClient {
    override suspend fun createAndSaveDraftDomainItemsForEachAsset(
        domainItemTypeId: String,
        gisAssetModels: List<GisAssetModel>
    ) {
        // An unknown type id creates nothing and logs nothing.
        val domainItemType = configCache.domainItemTypeCache.get(domainItemTypeId) ?: return
        val relationshipsList = mutableListOf<DomainItemRelationship>()
        val domainItemList = mutableListOf<DomainItem>()
        gisAssetModels.forEach { gisAssetModel ->
            val rootFormDefinition =
                domainItemDataHelper.getFormDefinitionByDomainItemStatusAndTypeId(
                    domainItemType.initialstatus_id,
                    domainItemTypeId,
                    true
                )?._id
            if (rootFormDefinition == null) {
                errorLog("DomainItemRepository.createAndSaveDraftDomainItemsForEachAsset: Could not find form definition for domain item type $domainItemTypeId")
                // This return leaves the whole function, not just this asset, so items already
                // collected for earlier assets are never persisted and the classification is not
                // switched.
                return
            }
            val attributeDefinitions = configCache.formDefinitionAttributeDefinitionsCache[rootFormDefinition]?.values ?: emptyList()
            // Each asset draws its own sequence value, so every draft gets a distinct internal id.
            val displayItem = createEmptyDomainItem(Sequence.getNextVal(), domainItemType, null)
            var domainItemData = displayItem.domainItem.copy(status = "DRAFT")
            val childDomainItemsMap = createChildDomainItemInstances(domainItemType._id, listOf(gisAssetModel))
            // The callback can replace status_id on domainItemData. This has to run before
            // saveDomainItem so that the default status is the one saved.
            val defaultValueMap = domainItemDataHelper.getDefaultValues(domainItemTypeId = domainItemType._id, attributeDefinitionList = attributeDefinitions) { attribute -> domainItemData = domainItemData.copy(status_id = attribute.toString()) }
            val attributes = domainItemDataHelper.getNewDomainItemFormAttributes(domainItemTypeId = domainItemType._id, attributeDefinitions = attributeDefinitions, defaultValueMap = defaultValueMap, domainItemData = displayItem.domainItem, childDomainItemsMap = childDomainItemsMap, null).toMutableMap()
            val info = saveDomainItem(isNewItem = true, domainItemData = domainItemData, formAttributes = attributes, newStatus = "DRAFT", false)
            if (info != null) {
                relationshipsList.addAll(info.first)
                domainItemList.addAll(info.second)
            }
        }
        switchClassification(domainItemType.domain_item_classification_id)
        // Items and relationships from all assets are written in one call after the loop.
        persistDomainItemAndRelationships(relationshipsList, domainItemList)
    }

    override fun createChildDomainItemInstances(
        domainItemTypeId: String,
        childGisAssetModels: List<GisAssetModel>?
    ): Map<String, List<DomainItemDisplayItem>> {
        val childDomainItemsMap = mutableMapOf<String, ArrayList<DomainItemDisplayItem>>()

        // Pelnetix case, work order and service request types accept any map layer.
        val isTypeCaseSource = configCache.pelnetixDomainItemTypeSourceCache.get(domainItemTypeId)
            ?.equals(PelnetixDomainItemSource.PELNETIX_CASE) ?: false
        val isTypeWorkOrderSource = configCache.pelnetixDomainItemTypeSourceCache.get(domainItemTypeId)
            ?.equals(PelnetixDomainItemSource.PELNETIX_WORKORDER) ?: false
        val isTypeServiceRequestSource = configCache.pelnetixDomainItemTypeSourceCache.get(domainItemTypeId)
            ?.equals(PelnetixDomainItemSource.PELNETIX_SERVICEREQUEST) ?: false

        childGisAssetModels?.forEach { gisModel ->
            configCache.domainItemTypeMapLayerByDomainItemTypeCache.get(domainItemTypeId)?.find {
                // The layer must match the asset's entity type unless the type comes from Pelnetix.
                (it.compatibleMapLayerId == gisModel.entityType ||
                        isTypeCaseSource ||
                        isTypeWorkOrderSource ||
                        isTypeServiceRequestSource)
            }.also { map ->
                if (map != null) {
                    // A matched layer must carry a compatible type id, or this throws.
                    map.compatibleDomainItemTypeId!!.let { childDomainItemTypeId ->
                        val childDomainItemDisplayItem = createChildDomainItemInstance(
                            childDomainItemTypeId,
                            gisModel
                        )
                        // A layer with no attributeDefinition drops the child, because the map is
                        // keyed by attribute id.
                        map.attributeDefinition?.also { attributeId ->
                            if (childDomainItemDisplayItem != null) {
                                val childDomainItemsList =
                                    childDomainItemsMap.getOrPut(attributeId) { ArrayList() }
                                childDomainItemsList.add(childDomainItemDisplayItem)
                                childDomainItemsMap[attributeId] = childDomainItemsList
                            }
                        }
                    }
                } else {
                    errorLog("Unable to Create ChildDomainItem - failed to find DomainItemTypeMapLayer DomainItemTypeId- $domainItemTypeId")
                }
            }
        }
        // This counts distinct attribute ids, not children. For example, three children under one
        // attribute log 1.
        info("Total ChildDomainItem Instance created  - ${childDomainItemsMap.size} ")

        // This returns a read-only copy, so callers cannot alter the working map.
        return childDomainItemsMap.toMap()
    }

    private fun createChildDomainItemInstance(
        childDomainItemTypeId: String,
        gisAssetModel: GisAssetModel
    ): DomainItemDisplayItem? {
        val domainItemType: DomainItemType? = configCache.domainItemTypeCache.get(childDomainItemTypeId)
        info("Creating ChildDomainItem instance for TypeId - ${domainItemType?._id}")
        // An unknown child type yields null, and the caller skips it.
        if (domainItemType != null) {
            var domainItemData = createEmptyDomainItemData(Sequence.getNextVal(), domainItemType)
            val jsonObject = domainItemData.values_json?.valuesMap ?: mutableMapOf()

            // Only non-null asset fields are written. Absent fields leave no key rather than a
            // JSON null.
            gisAssetModel.entitySid?.let {
                jsonObject.put("entitySid", JsonPrimitive(it))
            }
            gisAssetModel.entityType?.let {
                jsonObject.put("entityType", JsonPrimitive(it))
            }
            gisAssetModel.entityUid?.let {
                jsonObject.put("entityUid", JsonPrimitive(it))
            }
            gisAssetModel.featureId?.let {
                jsonObject.put("featureId", JsonPrimitive(it))
            }
            gisAssetModel.featureType?.let {
                jsonObject.put("featureType", JsonPrimitive(it))
            }
            gisAssetModel.featureUid?.let {
                jsonObject.put("featureUid", JsonPrimitive(it))
            }

            // This marks the child as newly added for asset sync.
            jsonObject.put("ASSET_SYNC_STATUS", JsonPrimitive("ADDED"))

            domainItemData = domainItemData.copy(
                created_by_user_id = credentials.userId,
                changed_by_user_id = credentials.userId,
                status_id = domainItemType.initialstatus_id ?: "-1",
                entity_geometry = gisAssetModel.geometry,
                title = "#" + gisAssetModel.entityUid,
                iconName = gisAssetModel.displayType,
                type_id = gisAssetModel.featureType,
                type = "GeoServices",
                location_uid = gisAssetModel.entityType + "/" + gisAssetModel.entitySid,
                values_json = ValuesJson(jsonObject)
            )
            return DomainItemDisplayItem(domainItemData)
        } else {
            return null
        }
    }

    override fun add3dModelsObjectsToValuesJson(
        encodedChild3DAssetModels: List<String>?,
        domainItemData: DomainItemData?
    ) {
        // The elvis fallback runs only when the list itself is null. An empty list logs nothing
        // and changes nothing. Each element overwrites "associated_models", so only the last
        // decoded model is kept.
        encodedChild3DAssetModels?.forEach { childAsset3dModel ->
            val modelObjectDetails: ModelObjectDetails? =
                decodeObjectFromBase64(childAsset3dModel)
            val childDomainItemsMap: MutableMap<String, JsonElement> =
                domainItemData?.values_json?.valuesMap ?: mutableMapOf()
            childDomainItemsMap["associated_models"] =
                json.encodeToJsonElement(
                    ModelObjectDetails.serializer().nullable,
                    modelObjectDetails
                )
            // With a null domainItemData the result is discarded.
            domainItemData?.values_json = ValuesJson(valuesMap = childDomainItemsMap)
        } ?: errorLog("Unable to add associated models to ${domainItemData?.internalid}")
    }

    override fun findDomainItem(domainItemInternalId: Long): DomainItemDisplayItem? {
        return workDatabase.domainItemQueries.findByInternalId(
            domainItemInternalId
        ).safeExecuteAsOneOrNull()?.let {
            val domainItemDisplayItem = DomainItemDisplayItem(it.toDomainItemData())
            domainItemDisplayItem
        }
    }

    /**
     * This only matches rows whose status is exactly "COMPLETE".
     */
    override fun findDomainItemWithCompleteStatus(domainItemInternalId: Long): DomainItem? {
        return workDatabase.domainItemQueries.findByIdAndStatus(
            domainItemInternalId,
            "COMPLETE"
        ).safeExecuteAsOneOrNull()
    }

    override fun getRelatedDomainItems(internalId: Long): Flow<Map<String, List<DomainItemDisplayItem>>> {
        // The flow re-queries and re-emits whenever the underlying table changes, reading on the
        // IO dispatcher.
        return workDatabase.domainItemQueries.findChildrenWithParentAttributeByDomainItemId(internalId)
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { children ->
                children.groupBy(
                    keySelector = { it.parent_attribute ?: "" },
                    valueTransform = { DomainItemDisplayItem(it.toDomainItemData()) }
                )
            }
    }
}
