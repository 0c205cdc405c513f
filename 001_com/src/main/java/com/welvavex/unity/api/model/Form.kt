/*
 * Serializable form record holding a numeric id and an optional object_guid that defaults to null.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class Form(
    val id: Long,
    val object_guid: String? = null
)
