package com.welvavex.data

/**
 * Identifies the type of feature.
 */
enum class FeatureType {
    /**
     * Declaration order sets ordinals; reordering constants changes every later ordinal.
     */
    GISFEATURE,
    DOMAINITEM,
    COMMENTDOMAINITEM,
    CHILDDOMAINITEM
}
