/*
 * Bundles renderer JSON, fallback renderer JSON, layer URL and optional layer selection, all
 * defaulted.
 */
package com.welvavex.data.repository.map

data class GraphicOverlayDisplayItem(
    val rendererJson : String = "",
    val fallBackRendererJson : String = "",
    val layerUrl : String = "",
    val mapLayerSelectionDomainModel: MapLayerSelectionDomainModel? = null
)
