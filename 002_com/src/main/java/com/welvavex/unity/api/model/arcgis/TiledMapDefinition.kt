/*
 * Describes a tiled map service as a kotlinx.serialization data class, with nested extent, layer,
 * spatial reference and tile settings held in their own model types.
 */
package com.welvavex.unity.api.model.arcgis

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when a key is absent. Only baseMapUrl
 * is a var, so it can be reassigned after the object is decoded.
 */
@Serializable
data class TiledMapDefinition(
    var baseMapUrl: String = "",
    val capabilities: String = "",
    val copyrightText: String = "",
    val currentVersion: Double = 0.0,
    val description: String = "",
    val documentInfo: DocumentInfo = DocumentInfo(),
    val exportTilesAllowed: Boolean = false,
    val fullExtent: Extent = Extent(),
    val initialExtent: Extent = Extent(),
    val layers: List<Layer> = listOf(),
    val mapName: String = "",
    val maxScale: Double = 0.0,
    val minScale: Double = 0.0,
    val serviceDescription: String = "",
    val singleFusedMapCache: Boolean = false,
    val spatialReference: SpatialReferenceModel = SpatialReferenceModel(),
    val supportedExtensions: String = "",
    val supportedImageFormatTypes: String = "",
    val supportedQueryFormats: String = "",
    val supportsDatumTransformation: Boolean = false,
    val supportsDynamicLayers: Boolean = false,
    val tileInfo: TileInfo = TileInfo(),
    val units: String = ""
)
