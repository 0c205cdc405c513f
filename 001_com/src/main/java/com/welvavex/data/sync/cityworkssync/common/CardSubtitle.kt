/*
 * Serializable card subtitle: a key string plus an ordered list of string values.
 */
package com.welvavex.data.sync.cityworkssync.common

import kotlinx.serialization.Serializable

@Serializable
data class CardSubtitle(
    val key: String,
    val values: List<String>
)
