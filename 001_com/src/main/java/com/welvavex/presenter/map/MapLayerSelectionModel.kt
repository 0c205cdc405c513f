/*
 * Describes one selectable map layer for display; visibility and searchability can change later,
 * and children nest the same type.
 */
package com.welvavex.presenter.map

data class MapLayerSelectionModel(
    val layerDisplayName: String,
    val layerName: String,
    val layerId: String,
    var isVisible: Boolean = true,
    var isSearchable: Boolean = true,
    val isGraphicLayer: Boolean = false,
    val sortOrder: Int = 0,
    val children: List<MapLayerSelectionModel> = emptyList()
)
