/*
 * Holds an item type id with its total and new counts, all nullable.
 */
package com.welvavex.data.repository.appchooser

data class DomainItemCountsData(
    val domainItemTypeId: String?,
    val typeCount: Long?,
    val newCount: Long?,
)
