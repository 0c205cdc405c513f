// Stands in for the maker's ValueUtils (com.welvavex.kmp.util): reads a loosely typed value
// (number, numeric text, JSON primitive, boolean) as Long, Int, Double or Boolean, with null or a
// default (0, 0.0, false) when it is missing or does not parse.
package com.welvavex.kmp.util

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

class ValueUtils {
    companion object {
        /** The value itself, with a JSON primitive replaced by its content and JSON null by null. */
        internal fun plain(value: Any?): Any? = when (value) {
            is JsonNull -> null
            is JsonPrimitive -> value.content
            else -> value
        }

        private fun number(value: Any?): Number? = when (val v = plain(value)) {
            is Number -> v
            is String -> v.trim().let { it.toLongOrNull() ?: it.toDoubleOrNull() }
            else -> null
        }

        fun getLongOrNull(value: Any?): Long? = number(value)?.toLong()

        fun getLongOrDefault(value: Any?): Long = getLongOrNull(value) ?: 0L

        fun getIntOrNull(value: Any?): Int? = number(value)?.toInt()

        fun getIntOrDefault(value: Any?): Int = getIntOrNull(value) ?: 0

        fun getDoubleOrNull(value: Any?): Double? = number(value)?.toDouble()

        fun getDoubleOrDefault(value: Any?): Double = getDoubleOrNull(value) ?: 0.0

        fun getBooleanOrNull(value: Any?): Boolean? = when (val v = plain(value)) {
            is Boolean -> v
            is Number -> v.toDouble() != 0.0
            is String -> v.trim().let { it.lowercase().toBooleanStrictOrNull() ?: it.toDoubleOrNull()?.let { n -> n != 0.0 } }
            else -> null
        }

        fun getBooleanOrDefault(value: Any?): Boolean = getBooleanOrNull(value) ?: false

        fun <T> getListOrEmpty(value: List<T>?): List<T> = value ?: emptyList()

        fun isNullOrEmpty(value: Any?): Boolean = when (val v = plain(value)) {
            null -> true
            is CharSequence -> v.isEmpty()
            is Collection<*> -> v.isEmpty()
            is Map<*, *> -> v.isEmpty()
            is Array<*> -> v.isEmpty()
            else -> false
        }

        @JvmName("longOrNullOf")
        fun Any?.getLongOrNull(): Long? = getLongOrNull(this)

        @JvmName("longOrDefaultOf")
        fun Any?.getLongOrDefault(): Long = getLongOrDefault(this)

        @JvmName("intOrDefaultOf")
        fun Any?.getIntOrDefault(): Int = getIntOrDefault(this)
    }
}
