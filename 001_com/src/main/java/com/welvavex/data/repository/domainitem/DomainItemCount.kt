/*
 * Holds the total and synced item counts for one classification id, which may be null.
 */
package com.welvavex.data.repository.domainitem

data class DomainItemCount(
    val classificationId: String?,
    val totalCount : Long,
    val syncedCount : Long
)
