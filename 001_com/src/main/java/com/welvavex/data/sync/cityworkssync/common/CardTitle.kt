/*
 * Serializable card title: a key string plus an ordered list of string values.
 */
package com.welvavex.data.sync.cityworkssync.common

import kotlinx.serialization.Serializable

@Serializable
data class CardTitle(
    val key: String,
    val values: List<String>
)
