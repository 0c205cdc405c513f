/*
 * Keeps a running total of one application's type, new and sync counts, adding each query row in
 * turn with +=.
 */
package com.welvavex.data.repository.appchooser

import tables.GetActiveDomainItemCountsForUser

data class DomainItemCountsByApplication(
    val applicationId: String,
    var typeCount: Int,
    var newCount: Int,
    var syncCount: Int,
) {
    operator fun plusAssign(typeCounts: GetActiveDomainItemCountsForUser){
        typeCount += typeCounts.typeCount.toInt()
        // A null new or sync count adds zero.
        newCount += typeCounts.newCount?.toInt() ?: 0
        syncCount += typeCounts.syncCount?.toInt() ?: 0
    }
}
