package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

/**
 * Represents a Unity domain item.
 *
 * Dates are stored as strings.
 */
@Serializable
data class DomainItem(
    val id: Long,
    val version: Long,
    val active: Boolean,
    val externalId: String,
    val geometry: String? = null,
    val organisationalUnit: Long? = null,
    val workOrderType: Long,
    val workOrderReason: Long? = null,
    val createdBy: Long? = null,
    val creationDate: String? = null,
    val assignedTo: Person? = null,
    val lastUpdated: String? = null,
    val lastUpdatedBy: Long? = null,
    val workOrderStatus: Long,
    val workOrderPriority: Long? = null,
    val address: Address? = null,
    val forms: List<Form>? = null,
    val object_guid: String? = null,
    val displayType: String? = null,
    val displayName: String? = null,
    val relatedItemType: String? = null,
    val relatedItemId1: String? = null,
    val relatedItemId2: String? = null,
    val projectedStartDate: String? = null,
    val projectedEndDate: String? = null,
    // Related items grouped by key.
    val _relatedItems: Map<String, List<DomainItem>>? = null
)
