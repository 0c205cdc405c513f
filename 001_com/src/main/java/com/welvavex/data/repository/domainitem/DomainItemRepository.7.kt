package com.welvavex.data.repository.domainitem

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.welvavex.data.DatabaseUtil.safeExecuteAsOneOrNull
import com.welvavex.data.FeatureInfo
import com.welvavex.data.UserPrefUtils
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.repository.util.json
import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseTaskConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseViolationConfigurations
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.di.DbClient
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.presenter.map.MapRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import tables.DomainItem

class DomainItemRepository(
    private val mapRepository: MapRepository,
    private val domainItemDataHelper: DomainItemDataHelperInterface
) : DomainItemRepositoryInterface, DbClient{

    /**
     * Gathers the ids of every query result type as strings, so a change in any of the six result
     * tables yields a new list. A classification missing from queryIdMap passes null to its query,
     * and null ids are dropped.
     */
    private fun getExternalDomainItemIdsFromQueryResults(queryIdMap: Map<String,Int?>): Flow<List<String>> {
        val caseObjectIds = workDatabase.cWCaseQueryResultsQueries.getCaObjectIds(queryIdMap[CaseConfigurations.caseClassificationId]?.toLong()).asFlow().mapToList(Dispatchers.IO).map { ids -> ids.mapNotNull { id -> id?.toString() } }
        val caseTaskIds = workDatabase.cWCaseTaskQueryResultsQueries.getCaTaskIds(queryIdMap[CaseTaskConfigurations.caseTaskClassificationId]?.toLong()).asFlow().mapToList(Dispatchers.IO).map { ids -> ids.mapNotNull { id -> id?.toString() } }
        val caseViolationIds = workDatabase.cWCaseViolationQueryResultsQueries.getCaViolationIds(queryIdMap[CaseViolationConfigurations.caseViolationClassificationId]?.toLong()).asFlow().mapToList(Dispatchers.IO).map { ids -> ids.mapNotNull { id -> id?.toString() } }
        val inspectionsIds = workDatabase.cWInspectionQueryResultsQueries.getInspectionIds(queryIdMap[InspectionConfigurations.inspectionClassificationId]?.toLong()).asFlow().mapToList(Dispatchers.IO).map { ids -> ids.mapNotNull { id -> id?.toString() } }
        val workOrderIds = workDatabase.cWWorkOrderQueryResultsQueries.getWorkOrderIds(queryIdMap[WorkOrderConfigurations.workorderClassificationId]?.toLong()).asFlow().mapToList(Dispatchers.IO).map { ids -> ids.mapNotNull { id -> id?.toString() } }
        val serviceRequestIds = workDatabase.cWServiceRequestQueryResultsQueries.getServiceRequestIds(queryIdMap[ServiceRequestConfigurations.serviceRequestClassificationId]?.toLong()).asFlow().mapToList(Dispatchers.IO).map { ids -> ids.mapNotNull { id -> id?.toString() } }
        // Lists are concatenated in this fixed order (cases, tasks, violations, inspections, work
        // orders, service requests), and ids found in more than one list stay duplicated.
        return (combine(caseObjectIds, caseTaskIds, caseViolationIds, inspectionsIds, workOrderIds, serviceRequestIds) {
            caObjectIds, caTaskIds, caViolationIds, inspectionIds, workorderIds, serviceRequestIds ->
            caObjectIds + caTaskIds + caViolationIds + inspectionIds + workorderIds + serviceRequestIds
        })
    }

    /**
     * Returns null, after logging, when the form definition, type or classification is missing, so
     * callers using mapNotNull drop the item rather than failing the whole list.
     */
    private suspend fun mapDomainItemDisplayItem(domainItem: DomainItem, featureInfoMap: Map<String, FeatureInfo>?): DomainItemListItem? {
        val formDefinition = domainItemDataHelper.getFormDefinitionByDomainItemStatusAndTypeId(
            domainItem.domainitemstatus_id,
            domainItem.domainitemtype_id,
            domainItem.requires_user_action,
        ) ?: run {
            errorLog("DomainItemRepository.mapDomainItemDisplayItem: Could not find form definition for domain item $domainItem")
            return null
        }

        val domainItemType = domainItemDataHelper.getDomainItemTypeById(domainItem.domainitemtype_id) ?: run {
            errorLog("DomainItemRepository.mapDomainItemDisplayItem: Could not find domainItemType for domain item $domainItem")
            return null
        }

        val domainItemClassification = domainItemDataHelper.getDomainItemClassificationById(domainItemType.domain_item_classification_id) ?: run {
            errorLog("DomainItemRepository.mapDomainItemDisplayItem: Could not find classification for domain item $domainItem")
            return null
        }

        // Card config is decoded only when stored. Malformed JSON throws from decodeFromString
        // instead of returning null.
        val cardConfig = formDefinition.card_config?.let {
            json.decodeFromString<CardConfig>(it)
        }

        val geometry = domainItem.geometry?.let { MapGeometry.parseJsonGeometry(it) }

        // A missing alias or short code becomes an empty string.
        return domainItem.toDomainItemDisplayItem(
            domainItemType.domain_item_classification_id,
            domainItemClassification.alias ?: "",
            domainItemClassification.shortCode ?: "",
            formDefinition,
            cardConfig,
            featureInfoMap?.get(domainItem.domainitemtype_id),
            geometry
        )
    }

    private fun findDomainItemsForApplication(domainItemTypeIds: Flow<List<String>>, moduleId: String): Flow<List<DomainItemListItem>> {
        // flatMapLatest drops the running query whenever a new type id list arrives, so only
        // results for the latest ids are emitted. No feature info is attached here.
        return domainItemTypeIds.flatMapLatest { typeIds ->
            workDatabase.domainItemQueries.findDomainItemsForApplication(typeIds, moduleId)
                .asFlow()
                .mapToList(Dispatchers.IO)
                .map { domainItems ->
                    domainItems.mapNotNull { domainItem ->
                        mapDomainItemDisplayItem(domainItem, null)
                    }
                }
        }
    }

    override suspend fun featureDomainItemHasEdits(domainItemData: DomainItemData?): Boolean {
        if (domainItemData != null) {
            // relateditemid1 holds "entity/objectId" and must contain a "/", because
            // entityIdPair[1] is read; "Parcels/42" gives entity "Parcels" and objectId "42".
            domainItemData.relateditemid1?.let { entityIdPairString ->
                val entityIdPair = entityIdPairString.split("/")
                val entity = entityIdPair[0]
                val objectId = entityIdPair[1]
                val mapLayer = if (entity.isNotEmpty()) {
                    mapRepository.getMapLayer(entity)
                } else null
                // For "Parcels/42" this builds "GEODATABASE-42--" plus the layer's GIS name. With
                // an empty entity or no layer found, the text "null" takes its place.
                val key = "GEODATABASE-" + objectId + "--" + mapLayer?.gisLayerName
                return UserPrefUtils.getBooleanPref(key, false)
            }
        }
        return false
    }

    override suspend fun setFeatureAsUnSynced(domainItemData: DomainItemData?): Boolean {
        if (domainItemData != null) {
            domainItemData.relateditemid1?.let { entityIdPairString ->
                val entityIdPair = entityIdPairString.split("/")
                val entity = entityIdPair[0]
                val objectId = entityIdPair[1]
                return mapRepository.setFeatureAsUnsynced(objectId, entity, false)
            }
        }
        return false
    }

    override suspend fun getFeatureAttributesOfChildDomainItem(domainItemData: DomainItemData?): Map<AttributeDefinitionData, Any?>? {
        // Child types split relateditemid1 at the first "/", while other types split at the last
        // one, so there the entity part may itself contain slashes and is passed where a feature
        // layer URL goes.
        if (domainItemData?.domainitemtype_id == CaseConfigurations.caseChildDomainItemTypeId ||
            domainItemData?.domainitemtype_id == InspectionConfigurations.inspectionChildDomainItemTypeId ||
            domainItemData?.domainitemtype_id == WorkOrderConfigurations.workorderChildDomainItemTypeId ||
            domainItemData?.domainitemtype_id == ServiceRequestConfigurations.serviceRequestChildDomainItemTypeId) {
            domainItemData.relateditemid1?.let { entityIdPairString ->
                val entityIdPair = entityIdPairString.split("/")
                val entity = entityIdPair[0]
                val objectId = entityIdPair[1]
                info("Finding map layer info for entity $entity")
                val mapLayerInfo = mapRepository.getMapLayerInfo(entity)
                info("Finding map layer info for entity $entity complete. MapLayerInfo: $mapLayerInfo")
                // entitytype may be null when no layer info was found. Only the first matching
                // entity is used.
                val cwEntities = configDatabase.cWEntityQueries.findByCodes(listOf(
                    mapLayerInfo?.mapLayer?.entitytype
                )).executeAsList()
                val cwEntity = cwEntities.firstOrNull()
                info("Found cwEntity: $cwEntity (of total: ${cwEntities.size})")
                // Without layer info there is no feature URL to query, so the result falls through
                // to null.
                if (mapLayerInfo != null) {
                    return mapRepository.getMapHelperInterface().queryFeatureDetails(
                        mapLayerInfo.aliasNames,
                        mapLayerInfo.featureLayerUrl,
                        objectId,
                        mapLayerInfo.mapLayer?.webmapid,
                        cwEntity?.entityUidField
                    )
                }
            }
        } else {
            // With no "/" present, both substringBeforeLast and substringAfterLast return the
            // whole string, so entity and objectId are then the same value.
            val entity = domainItemData?.relateditemid1?.substringBeforeLast("/")
            val objectId = domainItemData?.relateditemid1?.substringAfterLast("/")
            if (entity != null) {
                return mapRepository.getMapHelperInterface().queryFeatureDetails(
                    listOf(),
                    entity,
                    objectId,
                    null,
                    null
                )
            }
        }
        return null
    }

    override fun getDomainItemFlow(internalId: Long): Flow<DomainItemDisplayItem?> {
        // Emits again whenever the row changes, and emits null once no row has that id.
        return workDatabase.domainItemQueries.findByInternalId(internalId).asFlow().mapToOneOrNull(Dispatchers.IO)
            .map { domainItem ->
                domainItem?.let { DomainItemDisplayItem(it.toDomainItemData()) }
            }
    }

    override fun getDomainItem(internalId: Long): DomainItemDisplayItem? {
        return workDatabase.domainItemQueries.findByInternalId(internalId).safeExecuteAsOneOrNull()?.let {
            DomainItemDisplayItem(it.toDomainItemData())
        }
    }

    override fun getParentDomainItem(childDomainItemInternalId: Long): DomainItem? {
        return workDatabase.domainItemQueries.findParents(childDomainItemInternalId).safeExecuteAsOneOrNull()
    }
}
