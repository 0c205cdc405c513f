/*
 * Holds one feature for display: its id and layer, an optional parent link, geometry, attributes
 * and related items. By default it is a non-draft GIS feature with no related items.
 */
package com.welvavex.data

import com.welvavex.data.repository.map.MapGeometry

data class FeatureItem(
    val featureId: String?,
    val layerName: String?,
    val parentFeatureId: String? = null,
    val parentFeatureLayerName: String? = null,
    val description: String?,
    val displayValue: String,
    val mapGeometry: MapGeometry?,
    val attributes: Map<String, Any>? = null,
    val featureType: FeatureType = FeatureType.GISFEATURE,
    val isDraft: Boolean = false,
    val relatedFeatureItems: List<FeatureItem> = ArrayList<FeatureItem>()
) {
}
