/*
 * Serializable data model for one domain definition; properties that declare a null default may be
 * absent when decoding.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

/**
 * Properties without defaults are required: decoding fails if any is missing.
 */
@Serializable
data class DomainDefinition (
    val id: Long,
    val active: Int,
    val domainName: String,
    val domainId: Int,
    val shortCode: String ? = null,
    val sortOrder: Int ? = null,
    val score: Double ? = null,
    val description: String,
    val categoryValue: CategoryValue? = null
)
