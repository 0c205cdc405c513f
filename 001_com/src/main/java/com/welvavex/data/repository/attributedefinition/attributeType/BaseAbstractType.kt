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

/**
 * Common abstract base class for field types that implement the logic required to manage a specific type of custom-field data.
 * <p>
 * Such implementations must be able to convert from JSON to typed data and then back to JSON.
 * They must also be able to convert back and forth with strings for storing values in the local database.  Some field types
 * also include logic for displaying values in the form, in basic tables and when exporting CSV.
 * <p>
 * Each subclass of this class encapsulates the required type-specific logic for a particular field type.
 * <p>
 * This class also defines the default logic for input validation, filtering, sorting, etc.
 *
 */
abstract class BaseAbstractType {

    /**
     * This is a singleton marker whose only role is identity comparison as FAIL.
     */
    protected object Fail : Any() {
        private const val serialVersionUID: Long = 1149275764696994018
    }

    /**
     * Tests the supplied value boolean validity for this field type.
     * For example, validation might want to test that a numeric value is in a specified range.
     *
     * @param value the value to test
     * @return boolean return type
     */
    abstract fun valid(value: Any?): Boolean

    /**
     * Converts a JSON value to some type-specific value representation.
     * <p>
     * For example, field types with date values could convert an ISO-encoded date-time string representation into a DateTime object.
     * <p>
     * Handles null values and invokes the subclass's
     * {@link BaseAbstractType#getValue(AttributeDefinitionData, JsonElement)} method if the
     * value is non-null.
     *
     * @param attributeDefinition the field for which this field type handles the value
     * @param jsonValue           the parsed json value
     * @param reportToUI          whether to log an error when the value could not be applied
     * @return the type-specific representation of the object or null if the input value was null, a JSON null or
     * an empty javascript value
     * @throws Exception if the value could not be deserialized
     */
    @Throws(Exception::class)
    fun getValueWithNullCheck(attributeDefinition: AttributeDefinitionData, jsonValue: JsonElement?, reportToUI: Boolean): Any? {
        // Kotlin null and JSON null both end here, so getValue never receives JsonNull.
        if (jsonValue == null || jsonValue is JsonNull) {
            return null
        }
        if (jsonValue is JsonPrimitive) {
            val contentOrNull = jsonValue.contentOrNull
            // Primitives whose content isEmptyJavascript accepts are treated as absent as well and
            // never reach getValue.
            if (contentOrNull != null && contentOrNull.isEmptyJavascript()) {
                return null
            }
        }
        val result = getValue(attributeDefinition, jsonValue)
        // Only a null result is logged, and only when reportToUI is set. Exceptions thrown by
        // getValue propagate without logging.
        if (result == null && reportToUI) {
            errorLog("Could not apply value $jsonValue to field ${attributeDefinition.id} in form definition ${attributeDefinition.formdefinition}")
        }
        return result
    }

    @Throws(Exception::class)
    protected abstract fun getValue(attributeDefinition: AttributeDefinitionData, jsonValue: JsonElement): Any?

    /**
     * Converts from the string representation of the field value to the type-specific value representation.
     * <p>
     * Handles null values and invokes the subclass's
     * {@link BaseAbstractType#_fromStringJsonField(AttributeDefinitionData, String)} method if the
     * value is non-null and non-empty.
     *
     * @param attributeDefinition the field definition corresponding to the value
     * @param strVal 	          a string representation encoding of the value
     * @return the type-specific representation of the object or null if the input value was null or a zero-length
     * string
     */
    fun fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal: String?): Any? {
        // Empty strings count as null, so _fromStringJsonField always receives a non-empty string.
        return if (strVal.isNullOrEmpty()) null else _fromStringJsonField(attributeDefinition, strVal)
    }

    protected abstract fun _fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal: String): Any?

    /**
     * Converts a value from its database string representation (typically created using {@link BaseAbstractType#toDatabaseString(CustomFieldData)}), into an object suitable for {@link BaseAbstractType#fromSyncObject(AttributeDefinitionData, Any?)}
     * <p>
     * By default this simply invokes {@link BaseAbstractType#fromStringJsonField(AttributeDefinitionData, String?)}
     *
     * @param attributeDefinition the field definition corresponding to the value
     * @param strVal              a string representation encoding of the value
     * @return the type-specific representation of the object or null if the input value was null or a zero-length
     * string
     */
    open fun fromDatabaseStringToSyncObject(attributeDefinition: AttributeDefinitionData, strVal: String?): Any? {
        return fromStringJsonField(attributeDefinition, strVal)
    }

    /**
     * Converts from a value produced by {@link BaseAbstractType#fromDatabaseStringToSyncObject(AttributeDefinitionData, String?)} back to a database string.
     * <p>
     * By default this simply returns the string form of the value.
     *
     * @param attributeDefinition the field definition corresponding to the value
     * @param value               a value produced by {@link BaseAbstractType#fromDatabaseStringToSyncObject(AttributeDefinitionData, String?)} or null
     * @return the string form of the value, or null if the value was null
     */
    open fun fromSyncObject(attributeDefinition: AttributeDefinitionData, value: Any?): String? {
        // Null stays null. Any other value is stored as its toString form.
        return value?.toString()
    }

    /**
     * Converts an ESRI value from a feature's attribute map to a
     * custom field value.
     * <p>
     * Defers to {@link BaseAbstractType#getEsriValue(AttributeDefinitionData, Any)}, which field types supporting ESRI values override.
     *
     * @param attributeDefinition the field to which the value is to be assigned
     * @param esriValue           an ESRI property value from the attributes of an ESRI feature or null
     * @return the corresponding value, or null if the input value was null or could not be converted
     */
    fun esriToCustomFieldValue(attributeDefinition: AttributeDefinitionData, esriValue: Any?): Any? {
        // fieldName and fieldType are read only for the log messages below.
        esriValue ?: return null

        val fieldName = attributeDefinition.columnName
        val fieldType = attributeDefinition.type

        var result: Any? = null
        // getEsriValue may throw. IllegalArgumentException, including subclasses such as
        // NumberFormatException, is rethrown. Any other exception is logged and leaves result
        // null.
        try {
            result = getEsriValue(attributeDefinition, esriValue)
        } catch (ex: IllegalArgumentException) {
            // Unsupported field types are reported to the caller.
            throw ex
        } catch (ex: Exception) {
            errorLog("Cannot convert \'$fieldName\' JSON value \'${esriValue.toString()}\' to $fieldType ${ex.message}", ex)
        }
        // Identity check. Subclasses return the FAIL marker, not null, to get a conversion failure
        // logged. Either way the caller receives null.
        if (result === FAIL) {
            errorLog("ESRI value \'$esriValue for $fieldType field \'$fieldName\' failed to be converted.")
            return null
        }
        return result
    }

    /**
     * Converts an ESRI value from a feature's attribute map to a
     * custom field value.
     *
     * @param attributeDefinition the field to which the value is to be assigned
     * @param esriValue           an ESRI property value from the attributes of an ESRI feature
     * @return the corresponding value
     * @throws IllegalArgumentException if the field type does not support ESRI values
     */
    protected open fun getEsriValue(attributeDefinition: AttributeDefinitionData, esriValue: Any): Any? {
        throw IllegalArgumentException("Unexpected call to esriToCustomFieldValue for unsupported field type.")
    }

    /**
     * Converts a barcode value read by a barcode-scanner into some type-specific value representation.
     *
     * @param attributeDefinition the field for which this field type handles the value
     * @param strVal              the barcode value read from the barcode scanner
     * @return the type-specific representation of the object or null if the input value was a zero-length
     * string or if the field type does not support barcode entry
     */
    fun fromBarcodeData(attributeDefinition: AttributeDefinitionData, strVal: String?): Any? {
        // Only the empty string is short-circuited. Null is still passed to _fromBarcodeData,
        // unlike fromStringJsonField.
        return if (strVal != null && strVal.isEmpty()) null else _fromBarcodeData(
            attributeDefinition,
            strVal
        )
    }

    protected open fun _fromBarcodeData(attributeDefinition: AttributeDefinitionData, strVal: String?): Any? {
        // By default barcode entry is unsupported: a warning is logged and null is returned.
        warn("Unsupported field type for barcode scanning: ${attributeDefinition.type} value: $strVal")
        return null
    }

    /**
     * Converts a value of the specific type parsed from some value representation into a JSON form notation that can be deserialized
     * by this value type.
     * <p>
     * This method also handles null values, invoking the actual {@link BaseAbstractType#_toJsonElement(CustomFieldData)} method if the
     * value is non-null.
     *
     * @param customFieldData the data holding the value to convert.
     */
    open fun toJsonElement(customFieldData: CustomFieldData): JsonElement? {
        // A null value yields Kotlin null rather than JsonNull.
        return if (customFieldData.value == null) null else _toJsonElement(customFieldData)
    }

    open fun _toJsonElement(customFieldData: CustomFieldData): JsonElement? {
        // Every non-null value is written as a JSON string, so a numeric 5 becomes "5" rather than
        // the number 5.
        return JsonPrimitive(customFieldData.value.toString())
    }

    /**
     * Converts a value represented by this object represented in such a way that it can be saved to the
     * local database.  When this is then read back from the local database it should be passed through
     * to {@link BaseAbstractType#fromDatabaseStringToSyncObject(AttributeDefinitionData, String?)} to recover
     * the value.
     * <p>
     * This method also handles null values, invoking the actual {@link BaseAbstractType#_toDatabaseString(CustomFieldData)} method if the value is non-null.
     *
     * @param customFieldData a value containing the value representation to encode
     * @return a string representation of the value that is suitable for writing into the local database
     */
    fun toDatabaseString(customFieldData: CustomFieldData): String? {
        // Null stays null, so _toDatabaseString is only called with a non-null value.
        return if (customFieldData.value == null) null else _toDatabaseString(customFieldData)
    }

    protected open fun _toDatabaseString(customFieldData: CustomFieldData): String? {
        return customFieldData.value?.toString()
    }

    /**
     * Indicates whether the field should appear on its own line when displayed in the form.
     * Default is true.
     *
     * @param attributeDefinition the field to be tested
     * @return true if the field should appear on its own line in the form; false to share a line.
     */
    open fun isSingleLine(attributeDefinition: AttributeDefinitionData): Boolean {
        return true
    }

    /**
     * Obtains the string value that should be displayed to the user as the value for this field within a form.
     * <p>
     * This method can use the attributeDefinition if display logic depends on field configuration contained in the
     * {@link AttributeDefinitionData}.
     * <p>
     * The default implementation simply converts the value to a string and returns
     * this (or the empty string if the value was null). Subclasses should override this method if any other forms of display
     * formatting are required.
     *
     * @param attributeDefinition the metadata describing the field
     * @param value the value stored in the customFieldData for the field
     * @return the formatted value string
     */
    open fun getDisplayString(attributeDefinition: AttributeDefinitionData, value: Any?): String? {
        // Null becomes "", so the default display string is never null.
        return value?.toString() ?: ""
    }

     /**
      * Obtains the string value that should be displayed to the user as the value for this field within a basic table column.
      * <p>
      * This method can use the attributeDefinition if display logic depends on field configuration contained in the
      * {@link AttributeDefinitionData}.
      * <p>
      * By default this returns the form display string.
      *
      * @param attributeDefinition the metadata describing the field
      * @param value the value stored in the customFieldData for the field
      * @return the formatted value string
      */
     open fun getBasicDisplayString(attributeDefinition: AttributeDefinitionData, value: Any?): String? {
         return getDisplayString(attributeDefinition, value)
     }

    /**
     * Obtains a comparator suitable for sorting columns backed by values of basic tables containing custom fields of corresponding type.
     * <p>
     * The default implementation compares the basic display strings of the values, with null strings first.
     * Subclasses may override this to implement their own sort orders.
     *
     * @param attributeDefinition the attribute definition for the field whose values are being compared
     * @return comparator that implements a sort order suitable for the field type
     */
    open fun getComparator(attributeDefinition: AttributeDefinitionData): Comparator<Any?> {
        // Nulls sort first. With the default getDisplayString a null value displays as "" and
        // sorts with empty strings. Non-null strings compare case-sensitively by character code,
        // so "Z" sorts before "a".
        return Comparator { lhs, rhs ->
            val lhsDisplayString = getBasicDisplayString(attributeDefinition, lhs)
            val rhsDisplayString = getBasicDisplayString(attributeDefinition, rhs)

            when {
                lhsDisplayString == null && rhsDisplayString == null -> 0
                lhsDisplayString == null -> -1
                rhsDisplayString == null -> 1
                else -> lhsDisplayString.compareTo(rhsDisplayString)
            }
        }
    }

    /**
     * Case-insensitive alphanumeric comparison that properly handles embedded numbers.
     * Sorts "A1" before "A10" and "A9" before "A10".
     * E.g., "A1", "A2", "A10", "A11", "A9" will be sorted as:
     * A1, A2, A9, A10, A11
     * <p>
     * Null values sort last.
     *
     * @param lhs Left hand string
     * @param rhs Right hand string
     * @return negative if lhs < rhs, 0 if equal, positive if lhs > rhs
     */
    protected fun compareAlphanumeric(lhs: String?, rhs: String?): Int {
        // Null sorts last here, the opposite of the default getComparator, where null sorts first.
        lhs ?: return if (rhs == null) 0 else 1
        rhs ?: return -1

        // Uppercasing makes "a1" and "A1" compare equal: no character differs and the lengths
        // match.
        val lhsUpper = lhs.uppercase()
        val rhsUpper = rhs.uppercase()

        var lhsIdx = 0
        var rhsIdx = 0

        // The loop stops when either string runs out. After number runs of different lengths, such
        // as "007" against "7", the two indices no longer point at matching positions.
        while (lhsIdx < lhsUpper.length && rhsIdx < rhsUpper.length) {
            val lhsChar = lhsUpper[lhsIdx]
            val rhsChar = rhsUpper[rhsIdx]

            // A digit run is compared as a number only when both sides have a digit at the same
            // position; a digit against a letter falls to the plain character comparison.
            if (lhsChar.isDigit() && rhsChar.isDigit()) {
                // Both start with digit - extract full numbers
                var lhsNum = 0L
                while (lhsIdx < lhsUpper.length && lhsUpper[lhsIdx].isDigit()) {
                    lhsNum = lhsNum * 10 + (lhsUpper[lhsIdx] - '0')
                    lhsIdx++
                }

                var rhsNum = 0L
                while (rhsIdx < rhsUpper.length && rhsUpper[rhsIdx].isDigit()) {
                    rhsNum = rhsNum * 10 + (rhsUpper[rhsIdx] - '0')
                    rhsIdx++
                }
                // Leading zeros are dropped, so "A010" and "A10" both yield 10 here; the final
                // length check then puts "A10" first.
                if (lhsNum != rhsNum) {
                    return if (lhsNum < rhsNum) -1 else 1
                }
                // Numbers equal, continue to next segment
            } else {
                // Compare characters directly
                if (lhsChar != rhsChar) {
                    return if (lhsChar < rhsChar) -1 else 1
                }
                lhsIdx += 1
                rhsIdx += 1
            }
        }

        // After comparing all characters and numbers equal so far,
        // shorter string should come first
        // A1 (2 chars) < A10 (3 chars)
        return lhsUpper.length.compareTo(rhsUpper.length)
    }

    /**
     * Indicates whether a column holds facility or level ids, which are sorted alphanumerically.
     *
     * @param columnName column being displayed
     * @return true if the column name contains `facilityid`, `facility_id`, `levelid` or `level_id` (case-insensitive)
     */
    protected fun shouldUseAlphanumericSort(columnName: String?): Boolean {
        if (columnName == null) return false
        // Lowercased substring match, so "FacilityID" and "parent_level_id" both qualify.
        val colName = columnName.lowercase()
        return colName.contains("facilityid") ||
               colName.contains("facility_id") ||
               colName.contains("levelid") ||
               colName.contains("level_id")
    }

    /**
     * Determines if a row of values for a given field matches the supplied filter.
     * <p>
     * By default a null value matches only a null filter value, a null filter value matches any value, and otherwise
     * the value must contain the filter value, ignoring case.
     *
     * @param customFieldData  the complete value set for the field of the type supported by this {@link BaseAbstractType}
     * @param filterOption     the filter to be matching again (may not be null)
     * @param isChildDomainItem whether the value set belongs to a child domain item; unused by the default implementation
     * @return whether customFieldData matches the filter criteria for the filter of the same type.
     */
    open fun matches(
        customFieldData: CustomFieldData,
        filterOption: FilterOption,
        isChildDomainItem: Boolean?
    ): Boolean {
        // A null value matches only a null filter value.
        return if (customFieldData.value == null) {
            filterOption.value == null
        } else if (filterOption.value == null) {
            // A null filter value matches every non-null value.
            true
        } else {
            val value = customFieldData.value.toString().lowercase()
            val filterValue = filterOption.value!!.lowercase()
            // Case-insensitive substring test: "Main Street" matches the filter "street". An empty
            // filter string matches every non-null value.
            value.contains(filterValue)
        }
    }

    /**
     * By default subFilterItems is ignored and the three-argument overload decides.
     */
    open fun matches(
        customFieldData: CustomFieldData,
        filterOption: FilterOption,
        isChildDomainItem: Boolean?,
        subFilterItems: Set<SubFilterItem>?
    ): Boolean {
        return matches(customFieldData, filterOption, isChildDomainItem)
    }

    /**
     * Gets the header string for CSV item associated with the specified field.  This allows the CSV header
     * to be different from the display name if required.  By default this is the field's alias name.
     *
     * @return the CSV string for this field.
     */
    open fun getCSVHeader(attributeDefinition: AttributeDefinitionData): String? {
        // The CSV header defaults to aliasName, which may be null.
        return attributeDefinition.aliasName
    }

    /**
     * Gets whether a column we want to treat as exportable to CSV.
     * By default only visible, active fields without a parent are exported.
     *
     * @param attributeDefinition the field to export
     * @return true if the field should be exported; false if not
     */
    open fun isCSVExportable(attributeDefinition: AttributeDefinitionData): Boolean {
        // All three conditions must hold; a field that has a parent is never exported by default.
        return attributeDefinition.visibility && attributeDefinition.active && attributeDefinition.parent == null
    }

    /**
     * Formats data for CSV output. This method should be overridden for special formatting where needed.
     *
     * @param attributeDefinition the field for data
     * @param formValues          a map of the form values for the current entity, keyed by column name
     * @return the formatted data to be written to the CSV file.
     */
    open fun getCSVData(attributeDefinition: AttributeDefinitionData, formValues: Map<String, String>): String? {
        // The lookup is keyed by columnName, so a column missing from formValues exports as null.
        return formValues[attributeDefinition.columnName]
    }

    /**
     * FAIL is protected so that only subclasses can return it from getEsriValue.
     * esriToCustomFieldValue compares against it by identity.
     */
    companion object {
        // Marker returned by getEsriValue when a value cannot be converted.
        @JvmStatic
        protected val FAIL: Any = Fail
    }
}
