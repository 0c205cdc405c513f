/*
 * Holds minimum and maximum x and y coordinates together with a spatial reference, as serializable
 * data.
 */
package com.welvavex.unity.api.model.arcgis

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any field and fills in zero
 * coordinates.
 */
@Serializable
data class Extent(
    val spatialReference: SpatialReferenceModel = SpatialReferenceModel(),
    val xmax: Double = 0.0,
    val xmin: Double = 0.0,
    val ymax: Double = 0.0,
    val ymin: Double = 0.0
)
