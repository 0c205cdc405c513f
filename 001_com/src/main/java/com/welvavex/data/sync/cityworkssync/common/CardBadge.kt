/*
 * Serializable badge data: a required key plus an optional value list and color maps.
 */
package com.welvavex.data.sync.cityworkssync.common

import kotlinx.serialization.Serializable

/**
 * The null defaults let decoded input omit the last three fields.
 */
@Serializable
data class CardBadge(
    val key: String,
    val values: List<String>? = null,
    val foregroundColorMap: Map<String,String>? = null,
    val backgroundColorMap:  Map<String,String>? = null,
)
