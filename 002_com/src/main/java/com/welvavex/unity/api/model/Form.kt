/*
 * Serializable form with an id; object_guid becomes null when input omits it.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class Form(
    val id: Long,
    val object_guid: String? = null
)
