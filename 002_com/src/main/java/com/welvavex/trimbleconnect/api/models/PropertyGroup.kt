/*
 * Serializable named group that holds an ordered list of Property entries.
 */
package com.welvavex.trimbleconnect.api.models

import kotlinx.serialization.Serializable

@Serializable
data class PropertyGroup(
    val name: String,
    val properties: List<Property>,
)
