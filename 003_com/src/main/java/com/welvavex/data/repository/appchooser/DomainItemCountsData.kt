package com.welvavex.data.repository.appchooser

/**
 * Holds the data used by app chooser to display counts of different types of domain items.
 */
data class DomainItemCountsData(
    val domainItemTypeId: String,
    val typeCount: Int,
    val newCount: Int,
    val syncCount: Int,
)
