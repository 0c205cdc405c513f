/*
 * Immutable item record; type and description default to empty, row to null.
 */
package com.welvavex.data.repository.domainitem

data class ChildDomainItemListItem(
    val internalId: Long,
    val itemTitle: String,
    val itemType: String = "",
    val itemDescription: String = "",
    val row: String? = null,
)
