/*
 * Model of one object's details, decoded from JSON by kotlinx.serialization.
 */
package com.welvavex.trimbleconnect.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "class" maps to objectClass, and the optional fields become null when the JSON
 * omits them.
 */
@Serializable
data class ObjectDetail(
    val id: Int,
    @SerialName("class") val objectClass: String,
    val product: Product? = null,
    val properties: List<PropertyGroup>? = null,
    val position: Position? = null
)
