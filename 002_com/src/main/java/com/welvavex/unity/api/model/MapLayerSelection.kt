/*
 * Holds one map layer's selection and search flags as a mutable record that kotlinx.serialization
 * can encode and decode.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

/**
 * No property has a default value, so decoding fails unless every field is present.
 */
@Serializable
data class MapLayerSelection(var id: Int,
                             var application: String,
                             var mapLayer: String,
                             var searchSelected: Boolean,
                             var searchable: Boolean,
                             var selected: Boolean,
                             var childAsset: Boolean)
