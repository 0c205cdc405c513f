/*
 * Holds one map layer selection, with numeric fields as Long, layer definition, extent and popup
 * data as raw JSON strings, and a mutable attached layer.
 */
package com.welvavex.data.repository.map

data class MapLayerSelectionDomainModel(
    val id: String,
    val active: Long,
    val version: Long,
    val description: String?,
    val applicationId: String,
    var maplayer: MapLayerDomainModel?,
    val selected: Long,
    val searchable: Long,
    val searchSelected: Long,
    val recorderType: String,
    val downloadInterval: Long,
    val childAsset: Long,
    val layerDefinitionJson: String?,
    val opacity: Double?,
    val extentJson: String?,
    val popupInfoJson: String?,
)
