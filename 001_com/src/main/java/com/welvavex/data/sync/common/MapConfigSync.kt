/*
 * Builds the list of online basemap definitions from the local config database and flattens each
 * one into a table row. fetchBaseMapDefinitions reads every map layer and keeps the viewable base
 * layers that have no web map id. It deep-loads those layers and checks that each one's map
 * service exists in the database. For each remaining layer it resolves a tiled service URL and
 * fetches the definition over the network through mapApiService. transform then copies a fetched
 * definition into an OnlineBaseMapDefinition row.
 */
package com.welvavex.data.sync.common

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.repository.map.MapLayerDomainModel
import com.welvavex.data.repository.map.MapLayerType
import com.welvavex.data.repository.map.getMapLayerType
import com.welvavex.data.repository.map.getTiledServiceUrl
import com.welvavex.data.repository.map.toMapLayerDomainModel
import com.welvavex.kmp.util.info
import com.welvavex.unity.api.model.arcgis.TiledMapDefinition
import tables.map.OnlineBaseMapDefinition

/**
 * A layer is dropped without error if its service row is missing, it has no tiled URL or its fetch
 * fails, so the result can be shorter than the filtered list or empty.
 */
suspend fun ApplicationSync.fetchBaseMapDefinitions(database: ConfigDatabase): List<TiledMapDefinition> {
    val layerList = database.mapLayerQueries.selectAll().executeAsList().map { it.toMapLayerDomainModel() }
    val basemapLayers =
        layerList.filter {
            // Comparing with true excludes layers whose viewable flag is null as well as false.
            MapLayerType.Base == it.getMapLayerType() && it.viewable == true
        }.filter {
            // skip base layers that reference a web map
            it.webMapId.isNullOrEmpty()
        }
    if (basemapLayers.isEmpty()) {
        info("No basemaps defined in map layer table")
        return listOf()
    }
    val deepLoadedBasemapLayers = MapLayerDomainModel.deepLoadMapLayers(database, basemapLayers)
    info("Downloading ${deepLoadedBasemapLayers.size} basemap definition(s)...")
    val mapServiceIds = deepLoadedBasemapLayers.mapNotNull { it.mapService?._id }
    // All service rows are read in one query and indexed by id, so each layer is then checked with
    // a map lookup.
    val mapServices = database.mapServiceQueries.selectByIds(mapServiceIds).executeAsList()
    val idToMapService = mapServices.associateBy { it._id }
    val baseMapDefinitions = mutableListOf<TiledMapDefinition>()
    deepLoadedBasemapLayers.forEach { mapLayer ->
        // skip layers whose map service is not in the database
        mapLayer.mapService?._id?.let { idToMapService[it] } ?: return@forEach
        val baseMapUrl = mapLayer.getTiledServiceUrl() ?: return@forEach
        val baseMapDefinition = mapApiService.fetchOnlineBasemapDefinition(baseMapUrl).getOrNull() ?: return@forEach
        // The fetched definition stores the URL it was requested from, and transform writes that
        // URL as the row's first column.
        baseMapDefinition.baseMapUrl = baseMapUrl
        baseMapDefinitions.add(baseMapDefinition)
    }
    return baseMapDefinitions
}

fun TiledMapDefinition.transform(): OnlineBaseMapDefinition {
    return OnlineBaseMapDefinition(
        baseMapUrl,
        spatialReference.wkid,
        units,
        minScale,
        maxScale,
        fullExtent.xmin,
        fullExtent.ymin,
        fullExtent.xmax,
        fullExtent.ymax,
        documentInfo.title,
        documentInfo.author,
        copyrightText,
        if (singleFusedMapCache) 1L else 0L,
        spatialReference.wkt
    )
}
