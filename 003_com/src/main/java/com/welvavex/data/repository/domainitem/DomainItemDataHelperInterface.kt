/*
 * Declares lookups and builders that let callers work with domain items without depending on an
 * implementation. Methods resolve a single CustomFieldData or DomainValueData for a domain item
 * within a form definition, build maps of CustomFieldData for existing or new items, supply
 * default values, fetch form definitions, types and classifications by id, and convert items to
 * FeatureItem. The suspend methods must be called from a coroutine.
 */
package com.welvavex.data.repository.domainitem

import com.welvavex.data.FeatureItem
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import tables.domain.DomainItemClassification
import tables.forms.FormDefinition
import tables.workflow.DomainItemType

interface DomainItemDataHelperInterface {

    /**
     * Takes the domain item as nullable and may itself return null, so callers must handle a field
     * that cannot be resolved.
     */
    fun getCustomFieldData(
        columnName : String,
        formDefinitionId: String,
        domainItem: DomainItemData?
    ): CustomFieldData?

    fun getProperty(
        domainItemData: DomainItemData,
        propertyString: String,
        formDefinitionId: String
    ): DomainValueData?

    suspend fun getValuesAsJsonString(data: DomainItemData): String?

    suspend fun getDomainItemFormAttributes(domainItem: DomainItemData?, attributeDefinitions : Collection<AttributeDefinitionData>): Map<String, CustomFieldData>?

    fun getNewDomainItemFormAttributes(
        domainItemTypeId: String,
        attributeDefinitions: Collection<AttributeDefinitionData>,
        defaultValues: Map<String, Any?>,
        emptyDomainItem: DomainItemData,
        childAssetDomainItems: Map<String, List<DomainItemDisplayItem>>,
        relatedDomainItem: DomainItemDisplayItem?
    ): Map<String, CustomFieldData>

    suspend fun getChildDomainItemListItem(domainItem : DomainItemData) : DomainItemListItem?

    fun getDefaultValues(
        domainItemTypeId: String,
        attributeDefinitions: Collection<AttributeDefinitionData>
    ): Map<String, Any?>

    /**
     * May return null for an unmatched id; the status-and-type lookup below is the suspend way to
     * find a form definition.
     */
    fun getFormDefinitionById(formDefinitionId: String): FormDefinition?

    fun getDomainItemTypeById(domainitemtypeId: String): DomainItemType?


    fun getDomainItemClassificationById(domainItemTypeId: String): DomainItemClassification?

    suspend fun getFormDefinitionByDomainItemStatusAndTypeId(domainItemStatusId: String?, domainItemTypeId: String, requiresUserAction: Boolean?) : FormDefinition?

    fun convertDomainItemDataToFeatureItem(domainItemData: DomainItemData?, layerName: String?): FeatureItem?

}
