/*
 * Carries one map layer's settings as a kotlinx-serializable record, where id must be non-null and
 * every other field may be null.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses these property names as keys, so renaming one changes the encoded
 * form.
 */
@Serializable
data class MapLayer(
    var id: Long,
    var label: String?,
    var online: Boolean?,
    var featureType: String?,
    var sortOrder: Int?,
    var layerType: String?,
    var viewable: Boolean?,
    var workOrderAsset: Boolean?,
    var identityColumn: String?,
    var layerIndex: String?,
    var zOrder: Int?,
    var displayField: String?,
    var mapService: Long?
)
