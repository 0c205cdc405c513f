/*
 * Lists five feature kinds, distinguished only by constant name and declaration order.
 */
package com.welvavex.data

enum class FeatureType {
    GISFEATURE,
    DOMAINITEM,
    COMMENTDOMAINITEM,
    CHILDDOMAINITEM,
    APPLICATION
}
