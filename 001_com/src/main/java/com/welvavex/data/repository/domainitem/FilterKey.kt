/*
 * Filter lookup key made of optional identifiers, each defaulting to null, so any subset can form
 * a key.
 */
package com.welvavex.data.repository.domainitem

data class FilterKey(
    val type: DomainItemListType? = null,
    val classificationId: String? = null,
    val formDefinitionId: String? = null,
    val parentWorkOrderTypeId: String? = null,
    val attributeDefinitionId: String? = null
)
