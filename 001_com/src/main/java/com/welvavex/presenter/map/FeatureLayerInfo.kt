package com.welvavex.presenter.map

import com.esri.core.geometry.Geometry

/**
 * Data class to hold information about selected feature layer
 */
data class FeatureLayerInfo(
    val layerId: String,
    val layerName: String,
    val featureType: String,
    val template: String, // Template name from the feature type
    val geometryType: Geometry.Type? = null // Geometry type from com.esri.core.geometry.Geometry.Type (null if not available)
)
