/*
 * Fetches a list item's form attribute values, keyed by string, from the helper using the given
 * attribute definitions.
 */
package com.welvavex.presenter.map

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.data.repository.domainitem.DomainItemListItem

suspend fun MapRepository.domainItemAttributes(
    domainItemListItem: DomainItemListItem,
    domainItemAttributeDefinitions: Collection<AttributeDefinitionData>,
): Map<String, CustomFieldData> {
    // A null result from the helper becomes an empty map, so callers never handle null.
    return domainItemDataHelper.getDomainItemFormAttributes(
        domainItemListItem.domainItem,
        domainItemAttributeDefinitions
    ).orEmpty()
}
