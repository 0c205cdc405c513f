/*
 * Converts the values of one kind of form attribute between JSON, stored strings, ESRI values,
 * barcode text, display text, CSV cells and filter matches. Subclasses supply the type-specific
 * parts. Most public entry points first screen out null or empty input, then delegate to a
 * protected hook such as getValue, _fromStringJsonField, getEsriValue, _fromBarcodeData or
 * _toDatabaseString. A subclass's getEsriValue can return the shared FAIL sentinel to report a
 * failed conversion separately from a legitimate null. Sorting compares basic display strings, and
 * a subclass can use the alphanumeric helper for some column names.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.data.repository.domainitem.FilterOption
import com.welvavex.data.repository.domainitem.SubFilterItem
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.isEmptyJavascript
import com.welvavex.kmp.util.warn

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

abstract class BaseAbstractType {
    /**
     * Gives FAIL its own object identity, so no converted value can equal it by reference.
     */
    protected object Fail {
        private const val serialVersionUID = 1149275764696994018L
    }

    @Throws(Exception::class)
    fun getValueWithNullCheck(
        attributeDefinition: AttributeDefinitionData,
        jsonValue: JsonElement?,
        reportToUI: Boolean
    ): Any? {
        // Null, JSON null and primitives that isEmptyJavascript flags all return null here, so
        // getValue never sees them and nothing is logged for them.
        if (jsonValue == null || jsonValue is JsonNull) return null
        if (jsonValue is JsonPrimitive && jsonValue.contentOrNull?.isEmptyJavascript() == true) return null

        val converted = getValue(attributeDefinition, jsonValue)
        // A null conversion is logged only when reportToUI is set, and it is still returned to the
        // caller either way.
        if (converted == null && reportToUI) {
            errorLog("Could not apply value $jsonValue to field ${attributeDefinition.id} in form definition ${attributeDefinition.formdefinition}")
        }
        return converted
    }

    @Throws(Exception::class)
    protected abstract fun getValue(
        attributeDefinition: AttributeDefinitionData,
        jsonValue: JsonElement,
    ): Any?

    fun fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal: String?): Any? =
        if (strVal == null || strVal.isEmpty()) null else _fromStringJsonField(attributeDefinition, strVal)

    /**
     * Only receives non-null, non-empty strings when called through fromStringJsonField.
     */
    protected abstract fun _fromStringJsonField(
        attributeDefinition: AttributeDefinitionData,
        strVal: String
    ): Any?

    open fun fromDatabaseStringToSyncObject(attributeDefinition: AttributeDefinitionData, strVal: String?): Any? =
        fromStringJsonField(attributeDefinition, strVal)

    /**
     * Converts a sync object to a string
     */
    open fun fromSyncObject(attributeDefinition: AttributeDefinitionData, value: Any?): String? = value?.toString()

    /**
     * Compared by identity in esriToCustomFieldValue, where it becomes null after logging.
     */
    companion object {
        @JvmStatic
        protected val FAIL: Any = Fail
    }

    fun esriToCustomFieldValue(attributeDefinition: AttributeDefinitionData, esriValue: Any?): Any? {
        if (esriValue == null) return null
        val fieldName = attributeDefinition.columnName
        val fieldType = attributeDefinition.type
        var result: Any? = null
        // The result stays null when a non-IllegalArgumentException is caught, so those failures
        // also return null, after their own log line.
        try {
            result = getEsriValue(attributeDefinition, esriValue)
        } catch (ex: IllegalArgumentException) {
            throw ex
        } catch (ex: Exception) {
            errorLog("Cannot convert '${fieldName}' JSON value '${esriValue.toString()}' to ${fieldType} ${ex.message}", ex)
        }
        return if (result === FAIL) {
            errorLog("ESRI value '${esriValue} for ${fieldType} field '${fieldName}' failed to be converted.")
            null
        } else {
            result
        }
    }

    protected open fun getEsriValue(
        attributeDefinition: AttributeDefinitionData,
        esriValue: Any
    ): Any? {
        // Reached only when a subclass does not override it, and esriToCustomFieldValue lets this
        // exception through.
        throw IllegalArgumentException("Unexpected call to esriToCustomFieldValue for unsupported field type.")
    }

    /**
     * Unlike fromStringJsonField, only an empty string is cut off here. For example, "" returns
     * null, but null is still passed on to _fromBarcodeData.
     */
    fun fromBarcodeData(attributeDefinition: AttributeDefinitionData, strVal: String?): Any? =
        if (strVal != null && strVal.isEmpty()) null else _fromBarcodeData(attributeDefinition, strVal)

    protected open fun _fromBarcodeData(
        attributeDefinition: AttributeDefinitionData,
        strVal: String?
    ): Any? {
        // Default for types that do not support barcodes: it warns and yields no value.
        warn("Unsupported field type for barcode scanning: ${attributeDefinition.type} value: ${strVal}")
        return null
    }

    abstract fun valid(value: Any?): Boolean

    /**
     * A null value gives no element. Otherwise the default _toJsonElement writes the value's
     * toString as a string primitive, so a numeric 5 becomes "5".
     */
    open fun toJsonElement(customFieldData: CustomFieldData): JsonElement? =
        if (customFieldData.value == null) null else _toJsonElement(customFieldData)

    open fun _toJsonElement(customFieldData: CustomFieldData): JsonElement? =
        JsonPrimitive(customFieldData.value.toString())

    /**
     * Null values map to a null database string before the hook runs, so _toDatabaseString only
     * receives non-null values through this path.
     */
    fun toDatabaseString(customFieldData: CustomFieldData): String? =
        if (customFieldData.value == null) null else _toDatabaseString(customFieldData)

    protected open fun _toDatabaseString(customFieldData: CustomFieldData): String? =
        customFieldData.value?.toString()

    open fun isSingleLine(attributeDefinition: AttributeDefinitionData): Boolean {
        return true
    }

    open fun getDisplayString(attributeDefinition: AttributeDefinitionData, value: Any?): String? {
        // A null value displays as "". With this default, the comparator's null branches are hit
        // only if an override returns null.
        return value?.toString() ?: ""
    }

    open fun getBasicDisplayString(attributeDefinition: AttributeDefinitionData, value: Any?): String? {
        return getDisplayString(attributeDefinition, value)
    }

    open fun getComparator(
        lhsAttributeDefinition: AttributeDefinitionData,
        rhsAttributeDefinition: AttributeDefinitionData
    ): Comparator<Any?> {
        // Null display strings sort after non-null ones. Everything else uses case-sensitive
        // String.compareTo, so "b10" sorts before "b9".
        return Comparator { lhs, rhs ->
            val lhsDisplayString = getBasicDisplayString(lhsAttributeDefinition, lhs)
            val rhsDisplayString = getBasicDisplayString(rhsAttributeDefinition, rhs)
            when {
                lhsDisplayString == null && rhsDisplayString == null -> 0
                lhsDisplayString == null -> 1
                rhsDisplayString == null -> -1
                else -> lhsDisplayString.compareTo(rhsDisplayString)
            }
        }
    }

    /**
     * Ignores case by uppercasing both strings and compares runs of digits by numeric value. For
     * "a10" against "A9", the A's match, then 10 > 9 gives 1. Nulls sort last.
     */
    protected fun compareAlphanumeric(lhs: String?, rhs: String?): Int {
        if (lhs == null && rhs == null) return 0
        if (lhs == null) return 1
        if (rhs == null) return -1
        val lhsUpper = lhs.uppercase()
        val rhsUpper = rhs.uppercase()
        var i = 0
        var j = 0
        while (i < lhsUpper.length && j < rhsUpper.length) {
            val lhsChar = lhsUpper[i]
            val rhsChar = rhsUpper[j]
            if (lhsChar.isDigit() && rhsChar.isDigit()) {
                // Extract complete numbers from both strings
                var lhsNum = 0L
                while (i < lhsUpper.length && lhsUpper[i].isDigit()) {
                    // Builds the number one digit at a time. For example, "42" becomes 0*10+4,
                    // then 4*10+2 = 42.
                    lhsNum = lhsNum * 10 + (lhsUpper[i] - '0')
                    i++
                }
                var rhsNum = 0L
                while (j < rhsUpper.length && rhsUpper[j].isDigit()) {
                    rhsNum = rhsNum * 10 + (rhsUpper[j] - '0')
                    j++
                }
                // Equal runs fall through and the scan goes on. For example, "A007" and "A7" both
                // read 7 here.
                if (lhsNum != rhsNum) return if (lhsNum < rhsNum) -1 else 1
            } else {
                if (lhsChar != rhsChar) return lhsChar.compareTo(rhsChar)
                i++
                j++
            }
        }
        // Reached when one string runs out first, so the shorter one sorts first. "A7" sorts
        // before "A007" because its length 2 is less than 4.
        return lhsUpper.length.compareTo(rhsUpper.length)
    }

    /**
     * Check if field should use alphanumeric sorting
     */
    protected fun shouldUseAlphanumericSort(columnName: String?): Boolean {
        // Case-insensitive substring test, so a column such as "MainFacilityId" qualifies.
        if (columnName == null) return false
        val lowerName = columnName.lowercase()
        return lowerName.contains("facilityid") || lowerName.contains("facility_id") ||
                lowerName.contains("levelid") || lowerName.contains("level_id")
    }

    open fun matches(customFieldData: CustomFieldData, filterOption: FilterOption, isChildDomainItem: Boolean?): Boolean {
        val filterValue = filterOption.value

        // A null field value matches only a null filter. A null filter matches any non-null value.
        if (customFieldData.value == null) return filterValue == null
        if (filterValue == null) return true

        // Case-insensitive substring match on toString. For example, the value 12345 with filter
        // "23" matches.
        return customFieldData.value.toString().lowercase().contains(filterValue.lowercase())
    }

    /**
     * By default the sub-filter items are ignored and the three-argument overload decides.
     */
    open fun matches(
        customFieldData: CustomFieldData,
        filterOption: FilterOption,
        isChildDomainItem: Boolean?,
        subFilterItems: Set<SubFilterItem>?
    ): Boolean = matches(customFieldData, filterOption, isChildDomainItem)

    open fun getCSVHeader(attributeDefinition: AttributeDefinitionData): String? =
        attributeDefinition.aliasName

    /**
     * A field is considered exportable when:
     *  - the field is visible
     *  - the field is active
     *  - the field is a top level element, not a child of a form
     */
    open fun isCSVExportable(attributeDefinition: AttributeDefinitionData) =
        attributeDefinition.visibility
                && attributeDefinition.active
                && attributeDefinition.parent == null

    /**
     * Reads the cell by column name, and a column missing from formValues yields null.
     */
    open fun getCSVData(attributeDefinition: AttributeDefinitionData, formValues: Map<String, String>): String? = formValues[attributeDefinition.columnName]

}
