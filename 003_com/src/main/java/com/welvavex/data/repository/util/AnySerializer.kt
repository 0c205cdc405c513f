/*
 * Serializes untyped values as JSON primitives and reads JSON back as plain Kotlin values. The
 * descriptor is borrowed from JsonElement, so encoding and decoding both pass through a
 * JsonElement, and objects or arrays come back only as their JSON text.
 */
package com.welvavex.data.repository.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

object AnySerializer : KSerializer<Any> {
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun serialize(encoder: Encoder, value: Any) {
        // Int and Float are widened first; other Number types are truncated through toLong, so 2.7
        // held as a BigDecimal is written as 2. Anything else becomes its toString text.
        val jsonElement = when (value) {
            is String -> JsonPrimitive(value)
            is Int -> JsonPrimitive(value.toLong())
            is Long -> JsonPrimitive(value)
            is Float -> JsonPrimitive(value.toDouble())
            is Double -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value.toLong())
            else -> JsonPrimitive(value.toString())
        }
        encoder.encodeSerializableValue(JsonElement.serializer(), jsonElement)
    }

    override fun deserialize(decoder: Decoder): Any {
        val element = decoder.decodeSerializableValue(JsonElement.serializer())
        return when {
            element is JsonPrimitive -> {
                if (element.isString) {
                    element.content
                } else {
                    // Unquoted primitives try Long first, so 3 becomes 3L, 3.5 a Double, true a
                    // Boolean and JSON null the string "null".
                    element.content.toLongOrNull() 
                        ?: element.content.toDoubleOrNull() 
                        ?: element.content.toBooleanStrictOrNull()
                        ?: element.content 
                }
            }
            else -> element.toString()
        }
    }
}
