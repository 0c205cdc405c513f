package com.welvavex.data.repository.map

import com.welvavex.config.ConfigDatabase
import com.welvavex.presenter.map.AuthCredentials
import tables.map.MapLayer
import tables.map.MapService

data class MapLayerDomainModel(
    val id: String,
    var mapService: MapService?,
    val gisLayerName: String?,
    val featureType: String?,
    val layerIndex: Long?,
    val layerType: String?,
    val viewable: Boolean?,
    val entityType: String?,
    val workOrderAsset: Long?,
    val identityColumn: String?,
    val sortOrder: Long?,
    val searchDefinitionJson: String?,
    val opacity: Double?,
    val popupInfoJson: String?,
    val spatialReference: String?,
    val online: Boolean?,
    val webMapId: String? = null,
    val webMapItemId: String? = null,
    val webMapTitle: String? = null,
    var authCredentials: AuthCredentials? = null,
) {
    companion object{
        /**
         * Replaces each layer's partial mapService with the full database row, mutating the given
         * layers in place and returning the same list.
         */
        fun deepLoadMapLayers(
            database : ConfigDatabase,
            mapLayers : List<MapLayerDomainModel>
        ) : List< MapLayerDomainModel>{
            val mapServiceQueries = database.mapServiceQueries
            // Fetches all services in one query; a layer whose service id has no row ends with a
            // null mapService.
            val mapServices = mapServiceQueries.selectByIds( mapLayers.mapNotNull { it.mapService?._id } ).executeAsList().associateBy { it._id }
            mapLayers.forEach { mapLayer->
                mapLayer.mapService = mapServices[mapLayer.mapService?._id]
            }
            return mapLayers
        }

    }
}

/**
 * The layer's role, read from its feature type ("Base", "Entity", "WorkOrderDetail"...) by name,
 * ignoring case; a number is taken as the position in [MapLayerType]. Null when it names none.
 */
fun MapLayerDomainModel.getMapLayerType(): MapLayerType? =
    featureType?.let { type ->
        type.toIntOrNull()?.let { MapLayerType.entries.getOrNull(it) }
            ?: MapLayerType.entries.firstOrNull { it.name.equals(type, ignoreCase = true) }
    }

/**
 * The URL of the map service that serves this layer's tiles, as it is matched against the stored
 * online basemap definitions.
 */
fun MapLayerDomainModel.getTiledServiceUrl(): String? = mapService?.resturl

/**
 * The URL of the layer in its map service: the service REST URL followed by the layer index, e.g.
 * "https://host/arcgis/rest/services/Water/MapServer/3". Null without a service URL or an index.
 */
fun MapLayerDomainModel.getLayerUrl(): String? {
    val serviceUrl = mapService?.resturl ?: return null
    val index = layerIndex ?: return null
    return if (serviceUrl.endsWith("/")) "$serviceUrl$index" else "$serviceUrl/$index"
}

/**
 * Maps a stored layer row to its domain model. Only the service id is known here, so mapService
 * holds just that id until [MapLayerDomainModel.deepLoadMapLayers] replaces it with the full row.
 */
fun MapLayer.toMapLayerDomainModel(): MapLayerDomainModel = MapLayerDomainModel(
    id = _id,
    mapService = mapservice?.let { MapService(it, null, null, null, null, null, null, null, null, null, null) },
    gisLayerName = gisLayerName,
    featureType = featuretype,
    layerIndex = layerindex,
    layerType = layertype,
    viewable = viewable?.let { it != 0L },
    entityType = entitytype,
    workOrderAsset = workorderasset,
    identityColumn = identitycolumn,
    sortOrder = sortorder,
    searchDefinitionJson = searchdefinitionjson,
    opacity = opacity,
    popupInfoJson = popupinfojson,
    spatialReference = spatialreference,
    online = online?.let { it != 0L },
    webMapId = webmapid,
    webMapItemId = webmapitemid,
    webMapTitle = webmaptitle,
)
