/*
 * Declares lookups and builders for domain items: form definitions, classifications and types by
 * id, default attribute values, string-keyed CustomFieldData maps for new or existing items, a
 * JSON string of item values, and single properties or fields. The suspend members must be called
 * from a coroutine, while the others are plain calls.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import tables.domain.DomainItemClassification
import tables.forms.FormDefinition
import tables.workflow.DomainItemType

interface DomainItemDataHelperInterface {

    fun getFormDefinitionById(
        formDefinitionId: String
    ): FormDefinition?

    fun getDomainItemClassificationById(
        domainItemTypeId: String
    ): DomainItemClassification?

    fun getDomainItemTypeById(
        domainitemtypeId: String
    ): DomainItemType?

    suspend fun getFormDefinitionByDomainItemStatusAndTypeId(
        domainItemStatusId: String?,
        domainItemTypeId: String,
        requiresUserAction: Boolean?
    ): FormDefinition?

    fun getDefaultValues(
        domainItemTypeId: String,
        attributeDefinitions: Collection<AttributeDefinitionData>,
        updateDomainItemStatusId: (Any?) -> Unit = {},
    ): Map<String, Any?>

    /**
     * The defaultValues parameter has the same type that getDefaultValues returns, and the
     * returned map is mutable, unlike the one for existing items.
     */
    fun getNewDomainItemFormAttributes(
        domainItemTypeId: String,
        attributeDefinitions: Collection<AttributeDefinitionData>,
        defaultValues: Map<String, Any?>,
        emptyDomainItem: DomainItemData,
        childAssetDomainItems: Map<String, List<DomainItemDisplayItem>>,
        relatedDomainItem: DomainItemDisplayItem?
    ): MutableMap<String, CustomFieldData>

    /**
     * Both the item and the result are nullable, so callers must handle a missing map.
     */
    suspend fun getDomainItemFormAttributes(
        domainItem: DomainItemData?,
        attributeDefinitions: Collection<AttributeDefinitionData>
    ): Map<String, CustomFieldData>?

    suspend fun getValuesAsJsonString(
        data: DomainItemData
    ): String?

    fun getProperty(
        domainItemData: DomainItemData,
        propertyString: String,
        formDefinitionId: String
    ): DomainValueData?

    fun getCustomFieldData(
        columnName: String,
        formDefinitionId: String,
        domainItem: DomainItemData?
    ): CustomFieldData?

    suspend fun getChildDomainItemListItem(
        domainItem: DomainItemData
    ): DomainItemListItem?
}
