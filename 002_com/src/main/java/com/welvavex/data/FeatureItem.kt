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
    val attributes: Map<String, Any?>? = null,
    val featureType: FeatureType = FeatureType.GISFEATURE,
    val isDraft: Boolean = false,
    val relatedFeatureItems: List<FeatureItem> = mutableListOf()
) {
    /**
     * Used to check if the search query is found in the featureID or description or displayValue
     */
    fun doesMatchSearchQuery(query: String): Boolean {
        // An empty query matches every item, since contains("") is true and null fields fall back
        // to query.isEmpty(). "ab" matches "LAB" because case is ignored.
        return listOf(featureId, description, displayValue)
            .any { it?.contains(query, ignoreCase = true) ?: query.isEmpty() }
    }
}
