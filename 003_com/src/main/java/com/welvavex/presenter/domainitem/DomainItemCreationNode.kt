/*
 * One node of a domain-item creation tree; children nest recursively and default to empty.
 */
package com.welvavex.presenter.domainitem

data class DomainItemCreationNode(
    val id: String,
    val dialogTag: DialogTag,
    val description: String?,
    val domainItemClassificationId: String,
    val isDomainItemType: Boolean,
    val children: List<DomainItemCreationNode> = emptyList(),
)
