/*
 * Handles coded-value fields, whose values are keys into the definition's customFieldValueInfos
 * domain: one key, or a list of keys when allowMultiSelect is set. Incoming JSON and text are
 * turned into keys by getValue and _fromStringJsonField, which mostly end in
 * validateFieldTypeString; it picks a String, Long or Boolean form and checks it against the
 * domain. Outgoing values are shaped by originalType, through valueToPrimitiveType for JSON or
 * through multiSelectToDatabaseString and the inherited string form for the database.
 * getDisplayString maps keys to display text, and the matches pair compares sub-filter ids with
 * the value's string forms.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.domainitem.FieldType
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.data.repository.domainitem.DomainItemData
import com.welvavex.data.repository.domainitem.DomainItemListType
import com.welvavex.data.repository.domainitem.FilterOption
import com.welvavex.data.repository.domainitem.SubFilterItem
import com.welvavex.kmp.util.StringUtils
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Builds the JSON primitive for one key by the field's original type. Null and "" become JsonNull,
 * and the integer and double types go through anyToLong and anyToDouble; when those give null, the
 * nullable JsonPrimitive factory also yields JsonNull. With FieldTypeInteger, "12" becomes 12,
 * "abc" becomes JsonNull and 12.9 becomes 12.
 */
internal fun valueToPrimitiveType(type: FieldType, value: Any?): JsonPrimitive = when {
  value == null || (value is String && value.isEmpty()) -> JsonNull // Return JsonNull for empty or null values

  else -> when (type) {
    FieldType.FieldTypeInteger -> JsonPrimitive(value.anyToLong())
    FieldType.FieldTypeString -> JsonPrimitive(value.toString())
    FieldType.FieldTypeDouble -> JsonPrimitive(value.anyToDouble())
    else -> JsonPrimitive(value.toString())
  }
}

// Helper to convert a value to a double if possible
private fun Any?.anyToDouble(): Double? = when (this) {
  null -> null
  is Double -> this
  is Float -> this.toDouble()
  is Long -> this.toDouble()
  is Int -> this.toDouble()
  is Short -> this.toDouble()
  is Byte -> this.toDouble()
  is String -> this.toDoubleOrNull()
  else -> null
}

// Helper to convert a value to a long if possible
private fun Any?.anyToLong(): Long? = when (this) {
  // Floating values are truncated toward zero, so 2.9 gives 2 and -2.9 gives -2. Strings must be
  // whole-number text, so "2.5" gives null.
  null -> null
  is Long -> this
  is Int -> this.toLong()
  is Short -> this.toLong()
  is Byte -> this.toLong()
  is Float -> this.toLong()
  is Double -> this.toLong()
  is String -> this.toLongOrNull()
  else -> null
}

open class TypeCodedValue: TypeString() {
    /**
     * Every value passes here; domain checks happen while parsing, in validateFieldTypeString.
     */
    override fun valid(value: Any?): Boolean {
        return true
    }

    override fun getValue(attributeDefinition: AttributeDefinitionData, jsonValue: JsonElement): Any? {
        return getValue(attributeDefinition, jsonValue, false)
    }


    /**
     * isAChildValue marks elements of a multi-select array, so a string element is validated as
     * one key instead of being parsed again as a JSON list.
     */
    private fun getValue(attributeDefinition: AttributeDefinitionData, jsonValue: JsonElement, isAChildValue: Boolean): Any? {
        if (jsonValue is JsonPrimitive) {
            if (jsonValue.isString) {
                val textValue = jsonValue.content
                return _fromStringJsonField(attributeDefinition, textValue, isAChildValue)
            } else if (jsonValue.intOrNull != null || jsonValue.longOrNull != null) {
                // Whole numbers are kept as Long unless the original type is string, or integer on
                // an isTextIdField column; in those cases their decimal text goes through the
                // domain check. Other primitives such as true, 1.5 or JsonNull itself match no
                // branch and fall through to FAIL.
                return if (attributeDefinition.originalType == "FieldTypeInteger" && DomainItemData.isTextIdField(attributeDefinition.columnName)) {
                    validateFieldTypeString(attributeDefinition, jsonValue.longOrNull.toString())
                } else if (attributeDefinition.originalType == "FieldTypeString") {
                    validateFieldTypeString(attributeDefinition, jsonValue.longOrNull.toString())
                } else {
                    jsonValue.longOrNull
                }
            }
        } else if (jsonValue is JsonArray){
            // Each element is converted on its own and added whatever the result, so the list
            // keeps the array's length and order.
            val values = ArrayList<Any?>()
            for (childJsonValue in jsonValue) {
                val childValue = getValue(attributeDefinition, childJsonValue, true)
                values.add(childValue)
            }
            return values
        } else if (jsonValue is JsonObject){
            return jsonValue.toString()
        }

        return BaseAbstractType.FAIL
    }

    override fun _fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal: String): Any? {
        return _fromStringJsonField(attributeDefinition, strVal, false)
    }

    private fun _fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal: String, isAChildValue: Boolean): Any? {
        // Only a top-level multi-select value is parsed as JSON. Single-select values and array
        // elements go straight to validateFieldTypeString.
        if (!isAChildValue && attributeDefinition.allowMultiSelect) {
            try {
                var value : JsonElement = JsonNull
                try {
                    // An array is expected; other text is retried as an object. If both parses
                    // fail, value stays JsonNull, which getValue turns into FAIL, so the text 3 on
                    // a multi-select field gives FAIL.
                    value = Json.decodeFromString(JsonArray.serializer(), strVal)
                } catch (e: Exception) {
                    try {
                        value = Json.decodeFromString(JsonObject.serializer(), strVal)
                        errorLog("Failed to read JSON value of the attribute: ${attributeDefinition.columnName}", e)
                    } catch (e: Exception) {
                        errorLog("Not a valid JSON object or array. Failed to read value of the attribute: ${attributeDefinition.columnName}", e)
                    }
                }

                return getValue(attributeDefinition, value)
            } catch (e: Exception) {
                if (attributeDefinition.allowMultiSelect) {
                    errorLog("Failed to read JSON value of the attribute: ${attributeDefinition.columnName}", e)
                    return null
                }
            }
        }

        return validateFieldTypeString(attributeDefinition, strVal)
    }

    private fun validateFieldTypeString(attributeDefinition: AttributeDefinitionData, strVal: String): Any? {
        var value: Any? = null
        // Strings, text id columns and user fields first try the raw text as a key, so a code such
        // as "007" keeps its leading zeros when the domain holds it.
        if (attributeDefinition.originalType == "FieldTypeString"  ||
                DomainItemData.isTextIdField(attributeDefinition.columnName) ||
                attributeDefinition.originalType == "FieldTypeUser") {
            value = strVal

            if (checkIfValueIsValid(attributeDefinition, value)) {
                return value
            }
        }

        // Otherwise, or when the raw text is not a key, the text is read as a Long, then as a
        // case-insensitive true or false, and is otherwise left as a string. The chosen form must
        // still pass the domain check or the result is null, so "42" becomes 42L and is kept if
        // the domain has 42 or "42".
        value = try {
            strVal.toLong()
        } catch (e: NumberFormatException) {
            // Non-numeric values: "true"/"false" become booleans, anything else stays a string
            val finalValue: Any
            if (strVal.equals("true", true) || strVal.equals("false", true)) {
                finalValue = strVal.toBoolean()
            } else {
                finalValue = strVal
            }
            finalValue
        }

        return if ( checkIfValueIsValid(attributeDefinition, value)) value else null
    }

    private fun checkIfValueIsValid(attributeDefinition: AttributeDefinitionData, strVal: Any?) : Boolean {
        // A field tied to a related domain item column accepts any value. Otherwise the value must
        // be a key either as it is or as its toString, so 42L passes against the key "42".
        return if (attributeDefinition.config?.relatedDomainItemAttributeColumnName != null) {
            true
        } else {
            attributeDefinition.customFieldValueInfos?.containsKey(strVal) == true ||
                    attributeDefinition.customFieldValueInfos?.containsKey(strVal.toString()) == true
        }
    }

    /**
     * Converts an ESRI field value into the key used by this field's coded value domain.
     */
    override fun getEsriValue(attributeDefinition: AttributeDefinitionData, value: Any): Any? {
        // Types not handled below, such as Boolean or Float, leave FAIL as the result.
        var returnValue: Any? = BaseAbstractType.FAIL
        when (value) {
            is Double -> {
                //Need to do this to make sure the integer doesnt have .0 on it since
                //thats a double but doesnt match our definition so we shouldnt add .0
                //to it.
                val formattedStringKey = StringUtils.toString(value)
                val toStringKey = value.toString()

                val doubleAsLongKey = value.toLong()
                // Keys are tried in order: the formatted string, then the plain toString, then the
                // truncated Long. A value of 2.0 is looked up first as the formatter's text, then
                // as "2.0", then as 2L; with no match, the formatted string is returned after a
                // warning.
                returnValue = when {
                    attributeDefinition.customFieldValueInfos?.containsKey(formattedStringKey) == true -> formattedStringKey
                    attributeDefinition.customFieldValueInfos?.containsKey(toStringKey) == true -> toStringKey
                    attributeDefinition.customFieldValueInfos?.containsKey(doubleAsLongKey) == true -> doubleAsLongKey
                    else -> {
                        warn("Failed to match ESRI value with key from domain: $value field $attributeDefinition")
                        formattedStringKey
                    }
                }
            }
            is Int -> {
                returnValue = value.toLong()
            }
            is Short -> {
                returnValue = value.toLong()
            }
            is Long -> returnValue = value
            is String -> returnValue = value
        }
        return returnValue
    }

    override fun _fromBarcodeData(attributeDefinition: AttributeDefinitionData, strVal: String?): Any? {
        // Display values win over keys, so text matching one entry's display value and another
        // entry's key returns the first entry. No match, or no domain, gives null.
        val customFieldValueInfos = attributeDefinition.customFieldValueInfos
        if (customFieldValueInfos != null) {

            //first, compare against the display values, ignoring case
            for ((key, value) in customFieldValueInfos) {
                val displayValue = value.displayValue
                if (displayValue.equals(other = strVal, ignoreCase = true)) {
                    return key
                }
            }

            //next, compare against the string form of the keys
            for ((key) in customFieldValueInfos) {
                if (key != null && strVal == key.toString()) {
                    return key
                }
            }
        }


        return null
    }

    override fun getDisplayString(attributeDefinition: AttributeDefinitionData, value: Any?): String {
        // Arrays and collections take the list branch; anything else, including null, takes the
        // single-value branch.
        val values = if (value is Array<*>) {
            listOf(*value)
        } else if (value is Collection<*>) {
            value
        } else {
            null
        }

        var displayValue: String? = null

        if (values != null) {
            val ellipsis = "..."
            val fullText = StringBuilder(100)
            val truncatedText = StringBuilder(100)
            if (values.isEmpty()) {
                displayValue = ""
            } else {
                for (item in values) {
                    // A string item with no entry is retried in Boolean form: "TRUE" gives true
                    // and any other text gives false. Items still lacking display text are left
                    // out.
                    var customFieldValueInfo = attributeDefinition.getDisplayValue(item)

                    if (customFieldValueInfo == null) {
                        val booleanValue = (item as? String)?.toBoolean()  // Safe cast and call in one

                        booleanValue?.let {  // Only executes if it's not null
                            customFieldValueInfo = attributeDefinition.getDisplayValue(it)
                        }
                    }

                    var displayText = customFieldValueInfo?.displayValue ?: ""

                    if (displayText.isNotEmpty()) {
                        fullText.append(displayText).append(", ")


                        if (displayText.length > 7) {
                            truncatedText
                                .append(displayText, 0, 6)
                                .append(ellipsis)
                        } else {
                            truncatedText.append(displayText)
                        }

                        truncatedText.append(", ")
                    }
                }

                // When no item produced text, for example all keys unknown, the result is "".
                // Otherwise the trailing ", " goes, so keys shown as Red and Blue give "Red,
                // Blue".
                if (fullText.isEmpty()) {
                    displayValue = ""
                } else {
                    //trim off the last comma
                    fullText.delete(fullText.length - 2, fullText.length)
                    truncatedText.delete(truncatedText.length - 2, truncatedText.length)

                    displayValue = if (fullText.length < 100)
                        fullText.toString()
                    else
                        fullText.toString()
                }
            }
        } else {
            var customFieldValueInfo = attributeDefinition.getDisplayValue(value)
            if (customFieldValueInfo == null) {
                // Retry the lookup with the value as a boolean (strings) or as a string (longs)
                val booleanValue = when (value) {
                    is String -> value.toBoolean()
                    is Long -> value.toString()
                    else -> null
                }

                // Only executes if it's not null
                booleanValue?.let {
                    customFieldValueInfo = attributeDefinition.getDisplayValue(it)
                }
            }

            // shouldDisplayCode selects the entry's code over its display text. A value with no
            // entry, even after the retry, displays as "".
            val display = customFieldValueInfo?.let {
                if (attributeDefinition.shouldDisplayCode()) {
                    it.displayCode.toString()
                } else {
                    it.displayValue
                }
            } ?: ""
            displayValue = display
        }


        displayValue?.let {
            return it
        }

        value?.let {
            return it.toString()
        }

        return ""
    }

    override fun _toJsonElement(customFieldData: CustomFieldData): JsonElement? {
        var value = customFieldData.value
        if (value is Array<*>) {
            value = value.toList()
        } else if (value is Collection<*>) {
            value = value.toList()
        }

        val originalFieldType = FieldType.fromString(customFieldData.attributeDefinition.originalType)

        // Multi-select always yields a JsonArray, which is empty when the value is not a list.
        // Single-select sends only the first element of a list, and an empty list yields JsonNull.
        if (customFieldData.attributeDefinition.allowMultiSelect) {
            val jsonValues = (value as? List<*>)
                ?.map { valueToPrimitiveType(originalFieldType, it) }
            return JsonArray(jsonValues ?: listOf())
        } else if (value is List<*>) {
            val firstValue = value.firstOrNull()
            return valueToPrimitiveType(originalFieldType, firstValue)
        } else {
            return valueToPrimitiveType(originalFieldType, value)
        }
    }

    override fun _serializableToJavascriptLiteral(value: Any?): String {
        (value as? Number)?.let {
            return it.toString()
        }

        return super._serializableToJavascriptLiteral(value)
    }

    override fun isSingleLine(attributeDefinition: AttributeDefinitionData): Boolean {
        return false
    }

    private fun multiSelectToDatabaseString(customFieldData: CustomFieldData): String? {
        // A multi-select value that is not a collection, including null, produces null.
        val value = (customFieldData.value as? Collection<*>) ?: return null

        // String original types need every element to be a String; other types need every element
        // to be a Number, which is truncated to Long. One mismatch logs and returns null, so
        // integer-typed [1, 2.7] is written as [1,2], while string-typed ["a", 1] gives null.
        return if (customFieldData.attributeDefinition.originalType == "FieldTypeString" ||
            customFieldData.attributeDefinition.originalType == "FieldTypeStringArray") {

            val stringValues = value.filterIsInstance<String>()
            if (stringValues.size == value.size) {
                Json.encodeToString(stringValues)
            } else {
                errorLog("Found non-string values in coded value field with original type string")
                null
            }
        } else {
            val longValues = value.filterIsInstance<Number>().map { it.toLong() }
            if (longValues.size == value.size) {
                Json.encodeToString(longValues)
            } else {
                errorLog("Found non-integer values in coded value field with original type integer")
                null
            }
        }
    }

    override fun _toDatabaseString(customFieldData: CustomFieldData): String? {
        try {
            return if (customFieldData.attributeDefinition.allowMultiSelect) {
                return multiSelectToDatabaseString(customFieldData)
            } else {
                var value: Any?
                val rawValue = customFieldData.value
                // Single-select stores the first element of an array or collection as its
                // toString. A scalar, or an empty collection, falls back to the inherited
                // TypeString conversion.
                value = when (rawValue) {
                    is Array<*> -> rawValue.firstOrNull()
                    is Collection<*> -> rawValue.firstOrNull()
                    else -> null
                }

                value?.toString() ?: super._toDatabaseString(customFieldData)
            }
        } catch (e: Exception) {
            errorLog("Failed to serialize Multiselect attribute to JSON for database: ${e.message}", e)

            return null
        }
    }

    override fun matches(
        customFieldData: CustomFieldData,
        filterOption: FilterOption,
        isChildDomainItem: Boolean?
    ): Boolean {
        // isChildDomainItem must be non-null, since !! throws otherwise; the work goes to the
        // four-argument overload with the filter's own subFilterItems.
        val domainItemListType = if (isChildDomainItem!!) {
            DomainItemListType.CHILD_DOMAIN_ITEM
        } else {
            DomainItemListType.DOMAIN_ITEM
        };

        return matches(
            customFieldData,
            filterOption,
            isChildDomainItem,
            filterOption.subFilterItems
        )
    }

    override fun matches(
        customFieldData: CustomFieldData,
        filterOption: FilterOption,
        isChildDomainItem: Boolean?,
        subFilterItems: Set<SubFilterItem>?
    ): Boolean {
        var matches = false

        if (subFilterItems == null) {
            // filter has not settings from user
            return matches
        }

        // Items are scanned in set order, skipping those that do not apply to the value. The first
        // applying checked item gives true; for single-select, the first applying unchecked item
        // ends with false. For multi-select, unchecked items are passed over, so [1, 3] with 1
        // unchecked and 3 checked gives true.
        for (subFilterItem in subFilterItems) {
            if (!doesSubFilterItemApplyToThisValue(subFilterItem, customFieldData)) continue

            if (subFilterItem.isChecked) {
                matches = true
                break
            } else {
                if (!customFieldData.attributeDefinition.allowMultiSelect) {
                    matches = false
                    break
                }
            }
        }

        return matches
    }

    private fun doesSubFilterItemApplyToThisValue(subFilterItem: SubFilterItem, customFieldData: CustomFieldData): Boolean {
        var appliesToValue = false

        // Every item applies to a null value. For multi-select the result is then true when any
        // item is checked; for single-select it follows the first item scanned.
        if (customFieldData.value == null) {
            appliesToValue = true
        } else if (!customFieldData.attributeDefinition.allowMultiSelect) {
            // Ids and values are compared by string form, so a Long value 3 matches an id of 3 or
            // "3".
            appliesToValue = subFilterItem.id.toString() == customFieldData.value.toString()
        } else {
            (customFieldData.value as? Collection<*>)?.let {
                for (value in it) {
                    if (subFilterItem.id.toString() == value.toString()) {
                        appliesToValue = true
                    }
                }
            }
        }

        return appliesToValue
    }

    companion object {
        @Suppress("ConstPropertyName")
        private const val serialVersionUID = -1877798174597892874L
    }
}
