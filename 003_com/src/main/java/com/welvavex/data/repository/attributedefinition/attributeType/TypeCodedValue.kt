package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.domainitem.FieldType
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Null and "" both give JsonNull. For the number types, a value that cannot be converted also
 * gives JsonNull, because the helpers return null.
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
  // A Long above 2^53 can lose precision when converted to Double.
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
