/*
 * Serializable category value with id, precedence, highlight flag, and an optional colour and
 * Category.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class CategoryValue(
    val id: kotlin.Long,
    val colour: kotlin.String? = null,
    val precedence: kotlin.Int,
    val highlight: kotlin.Boolean,
    val category: Category? = null
)
