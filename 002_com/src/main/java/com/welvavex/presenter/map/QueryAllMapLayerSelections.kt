package com.welvavex.presenter.map

import com.welvavex.data.repository.map.MapLayerSelectionDomainModel

/**
 * Retrieves all active map layer selections from the configuration database
 */
internal class QueryAllMapLayerSelections(
    private val tempDb: Boolean,
    private val repository: MapRepository
) {
    /**
     * Retrieves a List of MapLayerSelectionDomainModel from the config database, or from the
     * temporary config database when [tempDb] is set
     */
    suspend operator fun invoke(): List<MapLayerSelectionDomainModel> {
        val db = if (tempDb) {
            repository.configTempDatabase
        } else {
            repository.configDatabase
        }
        // Only active selections are read, and the same db is passed on so that deep loading reads
        // from the database the rows came from.
        return db.mapLayerSelectionQueries.selectAllActive().executeAsList().map {
            it.toMapLayerSelectionDomainModel()
        }.let {
            repository.configCacheInterface.deepLoadMapLayerSelections(db, it)
        }
    }
}
