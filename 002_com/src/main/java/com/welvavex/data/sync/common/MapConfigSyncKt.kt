/*
 * Reads map layers from the config database, keeps the viewable base layers that have no web map
 * id, deep-loads them and checks each one's map service against the stored services by id. It then
 * downloads each remaining layer's tiled service definition through mapApiService and records the
 * requested URL on it. transform flattens a downloaded definition into an OnlineBaseMapDefinition
 * row.
 */
package com.welvavex.data.sync.common

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.repository.map.MapLayerDomainModel
import com.welvavex.data.repository.map.MapLayerType
import com.welvavex.data.repository.map.mapLayerType
import com.welvavex.data.repository.map.tiledServiceUrl
import com.welvavex.data.repository.map.toMapLayerDomainModel
import com.welvavex.kmp.util.info
import com.welvavex.unity.api.model.arcgis.TiledMapDefinition
import tables.map.MapLayer
import tables.map.OnlineBaseMapDefinition

suspend fun ApplicationSync.fetchBaseMapDefinitions(database: ConfigDatabase): List<TiledMapDefinition> {
    val mapLayers = database
        .mapLayerQueries
        .selectAll()
        .executeAsList()
        .map(MapLayer::toMapLayerDomainModel)

    // Only layers of type Base pass, and viewable must be exactly true, so null counts as hidden;
    // webMapId may be null or empty.
    val basemapLayers = mapLayers.filter { mapLayer ->
        MapLayerType.Base == mapLayer.mapLayerType && mapLayer.viewable == true && mapLayer.webMapId.isNullOrEmpty()
    }

    if (basemapLayers.isEmpty()) {
        info("No basemaps defined in map layer table")
        return emptyList()
    } else {
        val deepLoadedBasemapLayers = MapLayerDomainModel.deepLoadMapLayers(
            database = database,
            mapLayers = basemapLayers
        )

        info("Downloading ${deepLoadedBasemapLayers.size} basemap definition(s)...")

        // Builds a lookup from service id to stored service row, so layers whose service is
        // missing from mapServiceQueries are skipped below.
        val mapServices = deepLoadedBasemapLayers
            .mapNotNull { mapLayer ->
                mapLayer.mapService
            }
            .mapNotNull { mapService ->
                mapService._id
            }.let { ids ->
                database
                    .mapServiceQueries
                    .selectByIds(ids)
                    .executeAsList()
            }.associateBy { mapService ->
                mapService._id
            }

        // A layer is dropped when its service, stored row, URL or fetch result is missing, so the
        // result can be shorter than the count logged above.
        return deepLoadedBasemapLayers.mapNotNull { mapLayer ->
            mapServices[mapLayer.mapService?._id]?.let {
                // baseMapUrl is set to the requested URL, not to anything read from the response.
                mapLayer.tiledServiceUrl?.let { url ->
                    mapApiService.fetchOnlineBasemapDefinition(url)
                        .getOrNull()
                        ?.apply { this.baseMapUrl = url }
                }
            }
        }
    }
}


/** This method transforms a TiledMapDefinition from mapApi to a DTO [OnlineBaseMapDefinition] for storing in config database */
fun TiledMapDefinition.transform(): OnlineBaseMapDefinition {
    // The Boolean singleFusedMapCache is saved as the Long 1 or 0.
    return OnlineBaseMapDefinition(
        baseMapUrl = baseMapUrl,
        spatialReference = spatialReference.wkid,
        units = units,
        minScale = minScale,
        maxScale = maxScale,
        xmin = fullExtent.xmin,
        ymin = fullExtent.ymin,
        xmax = fullExtent.xmax,
        ymax = fullExtent.ymax,
        documentInfoTitle = documentInfo.title,
        documentInfoAuthor = documentInfo.author,
        copyrightText = copyrightText,
        singleFusedMapCache = if (singleFusedMapCache) 1L else 0L,
        spatialReferenceWkt = spatialReference.wkt
    )
}
