package com.welvavex.unity.api.model.arcgis

import kotlinx.serialization.Serializable

/**
 * Raw tile info data from the ArcGIS server.
 * Contains tile grid structure, LOD levels, and spatial reference.
 */
@Serializable
data class TileInfo(
    val cols: Int = 0,
    val compressionQuality: Int = 0,
    val dpi: Int = 0,
    val format: String = "",
    val lods: List<Lod> = emptyList(),
    val origin: Origin = Origin(),
    val rows: Int = 0,
    val spatialReference: SpatialReferenceModel = SpatialReferenceModel()
)
