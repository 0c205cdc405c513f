/*
 * Holds an entity's identifiers plus a feature's identifiers, geometry text and display fields as
 * one immutable value whose fields all default to null.
 */
package com.welvavex.presenter.domainitem

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization treats each as optional, so keys
 * missing from the input decode as null instead of failing.
 */
@Serializable
data class GisAssetModel(
    val entitySid: Long? = null,
    val entityType: String? = null,
    val entityUid: String? = null,
    val featureId: Long? = null,
    val featureType: String? = null,
    val featureUid: String? = null,
    val geometry: String? = null,
    val displayName: String? = null,
    val displayType: String? = null,
    val featureLayerName: String? = null,
    val featureDescription: String? = null
)
