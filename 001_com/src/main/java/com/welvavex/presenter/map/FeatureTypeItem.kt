package com.welvavex.presenter.map

import com.esrieditorapi.Geometry

/**
 * Data class to hold feature type information
 */
data class FeatureTypeItem(
    val name: String, // Feature type name
    val templates: List<String>, // List of template names
    val geometryType: Geometry.Type? // Geometry type from esrieditorapi.Geometry.Type (null if not available)
)
