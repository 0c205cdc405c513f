// Stands in for the maker's StringUtils (com.welvavex.kmp.util): reads a loosely typed value as
// text (null or "" when missing), compares text ignoring case and writes whole doubles without
// their ".0".
package com.welvavex.kmp.util

class StringUtils {
    companion object {
        fun getStringOrNull(value: Any?): String? = ValueUtils.plain(value)?.toString()

        fun getStringOrDefault(value: Any?): String = getStringOrNull(value) ?: ""

        /** Compares ignoring case; null sorts before any text. */
        fun compareIgnoreCase(first: String?, second: String?): Int = when {
            first == null && second == null -> 0
            first == null -> -1
            second == null -> 1
            else -> first.compareTo(second, ignoreCase = true)
        }

        /** The first value that is neither null nor empty, else the default. */
        fun firstNotNullOrEmptyOrDefault(value: String?, defaultValue: String): String =
            if (value.isNullOrEmpty()) defaultValue else value

        /** A whole number is written without a fraction (12345.0 gives "12345"). */
        fun toString(value: Double): String =
            if (value % 1.0 == 0.0 && value >= Long.MIN_VALUE && value <= Long.MAX_VALUE) value.toLong().toString()
            else value.toString()

        @JvmName("stringOrNullOf")
        fun Any?.getStringOrNull(): String? = getStringOrNull(this)

        @JvmName("stringOrDefaultOf")
        fun Any?.getStringOrDefault(): String = getStringOrDefault(this)
    }
}
