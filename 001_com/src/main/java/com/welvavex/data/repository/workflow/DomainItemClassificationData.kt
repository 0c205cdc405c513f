/*
 * Plain data copy of a domain item classification; only the id is required, and every other field
 * may be null.
 */
package com.welvavex.data.repository.workflow

data class DomainItemClassificationData(
    val alias: String?,
    val formDefinition: String?,
    val icon: Long?,
    val id: String,
    val manualCreationAllowed: Boolean?,
    val pluralAlias: String?,
    val shortCode: String?,
    val version: Long?,
    val domainItemTypeFilter: String?,
    val displayCode: String?
)
