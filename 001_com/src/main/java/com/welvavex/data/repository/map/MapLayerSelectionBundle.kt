/*
 * Holds a layer selection row together with a layer row and a map service row, all non-null.
 */
package com.welvavex.data.repository.map

import tables.map.MapLayer
import tables.map.MapLayerSelection
import tables.map.MapService

data class MapLayerSelectionBundle(
    val mapLayerSelection: MapLayerSelection,
    val mapLayer: MapLayer,
    val mapService: MapService
)
