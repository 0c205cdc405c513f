/*
 * Declares the lookups a helper offers for building domain item forms: form definitions, item
 * types and classifications by id, default values, and per-column custom field data for existing
 * or new items. Suspending members must be called from a coroutine; the others are plain calls.
 * Most members return nullable results, so callers must handle a missing record.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import tables.domain.DomainItemClassification
import tables.forms.FormDefinition
import tables.workflow.DomainItemType

interface DomainItemDataHelperInterface {

    /**
     * domainItem is nullable, so a form without an existing item can still be asked for a column's
     * field data.
     */
    fun getCustomFieldData(columnName: String, formDefinitionId: String, domainItem: DomainItemData?): CustomFieldData?

    fun getProperty(domainItemData: DomainItemData, propertyString: String, formDefinitionId: String): DomainValueData?

    suspend fun getValuesAsJsonString(data: DomainItemData): String?

    suspend fun getDomainItemFormAttributes(
        domainItem: DomainItemData?,
        attributeDefinitions: Collection<AttributeDefinitionData>
    ): Map<String, CustomFieldData>?

    fun getNewDomainItemFormAttributes(
        domainItemTypeId: String,
        attributeDefinitions: Collection<AttributeDefinitionData>,
        defaultValues: Map<String, Any>,
        emptyDomainItem: DomainItemData,
        childAssetDomainItems: Map<String, List<DomainItemDisplayItem>>,
        relatedDomainItem: DomainItemDisplayItem?
    ): Map<String, CustomFieldData>

    /**
     * The result is nullable; callers must handle the case where no list item comes back.
     */
    suspend fun getChildDomainItemListItem(domainItem: DomainItemData): DomainItemListItem?

    fun getDefaultValues(
        domainItemTypeId: String,
        attributeDefinitions: Collection<AttributeDefinitionData>
    ): Map<String, Any>

    fun getFormDefinitionById(formDefinitionId: String): FormDefinition?

    fun getDomainItemTypeById(domainitemtypeId: String): DomainItemType?

    fun getDomainItemClassificationById(domainItemTypeId: String): DomainItemClassification?

    suspend fun getFormDefinitionByDomainItemStatusAndTypeId(
        domainItemStatusId: String?,
        domainItemTypeId: String,
        requiresUserAction: Boolean?
    ): FormDefinition?

}
