/*
 * Serializable holder pairing a key with optional string values, which default to null when
 * absent.
 */
package com.welvavex.data.sync.cityworkssync.common

import kotlinx.serialization.Serializable

@Serializable
data class CardFooter(
    val key : String,
    val values : List<String>? = null
)
