/*
 * Wraps one DomainItemData; the helper interface takes these for child and related items.
 */
package com.welvavex.data.repository.domainitem

data class DomainItemDisplayItem(val domainItem: DomainItemData)
