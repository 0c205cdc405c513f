package com.welvavex.data.repository.domainitem

import com.welvavex.data.DatabaseUtil
import com.welvavex.data.FeatureInfo
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData.Name
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData.Name.MOBILE_COMPLETED
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData.Name.MOBILE_FAILED
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData.Name.MOBILE_NOT_STARTED
import com.welvavex.data.repository.domainitem.DomainItemStatusGroupData.Name.MOBILE_STARTED
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.repository.util.getJson
import com.welvavex.data.sync.cityworkssync.inspections.InspectionsDomainItemUtilInterface
import com.welvavex.di.DbClient
import com.welvavex.kmp.util.errorLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tables.DomainItem
import tables.FindDomainItemsForUsersAndApplication

class DomainItemRepository(
    private val cwInspectionsDomainItemUtil: InspectionsDomainItemUtilInterface,
    private val configCache: ConfigCacheInterface,
    private val domainItemDataHelper: DomainItemDataHelperInterface
) : DomainItemRepositoryInterface, DbClient {

    /**
     * Maps each domain item status id to its group, keeping only the four mobile groups. Rows in
     * any other group are skipped. If one status id appears in several mobile groups, the last row
     * read wins.
     */
    override fun getDomainItemStatusGroups(): HashMap<String, Name> {
        val groupStatus = HashMap<String, Name>()
        getConfigDatabase().domainItemStatus_GroupQueries.selectAll()
            .executeAsList()
            .map { it.toDomainItemStatusGroupData() }
            .forEach { wosg ->
                when (wosg.groupName) {
                    MOBILE_NOT_STARTED,
                    MOBILE_STARTED,
                    MOBILE_COMPLETED,
                    MOBILE_FAILED -> groupStatus[wosg.domainItemStatusId] = wosg.groupName
                    else -> return@forEach
                }
            }
        return groupStatus
    }

    /**
     * Parent Pelnetix inspections take their group from the inspection status and ignore
     * groupStatus.
     */
    override fun getRelatedDomainItemStatus(domainItemData: DomainItemData, groupStatus: HashMap<String, Name>): Name {
        return if (cwInspectionsDomainItemUtil.isParentPelnetixInspection(domainItemData)) {
            val inspectionStatus = cwInspectionsDomainItemUtil.getParentInspectionStatus(domainItemData)
            cwInspectionsDomainItemUtil.getPelnetixInspectionStatusGroup(inspectionStatus)
        } else {
            // A status id missing from groupStatus, because it is in no mobile group, counts as
            // not started.
            groupStatus[domainItemData.domainitemstatus_id] ?: MOBILE_NOT_STARTED
        }
    }

    override fun getAssetGeometry(domainItemData: DomainItemData?, featureGeometry: MapGeometry?): MapGeometry? {
        // A feature geometry passed in wins. The domain item's stored geometry JSON is parsed only
        // when none is given.
        return featureGeometry ?: domainItemData?.geometry?.let { MapGeometry.parseJsonGeometry(it) }
    }

    override fun getRelatedDomainItemsByInternalIdAndAttributeId(
        internalId: Long,
        attributeId: String
    ): Map<String, List<DomainItemDisplayItem>> {
        val domainItemList = getWorkDatabase()
            .domainItemQueries
            .findChildrenByDomainItemIdAndAttributeDefinitionId(
                parentDomainItemId = internalId,
                parentAttributeDefinitionId = attributeId
            )
            .executeAsList()
            .map {
                DomainItemDisplayItem(domainItemData = it.toDomainItemData())
            }
        // Always a single-entry map keyed by attributeId, even when no children were found, so
        // callers see the attribute with an empty list.
        return mapOf(attributeId to domainItemList)
    }

    override suspend fun getChildDomainItemsForParent(internalId: Long): Map<String, List<DomainItemDisplayItem>> {
        return withContext(Dispatchers.IO) {
            // Blocking SQLDelight query, so it runs on the IO dispatcher. Children are grouped by
            // the attribute definition they hang off, and rows whose parent attribute is null are
            // dropped, since only non-null keys can be returned.
            val domainItems = getWorkDatabase()
                .domainItemQueries
                .findChildrenWithParentAttributeByDomainItemId(internalId)
                .executeAsList()
                .groupBy { domain ->
                    domain.parentAttributeDefinition
                }
                .filterKeys { it != null }
                .mapValues {
                    // The query returns only the raw domain item columns. Lookup-derived fields
                    // like type, status, classification and title are left as empty strings, and
                    // last_download_date is 0L.
                    it.value.map { domain ->
                        DomainItemDisplayItem(
                            domainItemData = DomainItemData(
                                user_id = domain.user_id,
                                internalid = domain.internalid,
                                version = domain.version,
                                geometry = domain.geometry,
                                externalid = domain.externalid,
                                domainitemtype_id = domain.domainitemtype_id,
                                domainitemstatus_id = domain.domainitemstatus_id,
                                domainitempriority_id = domain.domainitempriority_id,
                                domainitemreason_id = domain.domainitemreason_id,
                                organisationalunit_id = domain.organisationalunit_id,
                                address_id = domain.address_id,
                                notes = domain.notes,
                                creationdate = domain.creationdate,
                                createdbyuser_id = domain.createdbyuser_id,
                                lastupdated = domain.lastupdated,
                                lastupdatedbyuser_id = domain.lastupdatedbyuser_id,
                                assignedtouser_id = domain.assignedtouser_id,
                                extras = domain.extras,
                                projectedstartdate = domain.projectedstartdate,
                                projectedenddate = domain.projectedenddate,
                                extensions = domain.extensions,
                                server_id = domain.server_id,
                                is_new = domain.is_new,
                                values_json = domain.values_json,
                                displaytype = domain.displaytype,
                                displayname = domain.displayname,
                                externaldomainitemurl = domain.externaldomainitemurl,
                                externaldomainitemid = domain.externaldomainitemid,
                                status = domain.status,
                                relateditemtype = domain.relateditemtype,
                                relateditemid1 = domain.relateditemid1,
                                relateditemid2 = domain.relateditemid2,
                                subtenant = domain.subtenant,
                                guid = domain.guid,
                                displaytitle = "",
                                last_download_date = 0L,
                                domain_item_type = "",
                                domain_item_type_alias = "",
                                domain_item_type_short_code = "",
                                form_alias = "",
                                domain_item_type_icon = "",
                                domain_item_status = "",
                                domain_item_priority = "",
                                domain_item_reason = "",
                                domain_item_classification_string = "",
                                domain_item_classification_alias = "",
                                domain_item_classification_short_code = "",
                                sync_status = domain.sync_status
                            )
                        )
                    }
                }

            // Null keys were filtered out above, so the map can be viewed with non-null keys
            @Suppress("UNCHECKED_CAST")
            domainItems as? Map<String, List<DomainItemDisplayItem>> ?: emptyMap()
        }
    }

    override fun getAttributeAliasNameForAttributeId(attributeId: String): String? {
        // Null when the attribute id isn't in the cache or the definition has no alias.
        return configCache.getAttributeDefinitionDataByIdCache().get(attributeId)?.aliasName
    }

    override fun getDomainItemByServerIdAndStatus(
        serverId: String,
        status: String
    ): DomainItem? {
        return with(DatabaseUtil) {
            getWorkDatabase().domainItemQueries.findByServerIdAndStatus(
                server_id = serverId,
                status = status
            ).safeExecuteAsOneOrNull()
        }
    }

    /**
     * Returns null, so the item is left out, when its type, its type's classification or its form
     * definition can't be found.
     */
    private suspend fun mapDomainItemDisplayItem(
        domainItemEntity: FindDomainItemsForUsersAndApplication,
        featureInfoMap: Map<String, FeatureInfo>?
    ): DomainItemListItem? {
        val domainItemType =
            domainItemDataHelper.getDomainItemTypeById(domainItemEntity.domainitemtype_id) ?: return null
        val domainItemClassification =
            domainItemDataHelper.getDomainItemClassificationById(domainItemType.domain_item_classification_id)
                ?: return null
        val formDefinition =
            domainItemDataHelper.getFormDefinitionByDomainItemStatusAndTypeId(
                domainItemEntity.domainitemstatus_id,
                domainItemEntity.domainitemtype_id,
                domainItemEntity.requires_user_action
            )

        // Only a missing form definition is logged. A missing type or classification returns null
        // silently above.
        if (formDefinition == null) {
            errorLog("DomainItemRepository.mapDomainItemDisplayItem: Could not find form definition for domain item $domainItemEntity")
            return null
        }

        // Card config is decoded only when the form definition has one. Malformed JSON makes
        // decodeFromString throw, and nothing here catches it.
        val cardConfig: CardConfig? = formDefinition.card_config?.let { cardConfigJsonString ->
            getJson().decodeFromString(CardConfig.serializer(), cardConfigJsonString)
        }

        val mapGeometry: MapGeometry? = domainItemEntity.geometry?.let { MapGeometry.parseJsonGeometry(it) }

        // A missing classification alias or short code becomes "". Feature info is looked up by
        // domain item type id, and is null when featureInfoMap is null or has no entry for that
        // type.
        return domainItemEntity.toDomainItemDisplayItem(
            domainItemClassificationId = domainItemType.domain_item_classification_id,
            domainItemClassificationString = domainItemClassification.alias
                ?: "",
            domainItemClassificationShortCode = domainItemClassification.shortCode
                ?: "",
            formDefinition = formDefinition,
            cardConfig = cardConfig,
            featureInfo = featureInfoMap?.get(domainItemEntity.domainitemtype_id),
            mapGeometry = mapGeometry
        )
    }
}
