// Stands in for the maker's small text and collection helpers (com.welvavex.kmp.util): GUID
// normalisation, file and column name cleaning, sign inversion of ids, number lists, rounding,
// currency text, id checks and a concurrent map.
package com.welvavex.kmp.util

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

private val guidPattern = Regex("^\\{?[0-9a-fA-F]{8}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{12}\\}?$")

/** True for a GUID with or without hyphens or braces. */
@JvmName("isGuidFormatOf")
fun String?.isGuidFormat(): Boolean = this != null && guidPattern.matches(trim())

fun isGuidFormat(value: String?): Boolean = value.isGuidFormat()

/** A GUID in its lower-case hyphenated form (8-4-4-4-12); any other text is returned unchanged. */
@JvmName("guidFormatOf")
fun String.guidFormat(): String {
    if (!isGuidFormat()) return this
    val hex = filter { it.isLetterOrDigit() }.lowercase()
    return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
}

fun guidFormat(value: String): String = value.guidFormat()

/** Replaces the characters that are not allowed in file names or quoted header values with '_'. */
@JvmName("sanitizeFileNameOf")
fun String.sanitizeFileName(): String = replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim()

fun sanitizeFileName(fileName: String): String = fileName.sanitizeFileName()

/** A column name made of the lower-case letters and digits of the text, other runs becoming '_'. */
fun getColumnName(name: String): String =
    name.trim().lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_')

/** The id with its sign flipped: "123" gives "-123" and "-123" gives "123". */
fun invertSign(id: String): String =
    id.trim().toLongOrNull()?.let { (-it).toString() }
        ?: if (id.startsWith("-")) id.removePrefix("-") else "-$id"

@JvmName("invertSignOf")
fun String.invertSign(): String = invertSign(this)

fun invertSign(id: Int): Int = -id

fun invertSign(id: Long): Long = -id

/** True for text that a script reads as no value: blank, "null" or "undefined". */
fun String.isEmptyJavascript(): Boolean = isBlank() || trim() == "null" || trim() == "undefined"

/** The numbers of a comma separated list such as "1,2,3" or "[1, 2, 3]"; other entries are skipped. */
fun String.parseLongList(): List<Long> =
    trim().removePrefix("[").removeSuffix("]").split(",").mapNotNull { it.trim().toLongOrNull() }

/** Drops the underscores from the names of named groups (Java group names allow letters and digits only). */
fun removeUnderscores(pattern: String): String =
    pattern.replace(Regex("(\\(\\?<|\\\\k<)([A-Za-z0-9_]+)>")) { match ->
        match.groupValues[1] + match.groupValues[2].replace("_", "") + ">"
    }

fun Double.roundToDecimals(decimals: Int = 2): Double =
    if (isNaN() || isInfinite()) this else BigDecimal(toString()).setScale(decimals, RoundingMode.HALF_UP).toDouble()

fun formatCurrency(amount: Double): String = NumberFormat.getCurrencyInstance(Locale.US).format(amount)

/** Throws when an id is not a usable row id (0 is never assigned). */
fun assertIds(vararg ids: Long) {
    ids.forEach { require(it != 0L) { "Invalid id: $it" } }
}

/** Runs the transform on every element concurrently and returns the results in order. */
suspend fun <T, R> Iterable<T>.asyncMapAwait(transform: suspend (T) -> R): List<R> = coroutineScope {
    map { async { transform(it) } }.awaitAll()
}
