package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.data.repository.domainitem.FilterOption
import com.welvavex.data.repository.domainitem.SubFilterItem
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.isEmptyJavascript
import com.welvavex.kmp.util.warn
import java.io.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

abstract class BaseAbstractType {

    /**
     * A sentinel object for catching invalid conversions.
     */
    protected object Fail : Serializable {
        /**
         * Fixed so the serialized form of the sentinel keeps the same version identity.
         */
        private const val serialVersionUID: Long = 1149275764696994018L
    }

    abstract fun valid(value: Any?): Boolean

    /**
     * Gets the value for a field of this type from a form JSON value.
     *
     * If the value is null, this method returns null.
     *
     * If the value could not be converted and reportToUI is set, this logs an error message bound to the field.
     *
     * @param attributeDefinition The field.
     * @param jsonValue The JSON value, or null if not provided.
     * @param reportToUI Flag if this should report errors to UI.
     */
    fun getValueWithNullCheck(
        attributeDefinition: AttributeDefinitionData,
        jsonValue: JsonElement?,
        reportToUI: Boolean
    ): Any? {
        if (jsonValue == null || jsonValue is JsonNull) {
            return null
        }

        // An empty string sent from JS is the same thing as null
        if ((jsonValue as? JsonPrimitive)?.contentOrNull?.isEmptyJavascript() == true) {
            return null
        }

        // getValue never sees null, JsonNull or an empty primitive, because those are filtered out
        // above.
        val result: Any? = getValue(attributeDefinition, jsonValue)

        // Couldn't apply the value, so log a message bound to the field
        if (result == null && reportToUI) {
            errorLog("Could not apply value $jsonValue to field ${attributeDefinition.id} in form definition ${attributeDefinition.formdefinition}")
        }
        return result
    }

    /**
     * Gets the value from the raw json.
     *
     * @param attributeDefinition The field.
     * @param jsonValue The JSON value.
     * @return The value of the correct type, or null if the raw value could not be converted to the required type.
     */
    protected abstract fun getValue(
        attributeDefinition: AttributeDefinitionData,
        jsonValue: JsonElement
    ): Any?

    /**
     * Get the value from JSON String.
     *
     * @param attributeDefinition The field.
     * @param strVal JSON String.
     * @return Any value of the correct type, or null if the raw value could not be converted to the required type.
     */
    fun fromStringJsonField(
        attributeDefinition: AttributeDefinitionData,
        strVal: String?
    ): Any? {
        // An empty string is treated like null. A whitespace-only string still reaches
        // _fromStringJsonField.
        return if (strVal == null || strVal.isEmpty()) {
            null
        } else {
            _fromStringJsonField(attributeDefinition, strVal)
        }
    }

    /**
     * Get the value from JSON String.
     *
     * @param attributeDefinition The field.
     * @param strVal JSON String.
     * @return Any value of the correct type, or null if the raw value could not be converted to the required type.
     */
    protected abstract fun _fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal: String): Any?

    /**
     * Converts a database string to a sync object.
     *
     * @param attributeDefinition The field.
     * @param strVal Database string.
     * @return The varying custom types depending on the field type.
     */
    open fun fromDatabaseStringToSyncObject(
        attributeDefinition: AttributeDefinitionData,
        strVal: String?
    ): Any? {
        // By default the database string uses the same parsing as a form JSON string.
        return fromStringJsonField(attributeDefinition, strVal)
    }

    /**
     * Gets the sync object String.
     *
     * @param attributeDefinition The field.
     * @param value The varying custom types depending on the field type.
     * @return The string of the value, or null.
     */
    open fun fromSyncObject(attributeDefinition: AttributeDefinitionData, value: Any?): String? {
        return value?.toString()
    }

    /**
     * Converts ESRI's representation of a custom field value to that supported by the provided field's type.
     *
     * @param attributeDefinition The field whose type supports the provided value.
     * @param esriValue The value that was returned by ESRI, or null.
     * @return The value of the correct type.  May be null due to conversion failures.
     */
    @Suppress("TooGenericExceptionCaught")
    fun esriToCustomFieldValue(
        attributeDefinition: AttributeDefinitionData,
        esriValue: Any?
    ): Any? {
        if (esriValue == null) {
            return null
        }

        val fieldName = attributeDefinition.columnName
        val fieldType = attributeDefinition.type

        var result: Any? = null
        // The base getEsriValue throws IllegalArgumentException for field types without ESRI
        // support, so that exception is rethrown to the caller. Any other exception is logged and
        // leaves result null.
        try {
            result = getEsriValue(attributeDefinition, esriValue)
        } catch (ex: IllegalArgumentException) {
            throw ex
        } catch (ex: Exception) {
            errorLog("Cannot convert '$fieldName' JSON value '${esriValue.toString()}' to $fieldType ${ex.message}", ex)
        }

        // Subclasses return FAIL rather than null to signal a failed conversion. Matched by
        // identity, it is logged with the value and field, then turned into null. A plain null
        // result from getEsriValue is returned without any log.
        if (result === FAIL) {
            errorLog("ESRI value '$esriValue for $fieldType field '$fieldName' failed to be converted.")
            return null
        } else {
            return result
        }
    }

    /**
     * Converts ESRI's representation of a custom field value to that supported by the provided field's type.
     *
     * @param attributeDefinition The field whose type supports the provided value.
     * @param esriValue The value that was returned by ESRI.  Cannot be null.
     * @return The value of the correct type.  May be null due to conversion failures.
     */
    protected open fun getEsriValue(
        attributeDefinition: AttributeDefinitionData,
        esriValue: Any
    ): Any? {
        // overridden by field types that support conversion
        throw IllegalArgumentException("Unexpected call to esriToCustomFieldValue for unsupported field type.")
    }

    /**
     * Gets the value from a barcode scan.
     *
     * How a barcode is decoded depends on the field type.
     *
     * @param attributeDefinition The field.
     * @param strVal The scanned string.
     * @return The value of the correct type, or null if the raw value could not be converted to the required type.
     */
    fun fromBarcodeData(attributeDefinition: AttributeDefinitionData, strVal: String?): Any? {
        // Unlike fromStringJsonField, only an empty string short-circuits here. A null scan is
        // still passed to _fromBarcodeData.
        return if (strVal != null && strVal.isEmpty()) {
            null
        } else {
            _fromBarcodeData(attributeDefinition, strVal)
        }
    }

    /**
     * Gets the value from a barcode scan.
     *
     * How a barcode is decoded depends on the field type.
     *
     * @param attributeDefinition The field.
     * @param strVal The scanned string.
     * @return The value of the correct type, or null if the raw value could not be converted to the required type.
     */
    protected open fun _fromBarcodeData(attributeDefinition: AttributeDefinitionData, strVal: String?): Any? {
        warn("Unsupported field type for barcode scanning: ${attributeDefinition.type} value: $strVal")
        return null
    }

    /**
     * Transforms the service response value to a value for server sending
     * Default will return string.
     *
     * @param customFieldData The field whose type supports the provided value.
     * @return The value of the correct type.  May be null due to conversion failures according to the rules defined by the field type.
     */
    open fun toJsonElement(customFieldData: CustomFieldData): JsonElement? {
        // Overrides of _toJsonElement get a non-null value when reached through here. Overriding
        // toJsonElement itself bypasses this null check.
        if (customFieldData.value == null) return null
        return _toJsonElement(customFieldData)
    }

    /**
     * Transforms the service response value to a value for server sending
     * Default will return string.
     *
     * @param customFieldData The field whose type supports the provided value.
     * @return The value of the correct type.  May be null due to conversion failures according to the rules defined by the field type.
     */
    open fun _toJsonElement(customFieldData: CustomFieldData): JsonElement? {
        // The value is always sent as a JSON string, so 3.5 becomes "3.5" rather than a number.
        return JsonPrimitive(customFieldData.value.toString())
    }

    /**
     * Converts the customFieldData and returns as JSON string if non-null.
     *
     * @param customFieldData The field whose type supports the provided value.
     * @return JSON string.
     */
    fun toDatabaseString(customFieldData: CustomFieldData): String? {
        // Overrides of _toDatabaseString get a non-null value when reached through here.
        return if (customFieldData.value == null) null else _toDatabaseString(customFieldData)
    }

    /**
     * Converts the customFieldData and returns as JSON string.  This logic will be unique to each concrete class type.
     *
     * @param customFieldData The field whose type supports the provided value.
     * @return The value of the correct type.
     */
    protected open fun _toDatabaseString(customFieldData: CustomFieldData): String? {
        return customFieldData.value?.toString()
    }

    /**
     * Indicates whether the field should be viewed as a two line or one liner.
     * For example, a string input should be two liner indicated by false response.
     * Whereas a numeric field is a one liner indicated by true response (this is the default).
     *
     * @param attributeDefinition The field.
     * @return True for one liner, false for two liner.
     */
    open fun isSingleLine(attributeDefinition: AttributeDefinitionData): Boolean {
        return true
    }

    /**
     * Gets the UI display string for a value.  By default, the display string is the same as the string value.
     *
     * @param attributeDefinition The field.
     * @param value The value.
     * @return The display string.
     */
    open fun getDisplayString(attributeDefinition: AttributeDefinitionData, value: Any?): String? {
        // A null value displays as an empty string, never as null.
        return value?.toString() ?: ""
    }

    /**
     * Gets the basic UI display string for a value.
     * By default, the display string is the same as the string value.
     *
     * @param attributeDefinition The field.
     * @param value The value.
     * @return The display string.
     */
    open fun getBasicDisplayString(attributeDefinition: AttributeDefinitionData, value: Any?): String? {
        return getDisplayString(attributeDefinition, value)
    }

    /**
     * Gets the item comparator for the field.
     * This depends on the field type.  By default, compares based on the basic display string of the value.
     *
     * If the basic display strings are equal, the logic falls back to comparing the display strings.
     *
     * The comparator returned by this object may appropriately be called upon
     * Collections.sort(list, comparator).
     *
     * @param attributeDefinition The field.
     * @return The item comparator.
     */
    open fun getComparator(attributeDefinition: AttributeDefinitionData): Comparator<Any?> {
        // Values are ordered by their basic display strings, and ties fall back to the full
        // display strings. If either string is null, the comparison yields 0, so the two items
        // count as equal.
        return Comparator { lhs, rhs ->
            val lhsDisplayString = getBasicDisplayString(attributeDefinition, lhs)
            val rhsDisplayString = getBasicDisplayString(attributeDefinition, rhs)
            // String.compareTo is case-sensitive and ordinal, so "B" sorts before "a".
            var result = rhsDisplayString?.let { lhsDisplayString?.compareTo(it) }
            if (result == 0) {
                // This is compared in the same lhs-to-rhs direction as the basic strings, so
                // ascending order is kept.
                result = getDisplayString(attributeDefinition, rhs)?.let {
                    getDisplayString(attributeDefinition, lhs)?.compareTo(it)
                }
            }
            result ?: 0
        }
    }

    /**
     * Returns true if the customFieldData matches the criteria of the filterOption, false otherwise.
     *
     * By default, this matches based on a String comparison of the field value
     * versus the filter option value.
     *
     * @param customFieldData The object that is being attempted to match.
     * @param filterOption The filter option.
     * @param isChildDomainItem Whether the Domain Item's parent & this filter has a matching parentDefinitionId.
     * @return True if the customFieldData matches the filterOption, false otherwise.
     */
    open fun matches(
        customFieldData: CustomFieldData,
        filterOption: FilterOption,
        isChildDomainItem: Boolean?
    ): Boolean {
        // A null value matches only a null filter, and a null filter matches any non-null value.
        // Otherwise this is a case-insensitive substring test, so "Main Street" matches the filter
        // "street".
        return when {
            customFieldData.value == null -> {
                filterOption.value == null
            }
            filterOption.value == null -> true
            else -> customFieldData.value.toString().lowercase()
                .contains(filterOption.value.toString().lowercase())
        }
    }

    /**
     * Returns true if the customFieldData matches the criteria of the filterOption, false otherwise.
     *
     * By default, this matches based on a String comparison of the field value
     * versus the filter option value.
     *
     * @param customFieldData The object that is being attempted to match.
     * @param filterOption The filter option.
     * @param isChildDomainItem Whether the Domain Item's parent & this filter has a matching parentDefinitionId.
     * @param subFilterItems The sub filter items.
     * @return True if the customFieldData matches the filterOption, false otherwise.
     */
    open fun matches(
        customFieldData: CustomFieldData,
        filterOption: FilterOption,
        isChildDomainItem: Boolean?,
        subFilterItems: Set<SubFilterItem>?
    ): Boolean {
        // The default ignores subFilterItems and delegates to the three-argument overload.
        return matches(customFieldData, filterOption, isChildDomainItem)
    }

    /**
     * Gets the CSV specific header as proper field type might have separate header or
     * CSV layout might be different to UI layout
     *
     * @param attributeDefinition The field.
     * @return The header string.
     */
    open fun getCSVHeader(attributeDefinition: AttributeDefinitionData): String? {
        return attributeDefinition.aliasName
    }

    /**
     * Gets the result as to whether particular form field is exportable to CSV.
     *
     * @param attributeDefinition The field.
     * @return result whether the field could be exported.
     */
    open fun isCSVExportable(attributeDefinition: AttributeDefinitionData): Boolean {
        // Only visible, active, top-level fields (no parent) are exported.
        return (attributeDefinition.visibility &&
                attributeDefinition.active &&
                attributeDefinition.parent == null)
    }

    /**
     * Gets appropriate CSV data for given form field.
     * It may vary from UI data value as some layout of CSV might not be similar to UI.
     *
     * @param attributeDefinition The field.
     * @param formValues values of domain item form.
     * @return The value of the correct type, or null
     */
    open fun getCSVData(attributeDefinition: AttributeDefinitionData, formValues: Map<String, String>): String? {
        // Looked up by column name, so a column absent from formValues yields null.
        return formValues[attributeDefinition.columnName]
    }

    companion object {
        @JvmStatic
        protected val FAIL: Any = Fail
    }
}
