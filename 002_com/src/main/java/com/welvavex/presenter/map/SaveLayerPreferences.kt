package com.welvavex.presenter.map

import kotlinx.coroutines.CoroutineScope

/**
 * Save preferences for all layers in the collection of map layer selections
 */
internal class SaveLayerPreferences(
    private val mapLayerSelectionModels: Collection<MapLayerSelectionModel>,
    private val repository: MapRepository,
    private val scope: CoroutineScope
) {
    /**
     * Saves layer preferences for all layers
     */
    suspend operator fun invoke() {
        // Layers are saved one after another through the repository. An empty collection writes
        // nothing.
        mapLayerSelectionModels.forEach { layer ->
            repository.saveLayerPreference(
                scope = scope,
                mapLayerSelectionModel = layer
            )
        }
    }
}
