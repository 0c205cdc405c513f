/*
 * The order must not change, because the ordinals are stored: Null is 0, Parent 1, Child 2 and
 * Related 3.
 */
package com.welvavex.data.repository.domainitem

/**
 * Kind of link between two domain items. The ordinal is what DomainItemRelationship.linkType
 * stores, and the queries treat 0 (Null) as a plain attribute link.
 */
enum class DomainItemRelationshipType {
    Null,
    Parent,
    Child,
    Related,
}
