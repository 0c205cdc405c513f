/*
 * Defines a serializable badge record: a required key plus optional value lists and string maps
 * for labels and colors.
 */
package com.welvavex.data.repository.ebuilder.workflows

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be absent from decoded input; only key must be present.
 */
@Serializable
data class Badge(
    val key: String,
    val values: List<String>? = null,
    val valueMap: Map<String, String>? = null,
    val foregroundColorMap: Map<String, String>? = null,
    val backgroundColorMap: Map<String, String>? = null
)
