/*
 * Serializable holder for a materialSid, its stock on hand and storeroom; each field is nullable
 * and defaults to null.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import kotlinx.serialization.Serializable

@Serializable
data class StoreroomStock(
    val materialSid: Long? = null,
    val stockOnHand: Double? = null,
    val storeRoom: String? = null
)
