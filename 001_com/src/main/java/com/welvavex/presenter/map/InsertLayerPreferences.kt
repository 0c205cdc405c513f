/*
 * Stores one layer's visibility and searchability as two user preferences for the current
 * application, each keyed by a prefix plus the layer id.
 */
package com.welvavex.presenter.map

import com.welvavex.data.GlobalState

suspend fun MapRepository.insertLayerPreferences(
    mapLayerSelectionModel: MapLayerSelectionModel
) {
    // Graphic layers use their own key prefixes, so a graphic and a regular layer with the same id
    // keep separate preferences; the !! throws if no application id is set.
    insertOrUpdateUserPreference(
        appId = GlobalState.currentApplicationId!!,
        key = (if (mapLayerSelectionModel.isGraphicLayer)
            PREF_LAYER_VISIBLE_PREFIX_GRAPHIC_LAYER else PREF_LAYER_VISIBLE_PREFIX) + mapLayerSelectionModel.layerId,
        state = mapLayerSelectionModel.isVisible,
    )
    insertOrUpdateUserPreference(
        appId = GlobalState.currentApplicationId!!,
        key = (if (mapLayerSelectionModel.isGraphicLayer)
            PREF_LAYER_SEARCHABLE_PREFIX_GRAPHIC_LAYER else PREF_LAYER_SEARCHABLE_PREFIX) + mapLayerSelectionModel.layerId,
        state = mapLayerSelectionModel.isSearchable,
    )
}
