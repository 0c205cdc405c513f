/*
 * Serializable key pairing a classification id with an optional group attribute.
 */
package com.welvavex.data.repository.domainitem

import kotlinx.serialization.Serializable

@Serializable
data class GroupedFilterOptionKey(
    val classificationId: String,
    val groupAttribute: String? = null,
)
