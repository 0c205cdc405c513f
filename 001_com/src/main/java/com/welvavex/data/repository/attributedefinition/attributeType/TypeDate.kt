/*
 * Converts date attribute values from JSON, Esri, barcode and string input into Instant, and back
 * out as epoch milliseconds, ISO strings and display text. Inbound paths share one fallback chain
 * in the companion: the word "now" gives the current time, then Instant.parse on ISO 8601 text,
 * then the text read as epoch milliseconds. On the way out, LocalDateTime values are read in the
 * device's default time zone. The comparator and filter matcher accept either Instant or Long
 * milliseconds, so values stored in either form can be sorted and filtered together.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.data.repository.domainitem.FilterOption
import com.welvavex.data.repository.util.DateUtilsJvm
import com.welvavex.kmp.util.errorLog
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

open class TypeDate : BaseAbstractType() {

    override fun valid(value: Any?): Boolean {
        // LocalDateTime is accepted although the parsers here produce Instant; getEsriValue can
        // still pass one through, and toEpochMillis converts it.
        return value == null || value is Instant || value is LocalDateTime
    }

    override fun getValue(attributeDefinition: AttributeDefinitionData, jsonValue: JsonElement): Any? {
        // Non-primitive JSON such as objects and arrays returns FAIL, and so does JSON null, whose
        // content is null.
        return if (jsonValue is JsonPrimitive) {
            // Numeric JSON is tried first and taken as epoch milliseconds.
            if (jsonValue.longOrNull != null) {
                val longValue = jsonValue.long
                Instant.fromEpochMilliseconds(longValue)
            } else if (jsonValue.contentOrNull != null) {
                val textValue = jsonValue.contentOrNull
                // Unlike fromString, this match is case-sensitive, so "Now" goes on to parsing and
                // then fails as a number.
                if ("now" == textValue) {
                    Clock.System.now()
                } else {
                    try {
                        // parseDate throws on non-ISO text, and the catch retries the text as
                        // epoch milliseconds; text such as "abc" fails that too, is logged, and
                        // yields FAIL.
                        parseDate(textValue)!!
                    } catch (pe: Exception) {
                        try {
                            val millis: Long? = textValue?.toLong()
                            millis?.let {
                                Instant.fromEpochMilliseconds(it)
                            }
                        } catch (e: NumberFormatException) {
                            errorLog("Cannot convert '$textValue' to Date")
                            BaseAbstractType.FAIL
                        }
                    }
                }
            } else {
                BaseAbstractType.FAIL
            }
        } else {
            BaseAbstractType.FAIL
        }
    }

    override fun _fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal: String): Any? {
        // Uses fromString's chain, so text that cannot be parsed gives null here rather than FAIL.
        return fromString(strVal)
    }

    override fun getEsriValue(attributeDefinition: AttributeDefinitionData, esriValue: Any): Any? {
        var result: Any?
        result = BaseAbstractType.FAIL
        // LocalDateTime passes through unconverted and Long is read as epoch milliseconds. A
        // String that fails ISO parsing is logged and leaves FAIL, and any other type also returns
        // FAIL.
        if (esriValue is LocalDateTime) {
            result = esriValue
        } else if (esriValue is Long) {
            result = Instant.fromEpochMilliseconds((esriValue as Number?)!!.toLong())
        } else if (esriValue is String) {
            try {
                result = parseDate(esriValue as String?)
            } catch (e: Exception) {
                errorLog("Exception while parsing date from esri value " + e.message)
            }
        }
        return result
    }

    override fun _fromBarcodeData(
        attributeDefinition: AttributeDefinitionData,
        strVal: String?
    ): Any? {
        // Barcode text takes the same path as string JSON fields.
        return fromStringJsonField(attributeDefinition, strVal)
    }

    override fun getDisplayString(attributeDefinition: AttributeDefinitionData, value: Any?): String {
        return if (value == null) ""
        else {
            // A String must be ISO 8601, and a failed parse throws here. Any value that is neither
            // a String nor a Long is cast to Instant.
            val instant: Instant = when (value) {
                is String -> {
                    iso8601TimestampToInstant(value)
                }
                is Long -> {
                    Instant.fromEpochMilliseconds((value as Number?)!!.toLong())
                }
                else -> {
                    value as Instant
                }
            }

            // The value is shown in the device's current default zone, so the same stored value
            // can display differently on devices in different zones.
            DateUtilsJvm.format(instant.toLocalDateTime(TimeZone.currentSystemDefault()))
        }
    }

    override fun _toUnescapedValue(customFieldData: CustomFieldData): Any {
        // Callers must supply a non-null value, because the !! throws otherwise.
        return toEpochMillis(customFieldData.value!!)
    }

    override fun _toJavascriptLiteral(customFieldData: CustomFieldData): String {
        return toEpochMillis(customFieldData.value!!).toString()
    }

    private fun toEpochMillis(value: Any): Long {
        // For example, a LocalDateTime of 1970-01-01T00:00 with a UTC default zone gives 0. Any
        // other value must be a Number.
        return when (value) {
            is Instant -> value.toEpochMilliseconds()
            is LocalDateTime -> value.toInstant(TimeZone.currentSystemDefault()).toEpochMilliseconds()
            else -> (value as Number).toLong()
        }
    }

    override fun _toDatabaseString(customFieldData: CustomFieldData): String? {
        // Only an Instant is kept; a Long or LocalDateTime value becomes null here.
        var dateValue : Instant? = customFieldData.value as? Instant;
        // Override date / time if the attribute is set up to use one of the last updated or created date
        if (DEFAULT_LAST_UPDATED == customFieldData.attributeDefinition.defaultValue) {
            dateValue = Clock.System.now()
        } else if (dateValue == null && DEFAULT_CREATED == customFieldData.attributeDefinition.defaultValue) {
            dateValue = Clock.System.now()
        }
        // Instant.toString gives ISO 8601 in UTC, such as 2024-03-05T09:07:00Z, which parseDate
        // can read back; a null date stores null.
        return dateValue?.toString()
    }

    override fun getComparator(attributeDefinition: AttributeDefinitionData): Comparator<Any?> {
        return Comparator { lhs, rhs ->
            when {
                // Nulls sort first: compare(null, t) is -1 and compare(t, null) is 1.
                lhs == null && rhs == null -> 0
                lhs == null -> {
                    -1
                }
                rhs == null -> {
                    1
                }
                else -> {
                    // Values that are neither Instant nor Long sort after (lhs) or before (rhs) valid ones
                    val lhsInstant: Instant = lhs as? Instant ?: kotlin.run {
                        (lhs as? Long?)?.let {
                            Instant.fromEpochMilliseconds(lhs as Long)
                        } ?: kotlin.run {
                            return@Comparator -1
                        }
                    }
                    val rhsInstant: Instant = rhs as? Instant ?: kotlin.run {
                        (rhs as? Long?)?.let {
                            Instant.fromEpochMilliseconds(rhs as Long)
                        } ?: kotlin.run {
                            return@Comparator 1
                        }
                    }
                    lhsInstant.compareTo(rhsInstant)
                }
            }
        }
    }

    override fun matches(customFieldData: CustomFieldData, filterOption: FilterOption, isChildDomainItem: Boolean?): Boolean {

        // Accept the value either as an Instant or as epoch milliseconds
        val value: Instant? = customFieldData.value as? Instant ?: kotlin.run {
            (customFieldData.value as? Long?)?.let {
                Instant.fromEpochMilliseconds(customFieldData.value as Long)
            } ?: kotlin.run {
                null
            }
        }

        val toDate: Instant? = filterOption.toDate
        val fromDate: Instant? = filterOption.fromDate

        // Bounds are exclusive, so with from 1 Jan and to 31 Jan a value at exactly 1 Jan does not
        // match. If toDate is earlier than fromDate, the two bounds are used the other way round.
        return if (toDate != null && fromDate != null) {
            if (toDate.compareTo(fromDate) < 0) {
                value != null && value.compareTo(toDate) > 0 && value.compareTo(fromDate) < 0
            } else {
                value != null && value.compareTo(fromDate) > 0 && value.compareTo(toDate) < 0
            }
        } else if (toDate != null) {
            // A null or non-date value never matches once any bound is set.
            value != null && value.compareTo(toDate) < 0
        } else if (fromDate != null) {
            value != null && value.compareTo(fromDate) > 0
        } else {
            // With no bounds every item matches, including items with no date.
            true
        }
    }

    companion object {

        private val COLON_TIMEZONE_OFFSET = "([-+])([0-9][0-9]):?([0-9][0-9])$".toRegex()
        private val TWO_DIGIT_TIMEZONE_OFFSET = "([-+])([0-9][0-9])$".toRegex()

        private const val serialVersionUID = 2946389362288788889L
        /**
         * Compared with an attribute's defaultValue in _toDatabaseString to stamp the current
         * time.
         */
        const val DEFAULT_LAST_UPDATED = "lastUpdateDate"
        const val DEFAULT_CREATED = "createdDate"

        fun fromString(strVal: String?): Instant? {
            // The match is case-insensitive here, so "NOW" also gives the current time.
            return if ("now".equals(strVal, ignoreCase = true)) {
                Clock.System.now()
            } else {
                try {
                    parseDate(strVal)
                } catch (e: Exception) {
                    try {
                        // Text that is not ISO 8601 is read as epoch milliseconds, and if that
                        // also fails the result is null. A null input gives null through
                        // parseDate.
                        strVal?.toLong()?.let { Instant.fromEpochMilliseconds(it) }
                    } catch (e: NumberFormatException) {
                        errorLog("Cannot convert '$strVal' to Date")
                        null
                    }
                }
            }
        }

        fun parseDate(strVal: String?): Instant? {
            if (strVal == null) {
                return null
            }
            var parseException: Exception? = null
            // The parse error is logged and rethrown so each caller can apply its own fallback;
            // only null input returns null.
            return try {
                iso8601TimestampToInstant(strVal)
            } catch (e: Exception) {
                parseException = e
                if (parseException != null) {
                    errorLog("Date Parsing Exception " + parseException.message + " for String " + strVal)
                    throw parseException
                } else {
                    null
                }
            }
        }

        fun getFormattedDateTime(localDateTime: LocalDateTime): String {
            val day = localDateTime.date.dayOfMonth
            val month = localDateTime.date.monthNumber
            val year = localDateTime.date.year
            val hour = localDateTime.time.hour
            val min = localDateTime.time.minute
            val sec = localDateTime.time.second
            // Fields are not zero-padded and seconds are left out, so 5 March 2024 09:07:30 gives
            // "5/3/2024 9:7".
            return "$day/$month/$year $hour:$min"
        }

        fun getFormattedDate(localDateTime: LocalDateTime): String {
            val day = localDateTime.date.dayOfMonth
            val month = localDateTime.date.monthNumber
            val year = localDateTime.date.year
            // Uses the same unpadded day/month/year order, for example "5/3/2024".
            return "$day/$month/$year"
        }

        /**
         * Converts an ISO 8601-compliant timestamp string to the representative [Instant] object.
         *
         * @param timestamp The ISO 8601-compliant timestamp string.
         *
         * @return The [Instant] representing the given timestamp.
         *
         * @throws IllegalArgumentException when the given [timestamp] is in a format that cannot be parsed.
         */
        private fun iso8601TimestampToInstant(timestamp: String): Instant {
            return Instant.parse(timestamp)
        }
    }
}
