/*
 * Holds one attribute definition as a node in a tree of definitions, with a parent link, a list of
 * children, display and editing flags, and an optional nested Config of per-attribute settings.
 * Outside code can replace three values after construction: the config, the custom field value
 * infos and the filtered field values, each through its own getter and update or set method.
 * Equality compares every stored value, with the parent checked by id and the children checked
 * recursively. The hash uses the id alone.
 */
package com.welvavex.data.repository.attributedefinition

import com.welvavex.data.repository.domainitem.CustomFieldValueInfo
import kotlinx.serialization.Serializable
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import tables.domain.Relationship

/**
 * Every constructor value is private, and outside code reads only the id, the visibility, the two
 * edit flags and the three replaceable values through the methods below. The parent and children
 * references build the tree. The parentId is kept as a separate value, and equals compares it on
 * its own, apart from the parent reference.
 */
class AttributeDefinitionData(
    private val active: Boolean,
    private var aliasName: String,
    private val allowMultiSelect: Boolean,
    private var attributeDisplayGroup: String?,
    private val cloneable: Boolean,
    private val collapsible: Boolean,
    private var columnName: String,
    private var config: Config?,
    private var defaultValue: String?,
    private val dependentChanged: String?,
    private var description: String?,
    private var instructions: String?,
    private val editable: Boolean,
    private val editableInEditMode: Boolean,
    private var formdefinition: String?,
    private val id: String,
    private val length: Long,
    private val mandatory: Boolean,
    private val mapService: String?,
    private val parentId: String?,
    private var parent: AttributeDefinitionData?,
    private var children: List<AttributeDefinitionData>?,
    private var parseValueRegex: String?,
    private var referenceDataTable: String?,
    private val serverControlled: Boolean,
    private val sortOrder: Long,
    private val standout: Boolean,
    private val supported: Boolean,
    private var type: String,
    private var originalType: String,
    private val version: Long?,
    private val visibility: Boolean,
    private val weighting: Double?,
    private val script: String?,
    private var customFieldValueInfos: Map<Any, CustomFieldValueInfo>?,
    private var filteredFieldValues: Map<String, Map<Any, Set<Relationship>>>?
) : KoinComponent {

    fun getId() = id

    fun getVisibility() = visibility

    fun getEditable() = editable

    fun getEditableInEditMode() = editableInEditMode

    fun getConfig() = config

    /**
     * Replaces the whole Config reference rather than merging settings, and null clears it. Equals
     * compares the config, so replacing it can change whether this definition matches another one,
     * while the hash stays tied to the id.
     */
    fun updateConfig(config: Config?) {
        this.config = config
    }

    fun getCustomFieldValueInfos() = customFieldValueInfos

    /**
     * Swaps in the new map as a whole, and nothing from the previous map is kept. The keys are
     * typed as Any, so a caller's key must match both the value and the type of the stored key for
     * a lookup to hit.
     */
    fun updateCustomFieldValueInfos(customFieldValueInfos: Map<Any, CustomFieldValueInfo>?) {
        this.customFieldValueInfos = customFieldValueInfos
    }

    fun getFilteredFieldValues() = filteredFieldValues

    /**
     * The outer key is a String, and each inner map goes from an Any key to a set of Relationship
     * values. As with the other setters, the new map replaces the old one entirely, and null is
     * allowed.
     */
    fun setFilteredFieldValues(filteredFieldValues: Map<String, Map<Any, Set<Relationship>>>?) {
        this.filteredFieldValues = filteredFieldValues
    }

    /**
     * Checks the stored values one by one and returns false at the first difference. Because every
     * check must pass, the order of the checks affects only how soon a mismatch is found, never
     * the result.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AttributeDefinitionData) return false

        if (active != other.active) return false
        if (aliasName != other.aliasName) return false
        if (allowMultiSelect != other.allowMultiSelect) return false
        if (attributeDisplayGroup != other.attributeDisplayGroup) return false
        if (cloneable != other.cloneable) return false
        if (collapsible != other.collapsible) return false
        if (columnName != other.columnName) return false
        if (config != other.config) return false
        if (defaultValue != other.defaultValue) return false
        if (dependentChanged != other.dependentChanged) return false
        if (description != other.description) return false
        if (instructions != other.instructions) return false
        if (editable != other.editable) return false
        if (editableInEditMode != other.editableInEditMode) return false
        if (formdefinition != other.formdefinition) return false
        if (id != other.id) return false
        if (length != other.length) return false
        if (mandatory != other.mandatory) return false
        if (mapService != other.mapService) return false
        if (parentId != other.parentId) return false
        // The parent is compared by id only, so equals does not loop back up the tree. Children
        // are compared with their equals in turn, so two nodes match only when the definitions
        // below them in the tree also compare equal.
        if (parent?.getId() != other.parent?.getId()) return false
        // List equality compares the children element by element in order. Two nodes whose
        // children match but are ordered differently are therefore unequal, and a null list does
        // not equal an empty one.
        if (children != other.children) return false
        if (parseValueRegex != other.parseValueRegex) return false
        if (referenceDataTable != other.referenceDataTable) return false
        if (serverControlled != other.serverControlled) return false
        if (sortOrder != other.sortOrder) return false
        if (standout != other.standout) return false
        if (supported != other.supported) return false
        if (type != other.type) return false
        if (originalType != other.originalType) return false
        if (version != other.version) return false
        if (visibility != other.visibility) return false
        if (weighting != other.weighting) return false
        if (script != other.script) return false
        // Map equality compares the entries regardless of insertion order. A null map and an empty
        // map still count as different here.
        if (customFieldValueInfos != other.customFieldValueInfos) return false
        if (filteredFieldValues != other.filteredFieldValues) return false

        return true
    }

    /**
     * Equals already requires equal ids, so equal definitions always share a hash. Because the
     * hash ignores the replaceable values, a definition used as a key in a hash-based set or map
     * is still found after its config or maps are updated. Definitions that share an id but differ
     * elsewhere land in the same bucket and stay distinct.
     */
    override fun hashCode(): Int = id.hashCode()

    /**
     * Marked for kotlinx serialization, so a serializer is generated from these constructor
     * properties. AddEditLabels, PageContentType and WeatherFieldType must be serializable as well
     * for that serializer to build. The originalConfig property is itself a Config, so one Config
     * can nest another. The property named Type has no rename annotation, so it is written and
     * read under that exact name.
     */
    @Serializable
    class Config(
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
        val isSearchable: Boolean,
        val commentPublicPrivateEnabled: Boolean,
        val commentRepliesEnabled: Boolean,
        val isSingleSelectWithConfirm: Boolean,
        val singleSelectInfoMessage: String?,
        val singleSelectConfirmButtonLabel: String?
    )
}
