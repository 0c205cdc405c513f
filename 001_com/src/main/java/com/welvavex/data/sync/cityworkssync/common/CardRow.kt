/*
 * Serializable holder pairing a key with required string values and an optional, nullable
 * hide-if-empty flag.
 */
package com.welvavex.data.sync.cityworkssync.common

import kotlinx.serialization.Serializable

@Serializable
data class CardRow(
    val key : String,
    val values : List<String>,
    val hideIfValueEmpty : Boolean? = null
)
