/*
 * Converts coded-value attribute values between JSON, plain strings, barcode text, display text,
 * JavaScript literals and database strings, and tests them against filter selections. Parsing runs
 * from getValue or _fromStringJsonField into validateFieldTypeString, which keeps a value only
 * when checkIfValueIsValid finds it among the definition's customFieldValueInfos keys or the
 * definition has a related-column config. Most conversions branch on allowMultiSelect:
 * multi-select values are parsed from JSON arrays, kept as collections and written back as JSON or
 * JS arrays, while single-select paths reduce a collection to its first element. Filtering goes
 * through matches, which uses doesSubFilterItemApplyToThisValue to compare ids by their string
 * form.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.data.repository.domainitem.DomainItemData
import com.welvavex.data.repository.domainitem.DomainItemListType
import com.welvavex.data.repository.domainitem.FilterOption
import com.welvavex.data.repository.domainitem.SubFilterItem
import com.welvavex.kmp.util.StringUtils
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

open class TypeCodedValue : TypeString() {
    /**
     * Accepts every value, so unknown codes are screened out during parsing instead, where
     * validateFieldTypeString returns null for them.
     */
    override fun valid(value: Any?): Boolean {
        return true
    }

    override fun getValue(
        attributeDefinition: AttributeDefinitionData,
        jsonValue: JsonElement
    ): Any? {
        return getValue(attributeDefinition, jsonValue, false)
    }

    /**
     * Gets the value for a json element
     *
     * @param attributeDefinition the attribute definition
     * @param jsonValue           the json element containing the value(s)
     * @param isAChildValue       indicates that jsonValue is a child value found inside of an array
     */
    private fun getValue(
        attributeDefinition: AttributeDefinitionData,
        jsonValue: JsonElement,
        isAChildValue: Boolean
    ): Any? {
        // Strings go down the string path with isAChildValue passed through, so an element of a
        // multi-select array is validated directly rather than parsed again as JSON.
        if (jsonValue is JsonPrimitive) {
            if (jsonValue.isString) {
                val textValue: String = jsonValue.content
                return _fromStringJsonField(attributeDefinition, textValue, isAChildValue)
            } else if (jsonValue.intOrNull != null || jsonValue.longOrNull != null) {
                // Integer text-id columns and string-typed definitions keep the number as text, so
                // 42 becomes "42" and is then looked up as a code.
                if ((attributeDefinition.originalType == "FieldTypeInteger")
                    && DomainItemData.isTextIdField(attributeDefinition.columnName)
                ) {
                    return validateFieldTypeString(
                        attributeDefinition,
                        jsonValue.longOrNull.toString()
                    )
                } else if ((attributeDefinition.originalType == "FieldTypeString")) {
                    return validateFieldTypeString(
                        attributeDefinition,
                        jsonValue.longOrNull.toString()
                    )
                }
                // Any other numeric definition gets the Long as is, without a code lookup.
                return jsonValue.longOrNull
            }
        } else if (jsonValue is JsonArray) {
            // Each element is parsed as a child; an element that fails is still added, as null or
            // FAIL, so the list keeps the array's length.
            val jsonArrayList = mutableListOf<Any?>()
            for (childJsonValue in jsonValue) {
                val childValue = getValue(attributeDefinition, childJsonValue, true)
                jsonArrayList.add(childValue)
            }
            return jsonArrayList
        } else if (jsonValue is JsonObject) {
            // Objects are kept as their JSON text.
            return jsonValue.toString()
        }
        return FAIL
    }

    override fun _fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal: String): Any? {
        return _fromStringJsonField(attributeDefinition, strVal, false)
    }

    /**
     * Gets the value from a JSON string
     *
     * @param attributeDefinition the attribute definition
     * @param strVal              the string containing the JSON value(s)
     * @param isAChildValue       indicates that stringVal is a child value found inside of an array
     */
    private fun _fromStringJsonField(
        attributeDefinition: AttributeDefinitionData,
        strVal: String,
        isAChildValue: Boolean
    ): Any? {
        // Only a top-level string on a multi-select definition is parsed as JSON; children and
        // single-select values go straight to validation.
        if (!isAChildValue && attributeDefinition.allowMultiSelect) {
            var value: JsonElement = JsonNull
            try {
                try {
                    // Tries an array first, then an object; if both fail, value stays JsonNull,
                    // which getValue turns into FAIL.
                    value = Json.decodeFromString(JsonArray.serializer(), strVal)
                } catch (e: Exception) {
                    try {
                        value = Json.decodeFromString(JsonObject.serializer(), strVal)
                        errorLog(
                            "Failed to read JSON value of the attribute: " + attributeDefinition.columnName,
                            e
                        )
                    } catch (innerE2: Exception) {
                        errorLog(
                            "Not a valid JSON object or array. Failed to read value of the attribute: " + attributeDefinition.columnName,
                            innerE2
                        )
                    }
                }
                // For example "[1,2]" parses to a JsonArray and comes back as a list of the
                // validated child values.
                return getValue(attributeDefinition, value)
            } catch (e: Exception) {
                // Reached only by exceptions thrown from getValue, since both parse failures are
                // caught above; the result is then null.
                if (attributeDefinition.allowMultiSelect) {
                    errorLog(
                        "Failed to read JSON value of the attribute: " + attributeDefinition.columnName,
                        e
                    )
                    return null
                }
            }
        }
        // For "7" on a FieldTypeString definition whose keys are Longs, the text lookup fails,
        // toLong gives 7, key 7 matches and 7L is returned.
        return validateFieldTypeString(attributeDefinition, strVal)
    }

    private fun validateFieldTypeString(
        attributeDefinition: AttributeDefinitionData,
        strVal: String
    ): Any? {
        var value: Any?

        if ((attributeDefinition.originalType == "FieldTypeString")
            || DomainItemData.isTextIdField(attributeDefinition.columnName)
            || attributeDefinition.originalType == "FieldTypeUser"
        ) {
            value = strVal
            if (checkIfValueIsValid(attributeDefinition, value))
                return value
        }

        value = try {
            strVal.toLong()
        } catch (nfe: NumberFormatException) {
            // Non-numeric text becomes a Boolean only for "true" or "false" in any case, so "TRUE"
            // gives true; other text stays a String.
            if ("true".equals(strVal, ignoreCase = true) || "false".equals(
                    strVal,
                    ignoreCase = true
                )
            )
                strVal.toBoolean()
            else
                strVal
        }
        // Anything that is not a known code yields null.
        return if (checkIfValueIsValid(attributeDefinition, value))
            value
        else
            null
    }

    /**
     * Passes every value when the config names a related column; otherwise the value matches a key
     * either directly or by its text, so Long 5 matches the key "5".
     */
    private fun checkIfValueIsValid(
        attributeDefinition: AttributeDefinitionData,
        strVal: Any?
    ): Boolean {
        val relatedDomainItemAttributeColumnName =
            attributeDefinition.config?.relatedDomainItemAttributeColumnName
        return if (relatedDomainItemAttributeColumnName != null) true
        else {
            val customFieldValueInfos = attributeDefinition.customFieldValueInfos
            (customFieldValueInfos?.containsKey(strVal) ?: false) || (customFieldValueInfos?.containsKey(
                strVal.toString()
            ) ?: false)
        }
    }


    /**
     * Doubles are tried against the keys in three forms; for 12345.0 these are the formatted
     * string, "12345.0" and 12345L, checked in that order. If none matches, a warning is logged
     * and the formatted string is returned. Int and Short are widened to Long, while other types
     * stay FAIL.
     */
    override fun getEsriValue(attributeDefinition: AttributeDefinitionData, value: Any): Any? {
        var result: Any? = FAIL

        if (value is Double) {
            val formattedStringKey: Any = StringUtils.toString(value.toDouble())
            val toStringKey: String = value.toDouble().toString() //"12345.0"
            val toLongKey: Long = value.toDouble().toLong() //12345

            result = if (attributeDefinition.customFieldValueInfos?.containsKey(formattedStringKey) == true) {
                formattedStringKey //"12345"
            }
            //some keys are not integers, "12345.0" is contained in domain item attribute configuration
            else if (attributeDefinition.customFieldValueInfos?.containsKey(toStringKey) == true) {
                toStringKey //"12345.0"
            }
            else if (attributeDefinition.customFieldValueInfos?.containsKey(toLongKey) == true) {
                toLongKey //12345
            }
            else { //have not found ESRI value in domain keys
                warn("Failed to match ESRI value with key from domain: $value field $attributeDefinition")
                formattedStringKey
            }

        } else if (value is Int) {
            result = value.toLong()
        } else if (value is Short) {
            result = value.toLong()
        } else if (value is Long) {
            result = value
        } else if (value is String) {
            result = value
        }
        return result
    }


    /**
     * Display values are compared first, ignoring case, and the first match in the map's iteration
     * order wins. Only then are keys compared by their text. Null means nothing matched, including
     * when there are no customFieldValueInfos.
     */
    override fun _fromBarcodeData(attributeDefinition: AttributeDefinitionData, strVal: String?): Any? {
        if (attributeDefinition.customFieldValueInfos != null) {
            //first look to see if a display value matches the string value
            for ((cfviKey, cfvi) in attributeDefinition.customFieldValueInfos!!) {
                val displayValue = cfvi.displayValue
                if (displayValue.equals(strVal, ignoreCase = true)) {
                    return cfviKey
                }
            }

            //also just try and match the id
            for ((key) in attributeDefinition.customFieldValueInfos!!) {
                if (key != null && strVal == key.toString()) {
                    return key
                }
            }
        }
        return null
    }

    override fun getDisplayString(
        attributeDefinition: AttributeDefinitionData,
        pvalue: Any?
    ): String {
        var values: Collection<*>? = null
        // Arrays and collections are joined from their display values; any other value, including
        // null, takes the single-value branch below.
        if (pvalue is Array<*>) {
            values = pvalue.toList()
        } else if (pvalue is Collection<*>) {
            values = pvalue
        }


        if (values != null) {
            val etc = "..."
            val format = StringBuilder(100)
            val truncated = StringBuilder(100)

            // An empty collection gives "", as does one where no element has a display value.
            if (values.isEmpty()) {
                return ""
            } else {
                for (o in values) {
                    var cfvd = attributeDefinition.getDisplayValue(o)
                    if (cfvd == null) {
                        // convert the item to boolean
                        val boolVal = if (o is String) {
                            o.toBoolean()
                        } else null

                        if (boolVal != null) {
                            cfvd = attributeDefinition.getDisplayValue(boolVal)
                        }
                    }
                    val s = if (cfvd == null) "" else cfvd.displayValue
                    // Elements without a display value are skipped rather than shown as blanks.
                    if (s.isNotEmpty()) {
                        format.append(s).append(", ")
                        if (s.length > 7) {
                            truncated.append(s, 0, 6).append(etc)
                        } else {
                            truncated.append(s)
                        }
                        truncated.append(", ")
                    }
                }
                val result = if (format.isEmpty()) {
                    ""
                } else {
                    // Drops the trailing ", ", so elements showing "A" and "B" give "A, B".
                    format.delete(format.length - 2, format.length)
                    truncated.delete(truncated.length - 2, truncated.length)

                    (if (format.length < 100) format else format)
                        .toString()
                }
                return result
            }
        } else {

            var cfvi = attributeDefinition.getDisplayValue(pvalue)
            if (cfvi == null) {
                // convert pvalue to boolean, or a Long to its string form
                val boolVal = if (pvalue is String) {
                    pvalue.toBoolean()
                } else if (pvalue is Long) {
                    pvalue.toString()
                } else null
                if (boolVal != null) {
                    cfvi = attributeDefinition.getDisplayValue(boolVal)
                }
            }
            val displayString =
                if (cfvi == null) "" else (if (attributeDefinition.shouldDisplayCode()) cfvi.displayCode.toString() else cfvi.displayValue)
            // The fallback to pvalue's text applies only when the chosen display field is null.
            return displayString ?: (pvalue?.toString() ?: "")
        }
    }

    override fun _toUnescapedValue(customFieldData: CustomFieldData): Any? {
        // Multi-select values pass through unchanged; single-select values stored as an array or
        // collection collapse to their first element, or null when empty.
        return if (customFieldData.attributeDefinition.allowMultiSelect) {
            customFieldData.value
        } else {
            var value: Any?
            var values: Collection<*>? = null
            if (customFieldData.value is Array<*>) {
                values = (customFieldData.value as Array<*>).toList()
            } else if (customFieldData.value is Collection<*>) {
                values = customFieldData.value as Collection<*>
            }
            if (values != null) {
                value = if (values.isEmpty()) null else values.iterator().next()
                value
            } else {
                customFieldData.value
            }
        }
    }

    override fun _toJavascriptLiteral(customFieldData: CustomFieldData): String {
        return if (customFieldData.attributeDefinition.allowMultiSelect) {
            //this is a multi-select field, so get all values and return them as an array
            val values: Collection<*> =
                if (customFieldData.value is Array<*>) (customFieldData.value as Array<Any?>).toList() else if (customFieldData.value is Collection<*>) customFieldData.value as Collection<Any> else {
                    warn("Unexpected type for multiselect field: $customFieldData")
                    return "null"
                }
            val sb = StringBuilder("[")

            for (o in values) {
                val s = if (o != null) _serializableToJavascriptLiteral(o) else null
                // A null element appends the text "null", so [1, null] becomes "[1,null]".
                sb.append(s).append(",")
            }
            // Removes the trailing comma; an empty collection is left as "[]".
            if (values.isNotEmpty()) {
                sb.deleteCharAt(sb.length - 1)
            }
            sb.append("]")
            sb.toString()
        } else {
            _serializableToJavascriptLiteral(customFieldData.value)
        }
    }

    /**
     * Numbers are written unquoted through toString, and everything else goes to the parent's
     * literal form.
     */
    override fun _serializableToJavascriptLiteral(value: Any?): String {
        val number: Number? = value as? Number
        return number?.toString() ?: super._serializableToJavascriptLiteral(value)
    }

    override fun isSingleLine(attributeDefinition: AttributeDefinitionData): Boolean {
        return false
    }

    /**
     * Returns null when the value is not a collection. String-typed definitions require every
     * element to be a String, so ["a","b"] encodes to ["a","b"]. Other types require every element
     * to be a Number, each truncated to Long, so 1.9 is stored as 1. A single element of the wrong
     * type logs an error and gives null.
     */
    private fun multiSelectToDatabaseString(customFieldData: CustomFieldData): String? {
        val genericCollection: Collection<*> = customFieldData.value as? Collection<*> ?: return null

        return if (
            customFieldData.attributeDefinition.originalType == "FieldTypeString" ||
            customFieldData.attributeDefinition.originalType == "FieldTypeStringArray"
        ) {
            val list = genericCollection.filterIsInstanceTo(ArrayList<String>())
            val items: ArrayList<String>? = if (list.size == genericCollection.size) {
                list
            } else null

            val valueJsonArray: ArrayList<String> = if(items == null) {
                errorLog("Found non-string values in coded value field with original type string")
                return null
            } else items

            Json.encodeToString(ListSerializer(String.serializer()), valueJsonArray)
        } else {
            val list = genericCollection.filterIsInstance<Number>().map { it.toLong() }
            val items: List<Long>? = if (list.size == genericCollection.size) {
                list
            } else null

            val valueJsonArray: List<Long> = if(items == null) {
                errorLog("Found non-integer values in coded value field with original type integer")
                return null
            } else items

            Json.encodeToString(ListSerializer(Long.serializer()), valueJsonArray)
        }
    }

    override fun _toDatabaseString(customFieldData:CustomFieldData): String? {
        return try {
            // Any exception thrown while building the string is logged and turns into null.
            if (customFieldData.attributeDefinition.allowMultiSelect) {
                multiSelectToDatabaseString(customFieldData)
            } else {
                // Single-select values stored as an array or collection are written as the text of
                // their first element; scalars and empty containers go to the parent's conversion.
                val value: Any? = if (customFieldData.value is Array<*>) {
                    val values = customFieldData.value as Array<*>
                    if (values.isNotEmpty()) values[0] else null
                } else if (customFieldData.value is Collection<*>) {
                    val values = customFieldData.value as Collection<*>
                    if (values.isNotEmpty()) values.iterator().next() else null
                } else {
                    null
                }

                if (value != null) {
                    value.toString()
                } else {
                    super._toDatabaseString(customFieldData)
                }
            }
        } catch (e: Exception) {
            errorLog("Failed to serialize Multiselect attribute to JSON for database: " + e.message, e)
            null
        }
    }

    override fun matches(
        customFieldData: CustomFieldData,
        filterOption: FilterOption,
        isChildDomainItem: Boolean?
    ): Boolean {
        // isChildDomainItem must be non-null, because the !! throws NullPointerException
        // otherwise. The filter option's sub-filter items are then passed on unchanged.
        val domainItemListType =
            if (isChildDomainItem!!) DomainItemListType.CHILD_DOMAIN_ITEM else DomainItemListType.DOMAIN_ITEM
        return matches(
            customFieldData,
            filterOption,
            isChildDomainItem,
            filterOption.getSubFilterItems()
        )
    }

    /**
     * Returns false when there are no sub-filter items. Items that do not apply are skipped. The
     * first applicable checked item returns true. On a single-select field, the first applicable
     * unchecked item returns false. On a multi-select field, unchecked items are passed over, so
     * any checked match wins. A null value applies to every item, so the first item in iteration
     * order decides.
     */
    public override fun matches(
        customFieldData: CustomFieldData,
        filterOption: FilterOption,
        isChildDomainItem: Boolean?,
        subFilterItems: Set<SubFilterItem>?
    ): Boolean {
        var result = false
        if (subFilterItems == null) return result

        for (subFilterItem in subFilterItems) {
            val appliesToThisValue = doesSubFilterItemApplyToThisValue(subFilterItem, customFieldData)
            if (!appliesToThisValue) {
                continue
            }

            if (subFilterItem.isChecked()) {
                result = true
                break
            } else if (!customFieldData.attributeDefinition.allowMultiSelect) {
                result = false
                break
            }
        }

        return result
    }

    /**
     * Ids are compared by text, so id 5 matches the value "5". A multi-select value applies when
     * any of its elements matches, and one that is not a collection never applies.
     */
    private fun doesSubFilterItemApplyToThisValue(
        subFilterItem: SubFilterItem,
        customFieldData: CustomFieldData
    ): Boolean {
        var appliesToValue = false

        if (customFieldData.value == null) {
            appliesToValue = true
        } else if (customFieldData.attributeDefinition.allowMultiSelect == false) {
            appliesToValue =
                subFilterItem.getId().toString() == customFieldData.value.toString()
        } else {
            // check against each of the multi-selected values
            (customFieldData.value as? Collection<*>)?.let {
                for (it in customFieldData.value as Collection<*>) {
                    if (subFilterItem.getId().toString() == it.toString()) {
                        appliesToValue = true
                    }
                }
            }
        }
        return appliesToValue
    }

    companion object {
        private const val serialVersionUID = -1877798174597892874L
    }
}
