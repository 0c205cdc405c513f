/*
 * Describes the settings an attribute definition can carry, as a serializable Config nested inside
 * AttributeDefinitionData. Every Config property has a default, so when decoding with
 * kotlinx.serialization a payload may leave out any key and the default fills it in. For example,
 * a payload holding only "showSort": true gives a Config with showSort true, isAddButtonVisible
 * true and siteId 0. Keys match the property names except for countTitle and totalTitle, which are
 * read from and written to "CountTitle" and "TotalTitle". Most nullable properties default to
 * null, so an absent setting stays distinct from an explicit false or empty value, though
 * hasOnDemandOptions and mustBeUnique default to false. A Config can hold another Config through
 * originalConfig, which is decoded the same way.
 */
package com.welvavex.data.repository.attributedefinition

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent

/**
 * The constructor flag is kept private and is separate from Config.collapsible, so setting one
 * does not change the other. Implementing KoinComponent lets code in this class resolve
 * dependencies from Koin. Config is a nested class rather than an inner one, so it holds no
 * reference to an outer instance. It is referred to as AttributeDefinitionData.Config and can be
 * built or decoded without ever creating an AttributeDefinitionData.
 */
@StabilityInferred(parameters = 0)
class AttributeDefinitionData(
   private val collapsible: Boolean
) : KoinComponent {

   // Attribute definition settings and their default values.
   @Serializable
   data class Config(
      val isFilterByApplication: Boolean = false,
      val isAddButtonVisible: Boolean = true,
      val isDeleteButtonVisible: Boolean = true,
      val isCanSelectDomainItems: Boolean = false,
      val isForceDefault: Boolean = false,
      val isSmartFormsAttribute: Boolean = false,
      val maxNumberOfRelatedDomainItems: Int? = null,
      val showEachAndAllAssetPrompt: Boolean? = null,
      @Deprecated("I don't see why this can't be achieved using the existing properties isSingleChildAttributeValue and isOverrideChildMultiSelectValue")
      val isPelnetixCostsParentAttribute: Boolean = false,
      @Deprecated("I don't see why this can't be achieved using the existing properties isSingleChildAttributeValue and isOverrideChildMultiSelectValue")
      val isPelnetixTasksParentAttribute: Boolean = false,
      val isSingleChildAttributeValue: Boolean = false,
      val splitChildAttributeValueByAttribute: String? = null,
      val isOverrideChildMultiSelectValue: Boolean = true,
      val overrideShowItemAsDropDown: Boolean? = null,
      val setMultiChoiceInputFieldAsString: Boolean = false,
      val isDisplayableInList: Boolean = true,
      val isEditButtonVisible: Boolean = true,
      val isCanViewDetailScreen: Boolean = true,
      val isValueExemptedFromPersisting: Boolean = false,
      val setDefaultValueWhenNull: Boolean = false,
      val showLabelInCard: Boolean = true,
      val summaryDisplayFields: List<String>? = null,
      val siteId: Long = 0,
      val Type: String? = null,
      val minValue: String? = null,
      val maxValue: String? = null,
      val startDateColumnName: String? = null,
      val minDate: String? = null,
      val maxDate: String? = null,
      val relatedDomainItemAttributeColumnName: String? = null,
      val relatedDomainItemProperties: List<String>? = null,
      val displayTextTemplate: String? = null,
      val valueTemplate: String? = null,
      val showFilter: Boolean = false,
      val showSort: Boolean = false,
      @SerialName("CountTitle") val countTitle: String? = null,
      @SerialName("TotalTitle") val totalTitle: String? = null,
      val pagingSupported: Boolean = false,
      val pageTitle: Map<String, AddEditLabels>? = null,
      val pageFields: Map<String, List<String>>? = null,
      val pageNextButtonTitle: Map<String, AddEditLabels>? = null,
      val pageContentType: Map<String, PageContentType>? = null,
      val fieldInfoMessage: String? = null,
      val collapsible: Boolean = false,
      val mergeValues : Boolean = false,
      val destinationFolderId: String? = null,
      val filterSingleSelection: Boolean? = null,
      val hasOnDemandOptions: Boolean? = false,
      val defaultSingleSelectionId: String? = null,
      val serverId: String? = null,
      val weatherFieldType: WeatherFieldType? = null,
      val fieldUnit: String? = null,
      val commitmentId: String? = null,
      val isStructuredData: Boolean = false,
      val toastInfoMessage: Map<String, String>? = null,
      val mustBeUnique: Boolean? = false,
      val decimalsToDisplay: Int? = null,
      val showAttachmentSecondaryRelatedItemDescription: Boolean = false,
      val isFilterEditable: Boolean = true,
      val showCountOnDisplayGroup: Boolean = false,
      val showProgressOnDisplayGroup: Boolean = false,
      val sectionLabel: String? = null,
      val originalConfig: Config? = null,
      val isSearchable: Boolean = false,
      val commentPublicPrivateEnabled: Boolean = false,
      val commentRepliesEnabled: Boolean = false,
      val isSingleSelectWithConfirm: Boolean = false,
      val singleSelectInfoMessage: String? = null,
      val singleSelectConfirmButtonLabel: String? = null
   )

}
