/*
 * Describes a map layer; every field is nullable and the index defaults to null.
 */
package com.welvavex.data

data class MapLayerItem(
    val displayFieldName: String?,
    val url: String?,
    val layerName: String?,
    val description: String?,
    val objectIdFieldName: String?,
    val layerIndex: Long? = null
)
