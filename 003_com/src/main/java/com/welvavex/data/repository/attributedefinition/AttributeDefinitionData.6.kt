/*
 * Holds the settings of one attribute definition. The outer data class carries its identity, type,
 * flags and display placement. The nested serializable Config bundles display, validation, paging
 * and selection options. The class also keeps one private, mutable Config slot apart from its
 * constructor values, and a Config can hold a further Config through originalConfig.
 */
package com.welvavex.data.repository.attributedefinition

import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent

/**
 * Equality, hashing, toString and copy are built only from these ten constructor values. Being a
 * KoinComponent lets an instance look up Koin-managed dependencies, though nothing shown here does
 * so.
 */
data class AttributeDefinitionData(
    val id: Long,
    val forAsset: Boolean,
    val description: String,
    val attributeType: AttributeTypeEntity,
    val required: Boolean,
    val readOnly: Boolean,
    val orderForDisplay: Int,
    val attributeTemplateId: Long,
    val attributeTabId: Long,
    val collapsible: Boolean
) : KoinComponent {

    /**
     * The serialization plugin generates a serializer for Config, which needs AddEditLabels,
     * PageContentType, WeatherFieldType and the nested Config in originalConfig to be serializable
     * as well. No property has a default value, and property names such as Type become the encoded
     * keys exactly as written.
     */
    @Serializable
    data class Config(
        val isFilterByApplication: Boolean,
        val isAddButtonVisible: Boolean,
        val isDeleteButtonVisible: Boolean,
        val isCanSelectDomainItems: Boolean,
        val isForceDefault: Boolean,
        val isSmartFormsAttribute: Boolean,
        val maxNumberOfRelatedDomainItems: Int?,
        val showEachAndAllAssetPrompt: Boolean?,
        val isPelnetixCostsParentAttribute: Boolean,
        val isPelnetixTasksParentAttribute: Boolean,
        val isSingleChildAttributeValue: Boolean,
        val splitChildAttributeValueByAttribute: String?,
        val isOverrideChildMultiSelectValue: Boolean,
        val overrideShowItemAsDropDown: Boolean?,
        val setMultiChoiceInputFieldAsString: Boolean,
        val isDisplayableInList: Boolean,
        val isEditButtonVisible: Boolean,
        val isCanViewDetailScreen: Boolean,
        val isValueExemptedFromPersisting: Boolean,
        val setDefaultValueWhenNull: Boolean,
        val showLabelInCard: Boolean,
        val summaryDisplayFields: List<String>?,
        val siteId: Long,
        val Type: String?,
        val minValue: String?,
        val maxValue: String?,
        val startDateColumnName: String?,
        val minDate: String?,
        val maxDate: String?,
        val relatedDomainItemAttributeColumnName: String?,
        val relatedDomainItemProperties: List<String>?,
        val displayTextTemplate: String?,
        val valueTemplate: String?,
        val showFilter: Boolean,
        val showSort: Boolean,
        val countTitle: String?,
        val totalTitle: String?,
        val pagingSupported: Boolean,
        val pageTitle: Map<String, AddEditLabels>?,
        val pageFields: Map<String, List<String>>?,
        val pageNextButtonTitle: Map<String, AddEditLabels>?,
        val pageContentType: Map<String, PageContentType>?,
        val fieldInfoMessage: String?,
        val collapsible: Boolean,
        val mergeValues: Boolean,
        val destinationFolderId: String?,
        val filterSingleSelection: Boolean?,
        val hasOnDemandOptions: Boolean?,
        val defaultSingleSelectionId: String?,
        val serverId: String?,
        val weatherFieldType: WeatherFieldType?,
        val fieldUnit: String?,
        val commitmentId: String?,
        val isStructuredData: Boolean,
        val toastInfoMessage: Map<String, String>?,
        val mustBeUnique: Boolean?,
        val decimalsToDisplay: Int?,
        val showAttachmentSecondaryRelatedItemDescription: Boolean,
        val isFilterEditable: Boolean,
        val showCountOnDisplayGroup: Boolean,
        val showProgressOnDisplayGroup: Boolean,
        val sectionLabel: String?,
        val originalConfig: Config?,

        /**
         * Indicates whether the related domain items within this attribute
         * should be searchable.
         */
        val isSearchable: Boolean,

        val commentPublicPrivateEnabled: Boolean,

        val commentRepliesEnabled : Boolean,
        val isSingleSelectWithConfirm: Boolean,
        val singleSelectInfoMessage: String?,
        val singleSelectConfirmButtonLabel: String?
    )

    /**
     * Declared outside the constructor, so it is left out of equals, hashCode, toString and copy.
     * Two instances with different configs here still compare equal, and a copy starts with null
     * in this slot.
     */
    private var config: Config? = null
}
