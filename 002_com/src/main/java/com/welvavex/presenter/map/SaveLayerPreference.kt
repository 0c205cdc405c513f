/*
 * Persists one layer's visibility and searchable flags as two user preferences under the current
 * application id. Each key is a prefix, picked by whether the layer is a graphic layer, followed
 * by the layer id.
 */
package com.welvavex.presenter.map

import com.welvavex.data.GlobalState

/**
 * Save preferences for a single map layer selection.
 */
internal class SaveLayerPreference(
    private val mapLayerSelectionModel: MapLayerSelectionModel,
    private val repository: MapRepository
) {
    /**
     * Write visibility and searchable preferences from [mapLayerSelectionModel] to the database
     */
    suspend operator fun invoke() {
        // Requires GlobalState.currentApplicationId to be set; a null there throws before either
        // write.
        repository.insertOrUpdateUserPreference(
            applicationId = GlobalState.currentApplicationId!!,
            key = (if (mapLayerSelectionModel.isGraphicLayer) repository.PREF_LAYER_VISIBLE_PREFIX_GRAPHIC_LAYER else repository.PREF_LAYER_VISIBLE_PREFIX) + mapLayerSelectionModel.layerId,
            value = mapLayerSelectionModel.isVisible
        )

        // Written after the visibility preference, so if this write fails the visibility value
        // stays saved.
        repository.insertOrUpdateUserPreference(
            applicationId = GlobalState.currentApplicationId!!,
            key = (if (mapLayerSelectionModel.isGraphicLayer) repository.PREF_LAYER_SEARCHABLE_PREFIX_GRAPHIC_LAYER else repository.PREF_LAYER_SEARCHABLE_PREFIX) + mapLayerSelectionModel.layerId,
            value = mapLayerSelectionModel.isSearchable
        )
    }
}
