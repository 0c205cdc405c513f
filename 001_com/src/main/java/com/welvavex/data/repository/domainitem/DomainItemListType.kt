/*
 * The order of declaration fixes the ordinals: DOMAIN_ITEM is 0 and CHILD_DOMAIN_ITEM is 1.
 */
package com.welvavex.data.repository.domainitem

/**
 * Which list a filter applies to: the main domain item list or a child domain item list.
 */
enum class DomainItemListType {
    DOMAIN_ITEM,
    CHILD_DOMAIN_ITEM,
}
