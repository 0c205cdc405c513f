/*
 * Holds one map feature's identifiers, feature type, geometry text and display labels as an
 * immutable record that kotlinx.serialization can encode and decode.
 */
package com.welvavex.presenter.domainitem

import com.welvavex.data.FeatureType
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so decoding accepts input that lacks any key,
 * and callers must handle null for each field.
 */
@Serializable
data class GisAssetModel(
    val entitySid: Long? = null,
    val entityType: String? = null,
    val entityUid: String? = null,
    val featureId: String? = null,
    val featureType: FeatureType? = null,
    val featureUid: String? = null,
    val geometry: String? = null,
    val displayName: String? = null,
    val displayType: String? = null,
    val assetType: String? = null,
    val featureLayerName: String? = null,
    val featureDescription: String? = null,
    val facilityId: String? = null,
    val levelId: String? = null,
)
