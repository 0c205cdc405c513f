/*
 * A serializable value pairing a category id with its sort position.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class Category(
    val id: Long,
    val sortOrder: Int
)
