package com.welvavex.data.repository.map.esri

import kotlinx.serialization.Serializable

/**
 * The properties of a portal item; thumbnail is the item-relative path of its thumbnail image.
 */
@Serializable
data class ItemProperties(
    val id: String? = null,
    val title: String? = null,
    val type: String? = null,
    val thumbnail: String? = null,
)
