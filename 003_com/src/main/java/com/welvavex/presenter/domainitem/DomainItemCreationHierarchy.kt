package com.welvavex.presenter.domainitem

/**
 * As a data class, two hierarchies are equal only when both classificationId and roots match.
 */
data class DomainItemCreationHierarchy(
    val classificationId: String,
    val roots: List<DomainItemCreationNode>
)
