/*
 * Bundles an optional map layer, its alias names and feature-layer URL.
 */
package com.welvavex.presenter.map

import tables.map.MapLayer

data class MapLayerInfo(
    val mapLayer: MapLayer?,
    val aliasNames: List<String>,
    val featureLayerUrl: String
)
