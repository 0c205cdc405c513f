/*
 * Reads all active layer selections from the temp or main config database, maps them to domain
 * models, then lets the config cache deep-load them.
 */
package com.welvavex.presenter.map

import com.welvavex.data.repository.map.MapLayerSelectionDomainModel

suspend fun MapRepository.queryAllMapLayerSelections(
    tempDb: Boolean,
): List<MapLayerSelectionDomainModel> {
    val database = if (tempDb) configTempDatabase else configDatabase
    val mapLayerSelections = database.mapLayerSelectionQueries.selectAllActive()
        .executeAsList().map { mapLayerSelectionEntry ->
            mapLayerSelectionEntry.toMapLayerSelectionDomainModel()
        }
    // The same chosen database is passed on, so both steps read one source.
    return configCacheInterface.deepLoadMapLayerSelections(database, mapLayerSelections)
}
