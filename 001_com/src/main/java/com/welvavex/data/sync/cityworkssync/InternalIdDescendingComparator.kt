/*
 * Sorts domain items by internalid, highest first.
 */
package com.welvavex.data.sync.cityworkssync

import tables.DomainItem

class InternalIdDescendingComparator : Comparator<DomainItem> {
    override fun compare(a: DomainItem, b: DomainItem): Int {
        // The swapped arguments reverse the order, so ids 5 and 9 sort as 9, 5.
        return compareValues(b.internalid, a.internalid)
    }
}
