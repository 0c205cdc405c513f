/*
 * Saves each selection in turn through saveLayerPreference with the given scope; an empty
 * collection saves nothing.
 */
package com.welvavex.presenter.map

import kotlinx.coroutines.CoroutineScope

fun MapRepository.saveLayerPreferences(
    mapLayerSelectionModels: Collection<MapLayerSelectionModel>,
    scope: CoroutineScope,
) {
    mapLayerSelectionModels.forEach { mapLayerSelectionModel ->
        saveLayerPreference(
            scope = scope,
            mapLayerSelectionModel = mapLayerSelectionModel
        )
    }
}
