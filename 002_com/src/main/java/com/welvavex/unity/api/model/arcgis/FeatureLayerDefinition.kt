/*
 * Holds one ArcGIS feature layer's settings for kotlinx serialization; only name is required, and
 * absent keys decode to their defaults of null, zero or false.
 */
package com.welvavex.unity.api.model.arcgis

import com.welvavex.unity.api.JsonAsStringSerializer
import kotlinx.serialization.Serializable

/**
 * featureLayerUrl is the only var, so it can be set after decoding; drawingInfo and subtypes stay
 * plain strings, handled by JsonAsStringSerializer.
 */
@Serializable
data class FeatureLayerDefinition(
    var featureLayerUrl: String? = null,
    val name: String,
    val geometryTypeStr: String? = null,
    @Serializable(with = JsonAsStringSerializer::class) val drawingInfo: String? = null,
    val displayFieldName: String? = null,
    val minScale: Double = 0.0,
    val maxScale: Double = 0.0,
    val allowAttachments: Boolean = false,
    val defaultSubtypeCode: String? = null,
    val subtypeField: String? = null,
    @Serializable(with = JsonAsStringSerializer::class) val subtypes: String? = null,
    val webMapId: String? = null,
    val fields: List<Field>? = null,
)
