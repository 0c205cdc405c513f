/*
 * Handles a field whose value is a list of ChoiceWithInput records, stored and exchanged as a JSON
 * array of objects. Text from the database is parsed into a JsonElement, and getValue decodes it
 * entry by entry. _toDatabaseString and _toJsonElement both encode the list with the
 * ChoiceWithInput serializer.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.data.repository.util.json
import com.welvavex.kmp.util.errorLog
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

class TypeChoiceWithInput : BaseAbstractType() {
  override fun valid(value: Any?): Boolean {
    return when (value) {
      null -> true
      is List<*> -> value.all { it is ChoiceWithInput }
      else -> false
    }
  }

  override fun getValue(
    attributeDefinition: AttributeDefinitionData,
    jsonValue: JsonElement,
  ): Any? {
    return when (jsonValue) {
      JsonNull -> null

      // Entries that are not JSON objects are skipped
      is JsonArray -> jsonValue.mapNotNull {
        // Entries that are objects are decoded with the shared json instance. A decoding error
        // here propagates, and when it arrives through _fromStringJsonField it is caught, logged
        // and turned into null.
        if (it is JsonObject) json.decodeFromJsonElement(ChoiceWithInput.serializer(), it) else null
      }

      else -> {
        // A JSON value that is neither null nor an array is logged and read as null, not as FAIL.
        errorLog("TypeMultiChoiceWithInput: expected JSON array, got $jsonValue")
        null
      }
    }
  }

  override fun _fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal: String): Any? {
    return try {
      val jsonElem = json.decodeFromString<JsonElement>(strVal)
      getValueWithNullCheck(attributeDefinition, jsonElem, reportToUI = false)
    } catch (e: Exception) {
      errorLog("TypeMultiChoiceWithInput: failed to parse '$strVal'", e)
      null
    }
  }

  override fun _toDatabaseString(customFieldData: CustomFieldData): String? {
    return runCatching {
      @Suppress("UNCHECKED_CAST")
      val values = (customFieldData.value as? List<ChoiceWithInput>).orEmpty()
      json.encodeToString(ListSerializer(ChoiceWithInput.serializer()), values)
    }.onFailure {
      errorLog("TypeMultiChoiceWithInput: failed to serialize to JSON", it)
    }.getOrNull()
  }

  override fun _toJsonElement(customFieldData: CustomFieldData): JsonElement? {
    @Suppress("UNCHECKED_CAST")
    val values = customFieldData.value as? List<ChoiceWithInput> ?: return null
    return json.encodeToJsonElement(ListSerializer(ChoiceWithInput.serializer()), values)
  }
}
