package com.welvavex.presenter.map

import com.welvavex.data.DatabaseUtil
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attachments.AttachmentSyncStatus
import com.welvavex.data.repository.attachments.FeatureAttachmentRepositoryInterface
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.Status
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.data.repository.map.MapLayerSelectionDomainModel
import com.welvavex.data.repository.map.MapLayerType
import com.welvavex.data.repository.map.getMapLayerType
import com.welvavex.di.DbClient
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import tables.map.MapLayer
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class MapRepository(
    private val configCacheInterface: ConfigCacheInterface,
    private val mapHelperInterface: MapHelperInterface,
    private val featureAttachmentRepository: FeatureAttachmentRepositoryInterface
) : DbClient, KoinComponent {

    suspend fun getMapLayerSelections(
        moduleId: String?,
        mapLayerTypeMatch: MapLayerType?,
        viewableOnly: Boolean
    ): Set<MapLayerSelectionDomainModel> {
        // A null or empty moduleId skips the per-module cache and uses every selection; an unknown
        // moduleId yields an empty set.
        val allMapLayers = if (moduleId.isNullOrEmpty())
            queryAllMapLayerSelections(false)
        else configCacheInterface.getMapLayerSelectionByApplicationCache()
            .get(moduleId)
            .orEmpty()
        // A null type match disables type filtering, but a concrete type drops entries whose
        // maplayer is null. With viewableOnly, a layer whose viewable is null still passes; only
        // an explicit false is removed.
        return allMapLayers.filterTo(mutableSetOf<MapLayerSelectionDomainModel>()) {
            (mapLayerTypeMatch == null || mapLayerTypeMatch == it.maplayer?.getMapLayerType()) &&
            (!viewableOnly || it.maplayer?.viewable != false)

        }
    }

    suspend fun queryAllMapLayerSelections(
        tempDb : Boolean
    ): List<MapLayerSelectionDomainModel> {
        return withContext(Dispatchers.Default){
            suspendCoroutine { continuation ->
                continuation.resume(
                    emptyList()
                )
            }
        }
    }

    /***
     * Get the map layer info for a given layer
     * @param entityName map layers name
     * @return MapLayerInfo (map layer, List(alias names of the layer), url to layer) or null if no layer or service is found
     ***/
    fun getMapLayerInfo(entityName: String): MapLayerInfo? {
        val mapLayer = getMapLayer(entityName)

        return mapLayer?.let {
            with(DatabaseUtil) {
                // The layer must reference a map service; a null mapservice throws here rather
                // than returning null.
                getConfigDatabase().mapServiceQueries.selectByIds(listOf(it.mapservice!!))
                    .safeExecuteAsOneOrNull()
            }?.let { mapservice ->

                    val mapService = if (mapservice.resturl?.endsWith("/") == true) {
                        mapservice.resturl
                    } else {
                        "${mapservice.resturl}/"
                    }
                    val layerUrl = "$mapService${mapLayer.layerindex}"

                    // Order is alias names, then the requested name, then gisLayerName; duplicates
                    // are not removed.
                    val layerNames =
                        getConfigDatabase().cwAssetAliasesQueries
                            .findAliasNamesByAssetName(mapLayer.entitytype ?: entityName)
                            .executeAsList()
                            .mapNotNull { aliasResult ->
                                aliasResult.aliasName
                            }.toMutableList().apply {
                                add(entityName)
                                mapLayer.gisLayerName?.let { addAll(listOf(it)) }
                            }
                    MapLayerInfo(mapLayer, layerNames, layerUrl)
                }
        }
    }

    fun getLayerNamesForEntityTypes(entityTypes: Set<String>): Map<String, String> {
        val layerNames = mutableMapOf<String, String>()
        for (entityType in entityTypes) {
            // Entity types that resolve to no layer or no service are left out of the result.
            val mapLayerInfo = getMapLayerInfo(entityType)
            mapLayerInfo?.let { info ->
                val layerKey = info.mapLayer?.gisLayerName ?: info.mapLayer?.webmaptitle ?: entityType
                // Key falls back from gisLayerName to webmaptitle to the entity type; when two
                // entity types share a key, the one iterated later overwrites the earlier.
                layerNames[layerKey] = entityType
            }
        }
        return layerNames
    }

    /***
     * Get GIS feature attributes from provided list of layer names and featureId
     *
     * @param names alias name of entityType (entity.code)
     * @param featureId id of the feature to query
     * @return Map of AttributeDefinitionData to the values of the feature, or null if no layer is found
     ***/
    suspend fun getGISFeatureAttributes(
        names: List<String>,
        featureId: String
    ): Map<AttributeDefinitionData, Any?>? {
        // The last name that resolves to a layer wins
        var mapLayerInfo: MapLayerInfo? = null
        names.forEach { name ->
            getMapLayerInfo(name)?.let { ml ->
                mapLayerInfo = ml
            }
        }
        // Null when no name resolves; with no matching entity the preferred field name is passed
        // as null.
        return mapLayerInfo?.let { info ->
            val cwEntity = info.mapLayer?.let { mapLayer ->
                mapLayer.entitytype?.let { entityType ->
                    getConfigDatabase().cwEntityQueries.findByCodes(listOf(entityType))
                        .executeAsList().firstOrNull()
                }
            }
            mapHelperInterface.queryFeatureDetails(
                names = info.aliasNames,
                layerUrl = info.featureLayerUrl,
                featureId = featureId,
                preferredFieldName = cwEntity?.entityUidField
            )
        }
    }

    /**
     * Lookup order is layer name, then entity type, then webmap title, then the map layer
     * referenced by the first subtype row for that entity type; the first hit stops the search,
     * and each query takes only its first row.
     */
    fun getMapLayer(labelName: String): MapLayer? {
        var mapLayer = getConfigDatabase().mapLayerQueries.findEntityLayersByLayerName(labelName)
            .executeAsList().firstOrNull()
        if (mapLayer == null) {
            mapLayer = getConfigDatabase().mapLayerQueries.findEntityLayersByEntityType(labelName)
                .executeAsList().firstOrNull()
            if (mapLayer == null) {
                mapLayer =
                    getConfigDatabase().mapLayerQueries.findEntityLayersByWebmapTitle(labelName)
                        .executeAsList().firstOrNull()
            }
        }
        if (mapLayer == null) {
            getConfigDatabase().mapLayerSubTypeQueries.selectByEntityType(labelName)
                .executeAsList()
                .firstOrNull()?.let {
                    mapLayer =
                        getConfigDatabase().mapLayerQueries.selectByIds(listOf(it.mapLayerId))
                            .executeAsList()
                            .firstOrNull()
                }
        }
        return mapLayer
    }

    fun getMapLayerByWebMapId(webMapLayerIdOrTableName: String): MapLayer? {
        // A webmap layer id match takes precedence; otherwise the value goes through the name,
        // entity type, title and subtype lookups.
        return getConfigDatabase().mapLayerQueries.findLayersByWebMapLayerId(webMapLayerIdOrTableName)
            .executeAsList().firstOrNull()
            ?: getMapLayer(webMapLayerIdOrTableName)
    }

    /**
     * Same URL rule as in getMapLayerInfo; returns null when no service row is found, and throws
     * when mapservice is null.
     */
    fun getLayerUrl(mapLayer: MapLayer): String? {
        with(DatabaseUtil) {
            getConfigDatabase().mapServiceQueries.selectByIds(listOf(mapLayer.mapservice!!))
                .safeExecuteAsOneOrNull()
        }?.let {
                val mapService = if (it.resturl?.endsWith("/") == true) {
                    it.resturl
                } else {
                    "${it.resturl}/"
                }
                return "$mapService${mapLayer.layerindex}"
            }
        return null
    }

    suspend fun addFeatureAttachmentEntry(
        serverId: String,
        featureId: String,
        layerName: String,
        fileName: String,
        contentType: String,
        fileSize: Long = 0L,
        fileAbsolutePath: String
    ) {
        info(
            "Adding Feature Attachment Entry: fileName=$fileName, contentType=$contentType, fileAbsolutePath=$fileAbsolutePath"
        )
        // featureId must be a decimal number; any other text throws NumberFormatException before
        // the repository is called.
        featureAttachmentRepository.addFeatureAttachmentEntry(
            serverId,
            featureId.toLong(),
            layerName,
            contentType,
            fileName,
            fileSize,
            fileAbsolutePath
        )
    }

    suspend fun updateFeatureAttachmentEntry(
        fileGlobalId: String,
        relatedItemInternalId: Long,
        serverId: String,
        name: String,
        status: Status = Status.COMPLETE,
        uploaded: AttachmentSyncStatus = AttachmentSyncStatus.SYNCED
    ) {
        // Defaults mark the entry complete and synced, so callers recording a failure must pass
        // status and uploaded explicitly.
        featureAttachmentRepository.updateFeatureAttachmentEntry(
            fileGlobalId = fileGlobalId,
            relatedItemInternalId = relatedItemInternalId,
            serverId = serverId,
            name = name,
            status = status,
            uploaded = uploaded
        )
    }

    private fun getMapLayerAndUrl(names: List<String>): Pair<MapLayer, String>? {
        // The List of names that we receive may have both the code and alias names of an entity
        // Iterate over the list until we find a matching map layer
        val mapLayer = names.firstNotNullOfOrNull {
            getMapLayer(it)
        } ?: run {
            errorLog("Failed to find map layer for names: $names")
            return null
        }

        // A layer is only usable with a URL, so a layer without a service row also yields null.
        val url = getLayerUrl(mapLayer) ?: run {
            errorLog("Failed to find layer URL for names: $names")
            return null
        }

        return mapLayer to url
    }
}
