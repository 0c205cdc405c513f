/*
 * Holds one attribute definition's settings, with a parent and child links that form a tree, and
 * turns them into UI data. getSpinnerItems builds dropdown choices from the coded values in
 * customFieldValueInfos. It keeps only the codes allowed by a parent field's relationships and
 * marks default and checked choices. For boolean fields with no coded values, it makes a yes/no
 * pair. getParseValueRegexPattern compiles parseValueRegex after passing it through
 * removeUnderscores, and yields null, with logging, when the pattern is missing or fails to
 * compile.
 */
package com.welvavex.data.repository.attributedefinition

import com.welvavex.data.ConfigDatabaseUtil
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
import org.koin.core.component.KoinComponent
import tables.domain.Relationship

data class AttributeDefinitionData(
    val active: Boolean,
    var aliasName: String,
    val allowMultiSelect: Boolean,
    var attributeDisplayGroup: String?,
    val cloneable: Boolean,
    val collapsible: Boolean,
    var columnName: String,
    var config: Config?,
    var defaultValue: String?,
    val dependentChanged: String?,
    var description: String?,
    var instructions: String?,
    val editable: Boolean,
    val editableInEditMode: Boolean,
    var formdefinition: String?,
    val id: String,
    val length: Long,
    val mandatory: Boolean,
    val mapService: String?,
    val parentId: String?,
    var parent: AttributeDefinitionData?,
    var children: List<AttributeDefinitionData>?,
    var parseValueRegex: String?,
    var referenceDataTable: String?,
    val serverControlled: Boolean,
    val sortOrder: Long,
    val standout: Boolean,
    val supported: Boolean,
    var type: String,
    var originalType: String,
    val version: Long?,
    val visibility: Boolean,
    val weighting: Double?,
    val script: String?,
    var customFieldValueInfos: Map<Any, CustomFieldValueInfo>?,
    var filteredFieldValues: Map<String, Map<Any, Set<Relationship>>>?
) : KoinComponent {
    /**
     * @param includeEmptyItem Not used.
     * @param filteredValues Filtered values to use when populating the list of spinner choices.
     * @param localisedTrue The string to display for True values.
     * @param localisedFalse The string to display for False values.
     * @param currentValue The value of the field, if it is being edited.
     * @param multiSelect Not used.
     * @param defaultValue To determine the default value for the controlled attribute.
     * @return The list of choices.
     */
    fun getSpinnerItems(
        includeEmptyItem: Boolean,
        filteredValues: Set<Relationship>?,
        localisedTrue: String?,
        localisedFalse: String?,
        currentValue: Any?,
        multiSelect: Boolean,
        defaultValue: String? = null
    ): List<CustomFieldDropdownItem> {
        // The synthesized boolean entries are only ever assigned to this local, so the
        // customFieldValueInfos property is never replaced or filled in by this method.
        var spinnerValueInfos = customFieldValueInfos

        // Ensure boolean values are in the customFieldValueInfos map, because
        // we generate fake domains for them.
        if (FieldType.FieldTypeBoolean == fieldType && spinnerValueInfos.isNullOrEmpty()) {
            // A fresh map is made only for a boolean field whose value map is null or empty, with
            // the entries keyed by the strings "true" and "false". When the caller passes null
            // labels, the shared yes and no strings are used instead.
            spinnerValueInfos = mutableMapOf()
            spinnerValueInfos["true"] = CustomFieldValueInfo(
                DomainValueData(
                    "dummy_boolean_domain",
                    "dummy_boolean_domain_false",
                    localisedTrue ?: text(SharedRes.strings.yes),
                    null,
                    null,
                    null,
                    ConfigDatabaseUtil.KeyType.Boolean.typeId,
                    1L
                )
            )
            spinnerValueInfos["false"] = CustomFieldValueInfo(
                DomainValueData(
                    "dummy_boolean_domain",
                    "dummy_boolean_domain_true",
                    localisedFalse ?: text(SharedRes.strings.no),
                    null,
                    null,
                    null,
                    ConfigDatabaseUtil.KeyType.Boolean.typeId,
                    1L
                )
            )
        }

        val spinnerItems = mutableListOf<CustomFieldDropdownItem>()
        // If the value map is still null here, for example on a non-boolean field with no values,
        // the method returns an empty list.
        spinnerValueInfos?.also { valueInfos ->

            valueInfos.keys.forEach { codedValue ->
                val rd = filteredValues?.find {
                    // A relationship matches when its childvalue equals the key or the key's
                    // string form. For example, a Long key 5 matches a childvalue of "5" through
                    // the second comparison.
                    it?.childvalue == codedValue || it?.childvalue == codedValue.toString()
                }
                var shouldAddItem = true

                // Only add an item if this choice's code is in the filtered values
                // for the parent field.
                if (rd == null && filteredValues != null && codedValue != null) {
                    shouldAddItem = false
                }

                if (shouldAddItem) {
                    val customFieldValueInfo = valueInfos[codedValue]
                    // Because && binds tighter than ||, the choice is a default if any one of
                    // three checks holds. These are: the matched relationship's defaultvalue
                    // equals its childvalue; the defaultValue argument equals the key's string
                    // form; or single-selection filtering is on and this domain value's id equals
                    // defaultSingleSelectionId.
                    val isDefaultValue = rd?.defaultvalue != null && rd.defaultvalue == rd.childvalue
                            || (defaultValue != null && defaultValue == codedValue.toString())
                            || (config?.filterSingleSelection == true && customFieldValueInfo?.domainValue?.id == config?.defaultSingleSelectionId)

                    // This is an equality check, so any key equal to the current value counts as the
                    // current value. The current choice is added even if its domain value is missing or
                    // inactive, so a stored value stays listed.
                    if (currentValue != null && currentValue == codedValue) {
                        // The label comes from displayCode or displayValue, as shouldDisplayCode()
                        // decides. For the current choice, isChecked is left at the constructor's
                        // default.
                        if (shouldDisplayCode()) {
                            spinnerItems.add(
                                CustomFieldDropdownItem(
                                    id = codedValue,
                                    key = columnName,
                                    valueName = customFieldValueInfo?.displayCode.toString(),
                                    isDefaultValue = isDefaultValue
                                )
                            )
                        } else {
                            spinnerItems.add(
                                CustomFieldDropdownItem(
                                    id = codedValue,
                                    key = columnName,
                                    valueName = customFieldValueInfo?.displayValue,
                                    isDefaultValue = isDefaultValue
                                )
                            )
                        }
                    } else {
                        // Choices other than the current one are listed only when their domain
                        // value exists and its active flag converts to true. A missing or inactive
                        // domain value is silently dropped.
                        if (customFieldValueInfo?.domainValue != null && customFieldValueInfo.domainValue.active.toBoolean()) {
                            // Without single-selection filtering every listed choice is checked.
                            // With it, only the choice whose domain value id equals
                            // defaultSingleSelectionId is checked.
                            val isChecked =
                                config?.filterSingleSelection != true || (customFieldValueInfo.domainValue?.id == config?.defaultSingleSelectionId)

                            if (shouldDisplayCode()) {
                                spinnerItems.add(
                                    CustomFieldDropdownItem(
                                        id = codedValue,
                                        key = columnName,
                                        valueName = customFieldValueInfo.displayCode.toString(),
                                        isDefaultValue = isDefaultValue,
                                        isChecked = isChecked
                                    )
                                )
                            } else {
                                spinnerItems.add(
                                    CustomFieldDropdownItem(
                                        id = codedValue,
                                        key = columnName,
                                        customFieldValueInfo.displayValue,
                                        isDefaultValue = isDefaultValue,
                                        isChecked = isChecked
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }

        // Items follow the value map's key iteration order. For the synthesized boolean map,
        // created with mutableMapOf and so insertion-ordered, that gives the true choice first and
        // then false.
        return spinnerItems
    }

    /**
     * Only four identifying fields are printed. The generated data class toString would include
     * every property, including parent and children, which can refer back to each other. The regex
     * error log below embeds this text.
     */
    override fun toString(): String {
        return "AttributeDefinitionData(type='$type', columnName='$columnName', aliasName='$aliasName', id='$id')"
    }

    /**
     * Determines whether this is a Pelnetix-related attribute.
     * @return True if this is a Pelnetix field; otherwise false.
     */
    fun isPelnetixRelatedAttribute(): Boolean {
        // This is an exact, case-sensitive match against three fixed column names; any other
        // columnName returns false.
        return (columnName == "cw_inspections" || columnName == "cw_workorders" || columnName == "cw_servicerequests")
    }

    fun getParseValueRegexPattern(): Regex? {
        // A null or empty pattern returns null without logging anything, which is the same result
        // an invalid pattern gives.
        return if (parseValueRegex.isNullOrEmpty()) {
            null
        } else {
            val validRegex = removeUnderscores(parseValueRegex!!)
            // The debug line is written only when the cleaned pattern's length differs and debug
            // logging is enabled. A change that keeps the same length is not logged.
            if (validRegex.length != parseValueRegex!!.length && isLoggable(LogLevel.DEBUG)) {
                debug("Changed regex pattern from '$parseValueRegex' to '$validRegex'")
            }

            // Compilation failures are caught, logged with the field's identity and the cleaned
            // pattern, and turned into null. Callers therefore cannot tell a missing pattern from
            // an invalid one.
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
}
