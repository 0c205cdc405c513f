/*
 * Converts boolean attribute values between stored JSON, string fields, barcode text, sync
 * payloads and display text by overriding BaseAbstractType hooks. String fields, barcodes and
 * outgoing String values all go through strForBool. Incoming JSON and sync strings use plain
 * toBoolean instead, so the same text can parse differently by path. Null values display as an
 * empty string and serialize as JsonNull.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.kmp.util.errorLog
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

class TypeBoolean : BaseAbstractType() {

    override fun valid(value: Any?): Boolean {
        // Null counts as valid, so an unset boolean passes.
        return value == null || value is Boolean
    }

    override fun getValue(
        attributeDefinition: AttributeDefinitionData,
        jsonValue: JsonElement
    ): Any {
        return if (jsonValue is JsonPrimitive) {
            jsonValue.booleanOrNull?.let {
                return@getValue it
            } ?: run {
                // Quoted text falls back to toBoolean, so "yes" or "1" become false here, unlike
                // in strForBool.
                jsonValue.takeIf { it.isString }?.let {
                    return@getValue it.content.toBoolean()
                }
            }
            // Reached for numeric primitives such as 1, which are neither a JSON boolean nor a
            // string.
            FAIL
        } else FAIL
    }


    /**
     * True for "1", for "yes" in any case, or for "true" in any case; null and all other text give
     * false.
     */
    private fun strForBool(strVal: String?): Boolean =
        "1" == strVal || "yes".equals(strVal, ignoreCase = true) || strVal.toBoolean()

    override fun _fromStringJsonField(
        attributeDefinition: AttributeDefinitionData,
        strVal: String
    ): Any = strForBool(strVal)

    override fun _fromBarcodeData(
        attributeDefinition: AttributeDefinitionData,
        strVal: String?
    ): Any = strForBool(strVal)

    override fun fromSyncObject(attributeDefinition: AttributeDefinitionData, value: Any?): String? {
        return value?.let {
            return when (value) {
                is String -> {
                    val boolVal = value.toBoolean()
                    if (boolVal) "true" else "false"
                }
                is Number -> {
                    // The number is truncated first, so 1.7 gives "true" while 2 or 0 give
                    // "false".
                    if (value.toLong() == 1L) "true" else "false"
                }
                is Boolean -> {
                    value.toString()
                }
                else -> {
                    errorLog("Unexpected value for boolean field. Attribute: ${attributeDefinition.id} value: $value")
                    null
                }
            }
        }
    }

    override fun getDisplayString(attributeDefinition: AttributeDefinitionData, value: Any?): String {
        return value?.let {
            // Any non-null value that is not Boolean true, including the string "true", shows as
            // no.
            if (it is Boolean && it) text(SharedRes.strings.yes) else text(SharedRes.strings.no)
        } ?: ""
    }

    override fun _toJsonElement(customFieldData: CustomFieldData): JsonElement? = customFieldData.value?.let {
        return if (it is String) {
            JsonPrimitive(strForBool(it))
        } else if (it is Boolean) {
            JsonPrimitive(it)
        } else {
            // Types other than String and Boolean are logged and written as JsonNull rather than
            // thrown.
            errorLog("TypeBoolean: value is not a String or Boolean: ${customFieldData.value} for field: ${customFieldData.attributeDefinition.id} columnName: ${customFieldData.attributeDefinition.columnName}")
            JsonNull
        }
    } ?: JsonNull
}
