package com.welvavex.presenter.map

import kotlinx.coroutines.CoroutineScope

/**
 * Save the MapLayerSelectionModel list and its children
 */
internal fun MapRepository.saveAllLayerPreferences(mapLayerSelectionModels: Collection<MapLayerSelectionModel>, scope: CoroutineScope) {
    // An empty collection saves nothing.
    mapLayerSelectionModels.forEach {mapLayerSelectionModel ->
        // First save all children if not empty
        if (mapLayerSelectionModel.children.isNotEmpty()) {
            // Children go as one list, using the same scope as the parent's save.
            this.saveLayerPreferences(scope, mapLayerSelectionModel.children)
        }
        // Then save the parent layer
        this.saveLayerPreference(scope, mapLayerSelectionModel)
    }
}
