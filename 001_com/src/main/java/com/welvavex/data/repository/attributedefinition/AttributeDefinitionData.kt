/*
 * Holds one attribute definition together with its parsed Config and its coded-value infos, and
 * turns them into type handlers, display text, compiled patterns and dropdown items. Definitions
 * can be linked into a tree through parent and children, so equals, hashCode and toString are
 * written by hand to stay clear of the cycle between a parent and its children. getSpinnerItems is
 * the main path: it takes the coded values (or a synthetic true/false pair for booleans), drops
 * keys not allowed by the relationship filter, marks defaults from Config and picks code or value
 * labels through shouldDisplayCode. shouldDisplayCode reads GlobalState and the Koin-injected
 * cache, so Koin must be running before it first touches configCache.
 */
package com.welvavex.data.repository.attributedefinition

import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.GlobalState
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.isPelnetixClassification
import com.welvavex.data.repository.attributedefinition.attributeType.BaseAbstractType
import com.welvavex.data.repository.attributedefinition.attributeType.TypeBoolean
import com.welvavex.data.repository.attributedefinition.attributeType.TypeCodedValue
import com.welvavex.data.repository.attributedefinition.attributeType.TypeCountTotal
import com.welvavex.data.repository.attributedefinition.attributeType.TypeDate
import com.welvavex.data.repository.attributedefinition.attributeType.TypeDouble
import com.welvavex.data.repository.attributedefinition.attributeType.TypeInteger
import com.welvavex.data.repository.attributedefinition.attributeType.TypeJson
import com.welvavex.data.repository.attributedefinition.attributeType.TypePositionMetaData
import com.welvavex.data.repository.attributedefinition.attributeType.TypeStockItemsList
import com.welvavex.data.repository.attributedefinition.attributeType.TypeString
import com.welvavex.data.repository.attributedefinition.attributeType.TypeTask
import com.welvavex.data.repository.domainitem.CustomFieldValueInfo
import com.welvavex.data.repository.domainitem.DomainValueData
import com.welvavex.data.repository.domainitem.FieldType
import com.welvavex.data.repository.util.toBoolean
import com.welvavex.kmp.util.LogLevel
import com.welvavex.kmp.util.debug
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.isLoggable
import com.welvavex.kmp.util.removeUnderscores
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tables.domain.Relationship

data class AttributeDefinitionData (
    val active: Boolean,
    var aliasName: String,
    val allowMultiSelect: Boolean = false,
    var attributeDisplayGroup: String? = null,
    val cloneable: Boolean = false,
    val collapsible: Boolean = false,
    var columnName: String,
    var config: Config? = null,
    var defaultValue: String? = null,
    val dependentChanged: String? = null,
    var description: String?,
    var instructions: String? = null,
    val editable: Boolean = false,
    val editableInEditMode: Boolean = false,
    var formdefinition: String? = null,
    val id: String,
    val length: Long,
    val mandatory: Boolean = true,
    val mapService: String? = null,
    val parentId: String? = null,
    var parent: AttributeDefinitionData? = null,
    var children:List<AttributeDefinitionData>? = null,
    var parseValueRegex: String? = null,
    var referenceDataTable: String? = null,
    val serverControlled: Boolean = false,
    val sortOrder: Long = 0L,
    val standout: Boolean = false,
    val supported: Boolean = true,
    var type: String, /** One of [FieldType] */
    var originalType: String = type,
    val version: Long? = null,
    val visibility: Boolean,
    val weighting: Double? = null,
    val script: String? = null,
    var customFieldValueInfos :Map<Any?, CustomFieldValueInfo>? = null,
    var filteredFieldValues: Map<String , Map<Any?,Set<Relationship>>>?= null
) : KoinComponent {
    /**
     * Resolved lazily by Koin on first read, not at construction, so definitions can be built
     * without Koin running; the first read needs Koin started.
     */
    val configCache: ConfigCacheInterface by inject()

    /**
     * Recomputed from the mutable type string on every read, so it follows later changes to type;
     * fieldTypeFromType below does the same computation.
     */
    val fieldType: FieldType
        get() = FieldType.fromString(type)

    /**
     * Has the same effect as assigning the public config property directly.
     */
    fun setConfigObjectValue(config: Config?) {
        this.config = config
    }

    /**
     * The current type is matched against the toString form of the two FieldType values; for
     * position-metadata and asset fields no default value is exposed, even when defaultValue is
     * set.
     */
    val defaultValueFiltered: String?
        get() =
            if (type != FieldType.FieldTypePositionMetaData.toString() && type != FieldType.FieldTypeAssets.toString())
                defaultValue
            else
                null

    val fieldTypeFromType: FieldType
        get() = FieldType.fromString(type)


    /**
     * Builds a new handler instance on every read. Date and date-only share TypeDate, and any type
     * without its own branch falls back to TypeString.
     */
    val baseAbstractType: BaseAbstractType
        get() = when (this.fieldType) {
            FieldType.FieldTypeString -> TypeString()
            FieldType.FieldTypeBoolean -> TypeBoolean()
            FieldType.CODED_VALUE -> TypeCodedValue()
            FieldType.FieldTypeInteger -> TypeInteger()
            FieldType.FieldTypeDouble -> TypeDouble()
            FieldType.FieldTypeDate -> TypeDate()
            FieldType.FieldTypeDateOnly -> TypeDate()
            FieldType.FieldTypeJson -> TypeJson()
            FieldType.FieldTypePositionMetaData -> TypePositionMetaData()
            FieldType.FieldTypeTasks -> TypeTask()
            FieldType.FieldTypeCountAndTotal -> TypeCountTotal()
            FieldType.FieldTypeStockItemList -> TypeStockItemsList()
            else -> TypeString()
        }

    /**
     * Reads only the passed definition, not this one. For a CODED_VALUE definition the value must
     * be a JsonPrimitive; its content looks up customFieldValueInfos, and a missing entry or a
     * JSON null gives an empty string. Any other type gives value.toString(), with null giving an
     * empty string.
     */
    fun getDisplayString(attributeDefinition: AttributeDefinitionData?, value: Any?): String? {
        return if (attributeDefinition?.type == "CODED_VALUE") {
            val customFieldValueInfo =
                attributeDefinition.customFieldValueInfos?.get((value as JsonPrimitive).contentOrNull)
            customFieldValueInfo?.displayValue ?: ""
        } else {
            value?.toString() ?: ""
        }
    }

    /**
     * Looks up the raw value as a map key with no conversion, so its type must match the stored
     * keys: an Int 3 does not find an entry stored under the String "3".
     */
    fun getDisplayValue(value: Any?): CustomFieldValueInfo? {
        return this.customFieldValueInfos?.get(value)
    }

    /**
     * True only when the current classification is a Pelnetix one and parseValueRegex parses as a
     * JSON object whose "CodeType" is the string "code". Parse failures are logged and give false.
     */
    fun shouldDisplayCode(): Boolean {
        // With no current classification id the cache is never read, the condition below fails and
        // the result stays false.
        val currentClassification =
            GlobalState.currentClassificationId?.let { configCache.domainItemClassificationCache[it] }
        var displayCode = false

        if (currentClassification != null && currentClassification.isPelnetixClassification() && this.parseValueRegex != null) {
            try {
                val string = this.parseValueRegex ?: ""
                val hashMap =
                    Json.decodeFromString(JsonObject.serializer(), string)
                // An empty object leaves displayCode false without looking for the key.
                if (hashMap.isNotEmpty()) {
                    val codeType = hashMap["CodeType"]
                    // For example, {"CodeType":"code"} gives true, while {"CodeType":"Code"} or
                    // {"CodeType":["code"]} gives false, since the match is exact and only a
                    // primitive is read.
                    displayCode = (codeType as? JsonPrimitive)?.contentOrNull == "code"
                }
            } catch (e: Exception) {
                debug("Cannot set Code as description from ParseValueRegex ${e.message}")
            }
        }
        return displayCode
    }

    fun getSpinnerItems(
        includeEmptyItem: Boolean,
        filteredValues: Set<Relationship>?, localisedTrue: String?,
        localisedFalse: String?, currentValue: Any?,
        multiSelect: Boolean, defaultValue: String? = null
    ): List<CustomFieldDropdownItem> {
        // A local copy, so the synthetic boolean map built below never replaces the stored
        // customFieldValueInfos.
        var spinnerValueInfos = customFieldValueInfos

        if (FieldType.FieldTypeBoolean == fieldType) {

            // Boolean fields without coded values get a synthetic true/false list
            if (spinnerValueInfos.isNullOrEmpty()) {
                // The keys are the strings "true" and "false". The labels come from the localised
                // arguments, or else the shared yes/no resources. mutableMapOf keeps insertion
                // order, so "true" is listed before "false".
                spinnerValueInfos = mutableMapOf(
                    "true" to CustomFieldValueInfo(
                        DomainValueData(
                            "dummy_boolean_domain",
                            "dummy_boolean_domain_false",
                            localisedTrue ?: SharedRes.strings.yes.text(),
                            null,
                            null,
                            null,
                            ConfigDatabaseUtil.KeyType.Boolean.typeId.toLong(),
                            1L
                        )
                    ),
                    "false" to CustomFieldValueInfo(
                        DomainValueData(
                            "dummy_boolean_domain",
                            "dummy_boolean_domain_true",
                            localisedFalse ?: SharedRes.strings.no.text(),
                            null,
                            null,
                            null,
                            ConfigDatabaseUtil.KeyType.Boolean.typeId.toLong(),
                            1L
                        )
                    )
                )
            }
        }

        // Items follow the key order of spinnerValueInfos; a null map gives an empty list.
        val spinnerItems = arrayListOf<CustomFieldDropdownItem>()

        // The relationship match compares childvalue with the key itself or its string form, so an
        // Int key 3 still matches a childvalue of "3".
        spinnerValueInfos?.keys?.forEach { key ->
            val rd = filteredValues?.find { it.childvalue == key || it.childvalue == "$key" }

            if (rd == null) {
                // With a non-null filter set, a non-null key that has no matching relationship is
                // skipped. A null filter set lists every key, and a null key is never removed by
                // the filter.
                if (filteredValues != null && key != null) return@forEach
            }

            val customFieldValueInfo = spinnerValueInfos[key]

            // True when the matched relationship names its own childvalue as default, or when the
            // defaultValue argument equals the key as text (for example "3" and key 3). Otherwise
            // it holds only when filterSingleSelection is true and the entry's domain id equals
            // defaultSingleSelectionId.
            val isClassificationDefaultValue =
                if ((rd?.defaultvalue == null || rd.defaultvalue != rd.childvalue) &&
                    (defaultValue == null || defaultValue != key.toString())
                ) {
                    this.config?.filterSingleSelection == true && customFieldValueInfo?.domainValue?.id == this.config?.defaultSingleSelectionId
                } else {
                    true
                }

            // Only a key equal to currentValue takes this branch. Such a key is listed even if it
            // has no info or is inactive.
            if (currentValue != null && currentValue == key) {
                // shouldDisplayCode is evaluated again for each listed key, so its answer follows
                // the current classification at the time of the call.
                if (this.shouldDisplayCode()) {
                    spinnerItems.add(
                        CustomFieldDropdownItem(
                            key,
                            this.columnName,
                            customFieldValueInfo?.displayCode.toString(),
                            isClassificationDefaultValue
                        )
                    )
                } else {
                    spinnerItems.add(
                        CustomFieldDropdownItem(
                            key,
                            this.columnName,
                            customFieldValueInfo?.displayValue,
                            isClassificationDefaultValue
                        )
                    )
                }
            } else {
                // Keys other than the current value are listed only when they have an info with a
                // domain value whose active flag converts to true.
                val domainData = customFieldValueInfo?.domainValue
                if (customFieldValueInfo != null &&
                    domainData != null && domainData.active.let { it.toBoolean() }
                ) {

                    // Every listed entry starts checked. With single-selection filtering on, only
                    // the entry whose domain id equals defaultSingleSelectionId stays checked; for
                    // example, ids "a" and "b" with default "b" check only "b".
                    var isCheckedByDefault = true

                    if (this.config?.filterSingleSelection == true) {
                        isCheckedByDefault = domainData.id == this.config?.defaultSingleSelectionId
                    }

                    // Picks the code label or the display label for this entry; both variants pass
                    // the same default and checked flags.
                    if (this.shouldDisplayCode())
                        spinnerItems.add(
                            CustomFieldDropdownItem(
                                key,
                                this.columnName,
                                customFieldValueInfo.displayCode.toString(),
                                isClassificationDefaultValue,
                                isCheckedByDefault
                            )
                        )
                    else
                        spinnerItems.add(
                            CustomFieldDropdownItem(
                                key,
                                this.columnName,
                                customFieldValueInfo.displayValue,
                                isClassificationDefaultValue,
                                isCheckedByDefault
                            )
                        )
                }
            }
        }
        // This list goes to a dropdown, so its order is the key order of the map used above.
        return spinnerItems
    }

    /**
     * Only four scalar fields are printed, so the text never walks parent or children;
     * getParseValueRegexPattern puts this text in its error log.
     */
    override fun toString(): String {
        return "AttributeDefinitionData(type='$type', columnName='$columnName', aliasName='$aliasName', id='$id')"
    }

    /**
     * Compares every constructor property, but the parent by id only, so comparing two linked
     * trees does not loop between a parent and its children.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AttributeDefinitionData) return false
        // children is compared with list equality, which calls equals on each child; each child
        // compares its own parent by id only, so the recursion runs down the tree and ends at the
        // leaves.
        return active == other.active && aliasName == other.aliasName && allowMultiSelect == other.allowMultiSelect &&
            attributeDisplayGroup == other.attributeDisplayGroup && cloneable == other.cloneable &&
            collapsible == other.collapsible && columnName == other.columnName && config == other.config &&
            defaultValue == other.defaultValue && dependentChanged == other.dependentChanged &&
            description == other.description && instructions == other.instructions && editable == other.editable &&
            editableInEditMode == other.editableInEditMode && formdefinition == other.formdefinition &&
            id == other.id && length == other.length && mandatory == other.mandatory &&
            mapService == other.mapService && parentId == other.parentId && parent?.id == other.parent?.id &&
            children == other.children && parseValueRegex == other.parseValueRegex &&
            referenceDataTable == other.referenceDataTable && serverControlled == other.serverControlled &&
            sortOrder == other.sortOrder && standout == other.standout && supported == other.supported &&
            type == other.type && originalType == other.originalType && version == other.version &&
            visibility == other.visibility && weighting == other.weighting && script == other.script &&
            customFieldValueInfos == other.customFieldValueInfos && filteredFieldValues == other.filteredFieldValues
    }

    /** Hashes the id alone: the parent and children point back at each other. */
    override fun hashCode(): Int = id.hashCode()

    /**
     * Matches the column name exactly and case-sensitively against three literal names; any other
     * name, including a differently cased one, gives false.
     */
    fun isPelnetixRelatedAttribute(): Boolean {
        return (this.columnName == "cw_inspections" || this.columnName == "cw_workorders" || this.columnName == "cw_servicerequests")
    }

    /**
     * Returns null for a null or empty parseValueRegex; shouldDisplayCode reads the same field as
     * a JSON object instead.
     */
    fun getParseValueRegexPattern(): Regex? {
        return if (parseValueRegex.isNullOrEmpty()) {
            null
        } else {
            val validRegex = removeUnderscores(parseValueRegex!!)
            // The change is logged only when the adjusted pattern has a different length from the
            // stored one, and only at DEBUG level.
            if (validRegex.length != parseValueRegex!!.length && isLoggable(LogLevel.DEBUG)) {
                debug("Changed regex pattern from '$parseValueRegex' to '$validRegex'")
            }

            // A pattern that does not compile is logged with this definition's toString text and
            // gives null instead of throwing, so callers must handle null for both empty and
            // invalid patterns.
            try {
                validRegex.toRegex()
            } catch (ex: Exception) {
                errorLog(
                    "Invalid regular expression for field " +
                            "$this. Expression is '$validRegex'",
                    ex
                )
                null
            }
        }
    }

    /**
     * Decoded from JSON by kotlinx.serialization: keys missing from the input take the defaults
     * shown, and CountTitle and TotalTitle are read under those exact names. getSpinnerItems reads
     * filterSingleSelection and defaultSingleSelectionId; a null filterSingleSelection acts like
     * false there. originalConfig nests a second Config of the same shape.
     */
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
        val Type: String? =  null,
        val minValue : String? = null,
        val maxValue : String? = null,
        val startDateColumnName : String? = null,
        val minDate: String? = null,
        val maxDate: String? = null,
        val relatedDomainItemAttributeColumnName : String? = null,
        val relatedDomainItemProperties : List<String>? = null,
        val displayTextTemplate : String? = null,
        val valueTemplate : String? = null,
        val showFilter: Boolean = false,
        val showSort: Boolean = false,
        @SerialName("CountTitle")
        val countTitle: String? =  null,
        @SerialName("TotalTitle")
        val totalTitle: String? =  null,
        val pagingSupported :Boolean = false,
        val pageTitle: Map<String,String>? = null,
        val pageFields: Map<String,List<String>>? = null,
        val pageNextButtonTitle: Map<String,String>? = null,
        val pageContentType: Map<String, PageContentType>? = null,
        val fieldInfoMessage: String? = null,
        val collapsible: Boolean = false,
        val mergeValues: Boolean = false,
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
        val singleSelectConfirmButtonLabel: String? = null,
        val localOnly: Boolean = false,
        val readonly: Boolean = false,
        val isLookup: Boolean = false,
        val isMultiSelect: Boolean = false,
        val isGridColumn: Boolean = false,
        val columnOrder: List<String>? = null,
        val hideCostFields: Boolean = false,
        val canCameraSelect: Boolean = false,
        val isWorkflowAttachment: Boolean = false,
        val isDomainItemActionField: Boolean = false,
        val editDisabled: Boolean = false,
        val in_filter: Boolean = false,
        val in_filter_id: String? = null
    )

    /**
     * Each entry carries an optional unit text. LocationCityState, Condition, WindDirection and
     * Unknown have no unit, so their unit is null.
     */
    enum class WeatherFieldType (val unit: String? = null){
        LocationCityState,
        TemperatureF("°F"),
        TemperatureC("°C"),
        TemperatureHighLowF("°F"),
        TemperatureHighLowC("°C"),
        Condition,
        PrecipitationInches("In"),
        PrecipitationMM("mm"),
        PrecipitationPercent("%"),
        Humidity("%"),
        WindSpeedMPH("mph"),
        WindSpeedKPH("kph"),
        WindDirection,
        Unknown;
    }

}
