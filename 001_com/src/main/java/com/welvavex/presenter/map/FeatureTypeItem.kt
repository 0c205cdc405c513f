package com.welvavex.presenter.map

import com.esri.core.geometry.Geometry

/**
 * Data class to hold feature type information
 */
data class FeatureTypeItem(
    val name: String, // Feature type name
    val templates: List<String>, // List of template names
    val geometryType: Geometry.Type? // Geometry type from com.esri.core.geometry.Geometry.Type (null if not available)
)
