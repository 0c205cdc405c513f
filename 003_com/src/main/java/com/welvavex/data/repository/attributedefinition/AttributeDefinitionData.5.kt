/*
 * Pairs a Koin-aware holder, built with a single collapsible flag, with a nested serializable
 * Config that gathers an attribute definition's display, editing, selection, paging and validation
 * settings. Config is a nested, not inner, class, so it can be built, copied and serialized
 * without an AttributeDefinitionData instance. The outer class's collapsible value and
 * Config.collapsible are separate properties, and no shown code links them.
 */
package com.welvavex.data.repository.attributedefinition

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.koin.core.component.KoinComponent

/**
 * Implementing KoinComponent lets code in this class take dependencies from the Koin container
 * without passing them to the constructor; the constructor itself stores only the collapsible
 * flag.
 */
class AttributeDefinitionData(
    private val collapsible: Boolean,
) : KoinComponent {

    /**
     * Every property has a default, so kotlinx.serialization treats each key as optional when
     * decoding. A missing key takes its default: isAddButtonVisible stays true unless the input
     * sets false, and maxNumberOfRelatedDomainItems stays null. The map and enum-like types it
     * uses, such as AddEditLabels, PageContentType and WeatherFieldType, must also be
     * serializable. As a data class, its equality and copy cover all properties, including
     * originalConfig, even though that property is never written out.
     */
    @Serializable
    data class Config(
        val isFilterByApplication: Boolean = false,
        val isAddButtonVisible: Boolean = true,
        val isDeleteButtonVisible: Boolean = true,
        val isCanSelectDomainItems: Boolean = true,
        val isForceDefault: Boolean = false,
        val isSmartFormsAttribute: Boolean = false,
        val maxNumberOfRelatedDomainItems: Int? = null,
        val showEachAndAllAssetPrompt: Boolean? = false,
        val isPelnetixCostsParentAttribute: Boolean = false,
        val isPelnetixTasksParentAttribute: Boolean = false,
        val isSingleChildAttributeValue: Boolean = false,
        val splitChildAttributeValueByAttribute: String? = null,
        val isOverrideChildMultiSelectValue: Boolean = false,
        val overrideShowItemAsDropDown: Boolean? = null,
        val setMultiChoiceInputFieldAsString: Boolean = false,
        val isDisplayableInList: Boolean = true,
        val isEditButtonVisible: Boolean = true,
        val isCanViewDetailScreen: Boolean = true,
        val isValueExemptedFromPersisting: Boolean = false,
        val setDefaultValueWhenNull: Boolean = false,
        val showLabelInCard: Boolean = false,
        val summaryDisplayFields: List<String>? = null,
        val siteId : Long = 0,
        val Type : String? = null,
        val minValue: String? = null,
        val maxValue: String? = null,
        val startDateColumnName: String? = null,
        val minDate: String? = null,
        val maxDate: String? = null,
        val relatedDomainItemAttributeColumnName: String? = null,
        val relatedDomainItemProperties: List<String>? = null,
        val displayTextTemplate: String? = null,
        val valueTemplate: String? = null,
        val showFilter: Boolean = true,
        val showSort: Boolean = true,
        val countTitle: String? = null,
        val totalTitle: String? = null,
        val pagingSupported: Boolean = false,
        val pageTitle: Map<String, AddEditLabels>? = null,
        val pageFields: Map<String, List<String>>? = null,
        val pageNextButtonTitle: Map<String, AddEditLabels>? = null,
        val pageContentType: Map<String, PageContentType>? = null,
        val fieldInfoMessage: String? = null,
        val collapsible: Boolean = false,
        val mergeValues: Boolean = false,
        val destinationFolderId: String? = null,
        val filterSingleSelection: Boolean? = null,
        val hasOnDemandOptions: Boolean? = null,
        val defaultSingleSelectionId: String? = null,
        val serverId: String? = null,
        val weatherFieldType: WeatherFieldType? = null,
        val fieldUnit: String? = null,
        val commitmentId: String? = null,
        val isStructuredData: Boolean = false,
        val toastInfoMessage: Map<String, String>? = null,
        val mustBeUnique: Boolean? = null,
        val decimalsToDisplay: Int? = null,

        val showAttachmentSecondaryRelatedItemDescription: Boolean = false,

        val isFilterEditable: Boolean = false,
        val showCountOnDisplayGroup: Boolean = false,
        val showProgressOnDisplayGroup: Boolean = false,
        val sectionLabel: String? = null,
        // the original config, kept out of serialization
        @Transient val originalConfig: Config? = null,
        val isSearchable: Boolean = false,

        val commentPublicPrivateEnabled: Boolean = false,
        val commentRepliesEnabled: Boolean = false,

        val isSingleSelectWithConfirm: Boolean = false,
        val singleSelectInfoMessage: String? = null,
        val singleSelectConfirmButtonLabel: String? = null,
    )
}
