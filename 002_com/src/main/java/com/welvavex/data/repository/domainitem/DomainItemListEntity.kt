/*
 * Exposes a Long id and a title for list entries.
 */
package com.welvavex.data.repository.domainitem

interface DomainItemListEntity {
    val id: Long
    val title: String
}
