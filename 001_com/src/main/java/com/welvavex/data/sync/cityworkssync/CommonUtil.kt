package com.welvavex.data.sync.cityworkssync

import com.esri.core.geometry.SpatialReference
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.GlobalState
import com.welvavex.data.UserPrefUtils
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attributedefinition.toAttributeDefinition
import com.welvavex.data.repository.isPelnetixClassification
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.sync.common.MapLayerEntry
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.kmp.util.errorLog
import java.util.Locale
import tables.DomainItem
import tables.forms.AttributeDefinition
import tables.map.MapLayer

/**
 * CommonUtil, common helper methods for Pelnetix sync.
 *
 * @property configCache
 * @property mapHelper
 */
class CommonUtil(
    private val configCache: ConfigCacheInterface,
    private val mapHelper: MapHelperInterface
) : CommonUtilInterface, DbClient {
    // resolved from the session scope on first access
    val configDatabase: ConfigDatabase by Computed {
        getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>()
    }

    /**
     * The companion resolves its own session-scoped ConfigDatabase, so these helpers work without
     * a CommonUtil instance.
     */
    companion object : DbClient {
        // resolved from the session scope on first access
        private val configDatabase: ConfigDatabase by Computed {
            getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>()
        }

        /**
         * invertTheSign, inverts the sign of the specified number
         *
         * @param id
         * @return id * -1
         */
        fun invertTheSign(id: Number): Long {
            // The value is truncated to Long before negating, so 42 gives -42 and 3.7 gives -3.
            // Long.MIN_VALUE overflows back to itself.
            return id.toLong() * -1
        }

        /**
         * findMapLayer, returns MapLayerEntry
         *
         * @param entityType
         * @return MapLayerEntry
         */
        fun findMapLayer(entityType: String): MapLayerEntry? {
            val mapLayers = findMapLayerByEntityType(entityType)
            if (mapLayers.isEmpty()) {
                return null
            }
            // When several layers share an entity type, only the first row returned is used.
            val mapLayer: MapLayer = mapLayers[0]
            // Returns null if the layer's map service is not found. A missing REST URL becomes ""
            // and a missing layer index becomes 0.
            val mapService = ConfigDatabaseUtil.queryMapService(configDatabase, mapLayer.mapservice) ?: return null
            return MapLayerEntry(
                mapService.resturl ?: "",
                mapLayer.layerindex?.toInt() ?: 0
            )
        }

        /**
         * findMapLayerByEntityType, returns the MapLayer list from database by entityType
         *
         * @param entityType
         * @return MapLayer list
         */
        fun findMapLayerByEntityType(entityType: String): List<MapLayer> {
            // Uppercasing with Locale.ROOT makes the lookup independent of the caller's casing and
            // the device locale. For example, "workorder" matches "WORKORDER" even under a Turkish
            // locale.
            return configDatabase.mapLayerQueries.findByEntityType(entityType.uppercase(Locale.ROOT)).executeAsList()
        }
    }

    /**
     * getAttributeDefinitionsByDomainItemType, gets attribute definition entities for the
     * given domain item type id and status.
     *
     * @param domainItemTypeId
     * @param domainItemStatusId
     * @param requiresUserAction, defaults to true when null
     */
    override fun getAttributeDefinitionsByDomainItemType(
        domainItemTypeId: String,
        domainItemStatusId: String,
        requiresUserAction: Boolean?
    ): Map<String, AttributeDefinition> {
        // LinkedHashMap keeps the cached definitions in iteration order. Every early return hands
        // back this empty map, never null.
        val attributeDefinitionsMap: MutableMap<String, AttributeDefinition> = LinkedHashMap()
        val domainItemType = configCache.domainItemTypeCache.get(domainItemTypeId) ?: return attributeDefinitionsMap

        val formDefinitionDomainItemStatusTypeQueries = configDatabase
            .formDefinitionDomainItemStatusTypeQueries
        val formDefinition = with(DatabaseUtil) {
            formDefinitionDomainItemStatusTypeQueries
                .getFormDefinitionByDomainItemStatusAndTypeId(domainItemStatusId, domainItemTypeId, requiresUserAction ?: true)
                .safeExecuteAsOneOrNull()
        }
        val formDefinitionId = formDefinition?._id
        // When no form definition is found, this logs the error and returns the empty map instead
        // of throwing.
        if (formDefinitionId == null) {
            errorLog(
                "CommonUtil, getAttributeDefinitionsByDomainItemType: Could not find form definition for domain item " +
                    "type id: ".plus(domainItemTypeId).plus(" and status id: ").plus(domainItemStatusId)
            )
            return attributeDefinitionsMap
        }

        // map the form definition's cached attribute definitions
        configCache.formDefinitionAttributeDefinitionsCache.get(formDefinitionId)?.let { definitionsData ->

            definitionsData.forEach { entry ->
                attributeDefinitionsMap[entry.key] = entry.value.toAttributeDefinition()
            }
        }
        return attributeDefinitionsMap
    }

    /**
     * getPelnetixProjectedGeometry, method to get the geometry of the given domain item projected to the
     * Pelnetix spatial reference.
     *
     * @return Pelnetix projected map geometry for the given domain item, or null
     */
    override fun getPelnetixProjectedGeometry(currentDomainItem: DomainItem): MapGeometry? {
        // Falls back to WKID 102100 when the preference has never been set.
        val wkId = UserPrefUtils.getLongPref(
            "pk_pelnetix_spatial_reference_id",
            102100L
        )

        // If the item has no geometry, null is passed on to project.
        val currentDomainItemMapGeometry = currentDomainItem.geometry?.let { MapGeometry.parseJsonGeometry(it) }
        return mapHelper.project(
            currentDomainItemMapGeometry,
            SpatialReference.create(wkId.toInt())
        )
    }

    /**
     * isPelnetixWorkActivity, returns true if the classification associated with currentClassificationId
     * (if any) is a Pelnetix classification
     */
    override fun isPelnetixWorkActivity(): Boolean {
        // Returns false when no classification is selected or it is absent from the cache.
        return if (GlobalState.currentClassificationId != null) {
            val classification =
                configCache.domainItemClassificationCache.get(GlobalState.currentClassificationId!!)
            classification != null && isPelnetixClassification(classification)
        } else {
            false
        }
    }
}
