/*
 * Orders domain items by internalid, largest first, by swapping the arguments to compareValues.
 */
package com.welvavex.data.sync.forms

import java.util.Comparator

import tables.DomainItem

class InternalIdDescendingComparator<T> : Comparator<DomainItem> {
    override fun compare(a: DomainItem, b: DomainItem) = compareValues(b.internalid, a.internalid)
}
