/*
 * Turns a query of the form NAME(conditions) into an ArcGIS SQL where-clause by running the inner
 * conditions through a fixed chain of regex rewrites. Relative-date calls become quoted UTC
 * timestamps first. The CONTAINS forms then become LIKE patterns, and LIKE, comparison and IN
 * clauses get their literals re-quoted in SQL single quotes. Order matters, because each pass sees
 * the output of the earlier ones. Null means the outer pattern did not match or a banned layer
 * appeared as a nested call.
 */
package com.welvavex.util

import kotlin.time.Clock
import kotlinx.datetime.DateTimePeriod
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

object RespondToArcGISQueryConverter {

    fun convertToArcGISSql(input: String): String? {
        // The greedy .+ captures from the first "(" after the uppercase name to the last ")" in
        // the input, so ACTIVITIES(Status = "Open") yields the conditions Status = "Open".
        val regex = Regex("([A-Z_]+)\\((.+)\\)")
        val match = regex.find(input) ?: return null
        var conditions = match.groupValues[2]

        val bannedNestedLayers = setOf("Activities", "Cases", "WorkOrders", "Inspections", "StandardInspections")

        // Any identifier followed by "(" counts as a call, but only names in the banned set cause
        // null, so helpers such as DaysFromNow pass this check.
        val nestedLayerRegex = Regex("\\b([A-Za-z_][A-Za-z0-9_]*)\\s*\\(")
        for (nested in nestedLayerRegex.findAll(conditions)) {
            val keyword = nested.groupValues[1]
            if (keyword in bannedNestedLayers) return null
        }

        // For example, DaysFromNow(-3, "floor") becomes a single-quoted timestamp at 00:00:00 UTC
        // three days ago; the unit text "Days" is lowercased in parseRelativeDate.
        val funcRegex = Regex("(Days|Hours|Weeks|Months|Years)FromNow\\((-?\\d+),\\s*\"(\\w+)\"\\)")
        conditions = funcRegex.replace(conditions) { funcMatch ->
            val unit = funcMatch.groupValues[1]
            val offset = funcMatch.groupValues[2].toInt()
            val rounding = funcMatch.groupValues[3]
            "'${parseRelativeDate(unit, offset.toLong(), rounding)}'"
        }

        // CONTAINS with string handling
        val containsComparisonRegex = Regex("(?i)([\\w.]+)\\s*=\\s*Contains\\s*\\(\\s*\"([^\"]+)\"\\s*\\)")
        // Turns Name = Contains("ab") into Name LIKE '%ab%', with the value escaped by escapeLike.
        conditions = containsComparisonRegex.replace(conditions) { m ->
            val field = m.groupValues[1]
            val value = m.groupValues[2]
            "$field LIKE '%${escapeLike(value)}%'"
        }

        val containsRegexInfix = Regex("(?i)([\\w.]+)\\s+CONTAINS\\s+\"([^\"]+)\"")
        conditions = containsRegexInfix.replace(conditions) { m ->
            val field = m.groupValues[1]
            val value = m.groupValues[2]
            "$field LIKE '%${escapeLike(value)}%'"
        }

        val containsRegexFunc = Regex("(?i)CONTAINS\\s*\\(\\s*([\\w.]+)\\s*,\\s*\"([^\"]+)\"\\s*\\)")
        conditions = containsRegexFunc.replace(conditions) { m ->
            val field = m.groupValues[1]
            val value = m.groupValues[2]
            "$field LIKE '%${escapeLike(value)}%'"
        }

        // Only double-quoted values match here, and only their single quotes are doubled, so % and
        // _ written by the caller stay active as wildcards.
        val likeRegex = Regex("(\\w+)\\s+(NOT\\s+LIKE|LIKE)\\s+\"([^\"]+)\"", RegexOption.IGNORE_CASE)
        conditions = likeRegex.replace(conditions) { m ->
            val field = m.groupValues[1]
            val op = m.groupValues[2].uppercase()
            val value = m.groupValues[3]
            "$field $op '${value.replace("'", "''")}'"
        }

        // Single-quoted values, such as the converted dates, match the second alternative and pass
        // through formatValue again, which keeps them single-quoted and doubles any inner quotes.
        val comparisonRegex = Regex("(\\w+)\\s*(=|!=|>=|<=|>|<)\\s*(\"([^\"]+)\"|'([^']+)'|[-+]?\\d+(\\.\\d+)?)")
        conditions = comparisonRegex.replace(conditions) { m ->
            val field = m.groupValues[1]
            val operator = m.groupValues[2]
            val rawValue = m.groupValues[3]
            val formattedValue = formatValue(rawValue)
            "$field $operator $formattedValue"
        }

        val inRegex = Regex("(\\w+)\\s+IN\\s+\\(([^)]+)\\)", RegexOption.IGNORE_CASE)
        // Each comma-separated item is trimmed and formatted on its own, so Id IN (1, "a") becomes
        // Id IN (1, 'a').
        conditions = inRegex.replace(conditions) { m ->
            val field = m.groupValues[1]
            val values = m.groupValues[2]
                .split(",")
                .map { it.trim() }
                .joinToString(", ") { formatValue(it) }
            "$field IN ($values)"
        }

        return conditions
    }

    /**
     * Normalises one literal to SQL form: a quoted text keeps its content in single quotes, a
     * plain number stays bare, and anything else is wrapped in single quotes.
     */
    private fun formatValue(valueWithPotentialQuotes: String): String {
        val numericRegex = Regex("^-?\\d+(\\.\\d+)?$") // Matches integers or decimals (positive/negative)

        return when {
            // Case 1: Double-quoted string (e.g., "some string")
            valueWithPotentialQuotes.startsWith("\"") && valueWithPotentialQuotes.endsWith("\"") -> {
                val contentInsideQuotes = valueWithPotentialQuotes.substring(1, valueWithPotentialQuotes.length - 1)
                "'${contentInsideQuotes.replace("'", "''")}'"
            }

            // Case 2: Single-quoted string (e.g., 'some string')
            valueWithPotentialQuotes.startsWith("'") && valueWithPotentialQuotes.endsWith("'") -> {
                val contentInsideQuotes = valueWithPotentialQuotes.substring(1, valueWithPotentialQuotes.length - 1)
                "'${contentInsideQuotes.replace("'", "''")}'"
            }

            // Case 3: Numeric value (integers or decimals, positive or negative)
            numericRegex.matches(valueWithPotentialQuotes) -> {
                valueWithPotentialQuotes // Leave as is
            }

            // Default: Treat as string (wrap in single quotes)
            else -> {
                "'${valueWithPotentialQuotes.replace("'", "''")}'"
            }
        }
    }

    /**
     * Prefixes % and _ with a backslash so they are treated as plain characters inside the %...%
     * pattern, and doubles single quotes.
     */
    private fun escapeLike(value: String): String {
        return value
            .replace("%", "\\%")
            .replace("_", "\\_")
            .replace("'", "''")
    }

    private fun parseRelativeDate(unit: String, offset: Long, rounding: String): String {
        val now = Clock.System.now()

        // Accepts singular and plural unit names in any case; an unknown unit throws instead of
        // returning null.
        val period = when (unit.lowercase()) {
            "day", "days" -> DateTimePeriod(days = offset.toInt())
            "hour", "hours" -> DateTimePeriod(hours = offset.toInt())
            "week", "weeks" -> DateTimePeriod(days = (offset * 7).toInt())
            "month", "months" -> DateTimePeriod(months = offset.toInt())
            "year", "years" -> DateTimePeriod(years = offset.toInt())
            else -> throw IllegalArgumentException("Unsupported unit: $unit")
        }

        // The period is added using the UTC calendar, so month and year offsets follow UTC dates.
        val targetInstant = now.plus(period, TimeZone.UTC)
        val targetDateTime = targetInstant.toLocalDateTime(TimeZone.UTC)

        // With floor the result is 00:00:00 of the target date, and with ceil it is 23:59:59. Any
        // other rounding keeps the current time of day.
        val rounded = when (rounding.lowercase()) {
            "floor" -> targetDateTime.date.atTime(0, 0, 0, 0)
            "ceil" -> targetDateTime.date.atTime(23, 59, 59, 0)
            else -> targetDateTime
        }

        // Format like: "2025-11-10T04:53:46.000Z"
        return "${rounded.date}T${
            rounded.time.hour.toString().padStart(2, '0')
        }:${
            rounded.time.minute.toString().padStart(2, '0')
        }:${
            rounded.time.second.toString().padStart(2, '0')
        }.000Z"
    }
}
