/*
 * Serializable record of one domain entry; the fields shortCode, sortOrder, score and
 * categoryValue default to null, so serialized input may omit them.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

@Serializable
data class DomainDefinition(
    val id: Long,
    val active: Boolean,
    val domainName: String,
    val domainId: Long,
    val shortCode: String? = null,
    val sortOrder: Int?  = null,
    val score: Double?  = null,
    val description: String,
    val categoryValue: CategoryValue? = null
)
