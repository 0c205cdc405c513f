/*
 * Converts date attribute values between JSON, string, Esri and stored forms, working with Instant
 * (plus LocalDateTime from Esri) and treating numbers as epoch milliseconds. Text input goes
 * through the companion's parseDate, which uses Instant.parse and so needs a full ISO-8601
 * timestamp with offset; when that fails, the text is tried as a plain long. Values are written
 * back as ISO-8601 text that parseDate can read again. The comparator and filter matcher accept
 * Long millis alongside Instant.
 */
package com.welvavex.data.repository.attributedefinition.attributeType

import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.domainitem.CustomFieldData
import com.welvavex.data.repository.domainitem.FilterOption
import com.welvavex.data.repository.util.DateUtilsJvm
import com.welvavex.kmp.util.errorLog
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.format
import kotlinx.datetime.format.DateTimeComponents
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

open class TypeDate : BaseAbstractType() {
    override fun valid(value: Any?): Boolean {
        return value == null || value is Instant || value is LocalDateTime
    }

    @Throws(Exception::class)
    override fun getValue(attributeDefinition: AttributeDefinitionData, jsonValue: JsonElement): Any? {
        // Non-primitive elements fall through to FAIL, as does JSON null, whose content is null.
        if (jsonValue is JsonPrimitive) {
            // A JSON number is read as epoch milliseconds and turned into an Instant.
            if (jsonValue.longOrNull != null) {
                return Instant.fromEpochMilliseconds(jsonValue.long)
            } else if (jsonValue.contentOrNull != null) {
                val s = jsonValue.contentOrNull
                // Only the exact lowercase "now" gives the current time here, unlike fromString,
                // which ignores case.
                return if ("now" == s) {
                    Clock.System.now()
                } else try {
                    // s is non-null in this branch, so parseDate either returns an Instant or
                    // throws, and a throw moves on to the long fallback below.
                    parseDate(s)!!
                } catch (pe: Exception) {
                    // ok, try parsing as millis-since-epoch
                    try {
                        // Falls back to epoch milliseconds: "0" gives the epoch start.
                        return s?.toLong()?.let {
                            Instant.fromEpochMilliseconds(it)
                        }
                    } catch (e: NumberFormatException) {
                        errorLog("Cannot convert '$s' to Date")
                        // A string that is neither an ISO-8601 timestamp nor a whole number is
                        // logged and ends as FAIL.
                        return FAIL
                    }
                }
            }
        }
        return FAIL
    }

    override fun _fromStringJsonField(attributeDefinition: AttributeDefinitionData, strVal: String): Any? {
        return fromString(strVal)
    }


    override fun getEsriValue(attributeDefinition: AttributeDefinitionData,esriValue: Any): Any? {
        // A LocalDateTime passes through unchanged, and a Long is read as epoch milliseconds. A
        // String must be an ISO-8601 timestamp, and a parse failure is logged and leaves FAIL, as
        // does any other type.
        var retVal: Any? = FAIL
        if (esriValue is LocalDateTime) {
            retVal = esriValue
        } else if (esriValue is Long) {
            retVal = Instant.fromEpochMilliseconds(esriValue)
        } else {
            if (esriValue is String) {
                try {
                    retVal = parseDate(esriValue)
                } catch (e: Exception) {
                    errorLog("Exception while parsing date from esri value " + e.message)
                }
            }
        }
        return retVal
    }


    override fun _fromBarcodeData(attributeDefinition: AttributeDefinitionData, strVal: String?): Any? {
        return fromStringJsonField(attributeDefinition, strVal)
    }

    override fun getDisplayString(attributeDefinition: AttributeDefinitionData, value: Any?): String {
        // Null shows as an empty string. A String is parsed as ISO-8601, a Long is read as epoch
        // milliseconds, and anything else must be an Instant or the cast throws.
        return if (value == null) {
            ""
        } else {
            val instant = if (value is String) {
                iso8601TimestampToInstant(value)
            } else {
                if (value is Long) {
                    Instant.fromEpochMilliseconds(value)
                } else {
                    (value as Instant)
                }
            }
            // The instant is shown in the device's current default time zone, so the same stored
            // value can display differently in different zones.
            DateUtilsJvm.format(instant.toLocalDateTime(TimeZone.currentSystemDefault()))
        }
    }

    override fun _toJsonElement(customFieldData: CustomFieldData): JsonElement?{
        // Only an Instant is written; any other value, including null, gives null rather than a
        // JSON element.
        val instant = (customFieldData.value as? Instant?)
        return instant?.let{
            JsonPrimitive(instant.format(DateTimeComponents.Formats.ISO_DATE_TIME_OFFSET))
        }
    }

    override fun _toDatabaseString(customFieldData: CustomFieldData): String? {
        var dateValue = (customFieldData.value as? Instant?)
        // The defaultValue sets the field's role. A last-updated field is restamped on every save,
        // replacing any stored value. A created field is stamped only when it has no value yet, so
        // its first time is kept.
        if (DEFAULT_LAST_UPDATED == customFieldData.attributeDefinition.defaultValue) {
            // A last-updated field always takes the current time
            dateValue = Clock.System.now();
        } else if (dateValue == null && DEFAULT_CREATED == customFieldData.attributeDefinition.defaultValue) {
            dateValue = Clock.System.now();
        }
        return if (dateValue == null) {
            null
        } else {
            // Instant.toString gives ISO-8601 UTC text, which parseDate reads back with
            // Instant.parse.
            dateValue.toString();
        }
    }


    /**
     * Compares two dates
     *
     * @param lhsAttributeDefinition
     * @param rhsAttributeDefinition
     * @return -1 if lhs date is less than rhs, 0 if dates are equal, and 1 if lhs date is greater than rhs. Both null
     * is equal. lhs null = 1. rhs null = -1
     */
    override fun getComparator(lhsAttributeDefinition: AttributeDefinitionData,rhsAttributeDefinition: AttributeDefinitionData): Comparator<Any?> {
        // Nulls sort after all non-null values. Long values are taken as epoch milliseconds, so
        // 1000L sorts before an Instant 2000 ms after the epoch.
        return Comparator { lhs, rhs ->
            if (lhs == null && rhs == null) {
                0
            } else if (lhs == null) {
                1
            } else if (rhs == null) {
                -1
            } else {
                var lhsInstant = lhs as? Instant?
                if(lhsInstant == null) {
                    // maybe Long?
                    val epochMillis = lhs as? Long?
                    if(epochMillis != null) {
                        // convert to instant
                        lhsInstant = Instant.fromEpochMilliseconds(epochMillis);
                    }
                    if(lhsInstant == null) {
                        return@Comparator -1; // not a date, sort lhs first
                    }
                }
                var rhsInstant =  rhs as? Instant?
                if(rhsInstant == null) {
                // maybe Long?
                    val epochMillis = rhs as? Long?
                    if(epochMillis != null) {
                        // convert to instant
                        rhsInstant = Instant.fromEpochMilliseconds(epochMillis);
                    }
                    if(rhsInstant == null) {
                        return@Comparator 1; // not a date, sort rhs first
                    }
                }
                lhsInstant.compareTo(rhsInstant)
            }
        }
    }

    override fun matches(customFieldData: CustomFieldData,filterOption: FilterOption, isChildDomainItem: Boolean?): Boolean {
        // Only Instant or Long (epoch millis) values count as dates; anything else becomes null
        // and fails any bound that is set.
        val value = (customFieldData.value as? Instant?) ?: (customFieldData.value as? Long?)?.let{
            Instant.fromEpochMilliseconds(it)
        }
        val toDate: Instant? = filterOption.toDate
        val fromDate: Instant? = filterOption.fromDate
        // Bounds are exclusive. With from at 10 ms and to at 20 ms, 15 ms matches but 10 ms and 20
        // ms do not, and swapping the two bounds gives the same open range.
        return if (toDate != null && fromDate != null) {
            /*
             if from is after to, the value must lie between to and from;
             otherwise it must lie between from and to
             */
            if (toDate.compareTo(fromDate) < 0) {
                value != null && value.compareTo(toDate) > 0 && value.compareTo(fromDate) < 0
            } else value != null && value.compareTo(fromDate) > 0 && value.compareTo(toDate) < 0
        } else if (toDate != null) {
            value != null && value.compareTo(toDate) < 0
        } else if (fromDate != null) {
            value != null && value.compareTo(fromDate) > 0
        } else {
            // With no bound set, every value matches, including null or non-date values.
            true
        }
    }

    companion object {
        private val COLON_TIMEZONE_OFFSET : Regex = Regex("([-+])([0-9][0-9]):?([0-9][0-9])$") // `+12:00`, `-05:45`
        private val TWO_DIGIT_TIMEZONE_OFFSET : Regex = Regex("([-+])([0-9][0-9])$") // `+12`, `-05`
        private const val serialVersionUID = 2946389362288788889L
        /**
         * These strings are compared with an attribute's defaultValue in _toDatabaseString to
         * choose automatic timestamps.
         */
        const val DEFAULT_LAST_UPDATED = "lastUpdateDate"
        const val DEFAULT_CREATED = "createdDate"

        /**
         * Unlike getValue, this matches "now" in any case, and a null input gets null back from
         * parseDate without an exception.
         */
        fun fromString(strVal: String?): Instant? {
            return if ("now".equals(strVal,ignoreCase=true)) {
                Clock.System.now()
            } else try {
                parseDate(strVal)
            } catch (e: Exception) {
                try {
                    // Fallback for epoch-millisecond text: "86400000" gives one day after the
                    // epoch. Text that is neither form is logged and returns null.
                    return strVal?.toLong()?.let{
                        Instant.fromEpochMilliseconds(it)
                    }
                } catch (e: NumberFormatException) {
                    errorLog("Cannot convert '" + strVal + "' to Date")
                    return null
                }
            }
        }

        /**
         * Returns null for null input. Otherwise Instant.parse must succeed, so text without an
         * offset fails, and any failure is logged and rethrown for the caller's fallback.
         */
        @Throws(Exception::class)
        fun parseDate(strVal: String?): Instant? {
            return try {
                if (strVal == null) {
                    null
                } else {
                    iso8601TimestampToInstant(strVal)
                }
            } catch (e: Exception) {
                errorLog("Date Parsing Exception ${e.message} for String $strVal")
                throw e
            }
        }

        fun getFormattedDateTime(
            localDateTime: LocalDateTime
        ): String {
            val day = localDateTime.date.dayOfMonth
            val month = localDateTime.date.monthNumber
            val year = localDateTime.date.year
            val hour = localDateTime.time.hour
            val minute = localDateTime.time.minute
            // Fields are not zero-padded, so day 5, month 3, hour 9 and minute 7 come out as 5/3,
            // then the year, then 9:7.
            return "$day/$month/$year $hour:$minute"
        }

        fun getFormattedDate(
            localDateTime: LocalDateTime
        ): String {
            val day = localDateTime.date.dayOfMonth
            val month = localDateTime.date.monthNumber
            val year = localDateTime.date.year
            return "$day/$month/$year"
        }

        private fun iso8601TimestampToInstant(timestamp: String): Instant {
            return Instant.parse(timestamp)
        }
    }
}
