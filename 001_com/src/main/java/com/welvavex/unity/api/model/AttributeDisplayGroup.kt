/*
 * Serializable display group record; each field defaults to zero or empty, so missing values still
 * decode.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class AttributeDisplayGroup(
    var id: Long = 0,

    var description: String = "",

    var sortOrder: Long = 0,

    var formDefinition: Long = 0
)
