/*
 * A serializable geometry type record in which only id has no default.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class GeometryTypeData(
    val id: Long,
    val active: Int = 1,
    val version: Long? = 0,
    val description: String? = null,
    val shortCode: String? = null
)
