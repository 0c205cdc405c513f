/*
 * Formats and parses dates on the JVM by converting kotlinx-datetime values to java.time. The
 * locale-aware formatters start from the platform SHORT pattern for the default FORMAT locale and
 * widen the year, month and day to fixed widths. For date-time, the 12-hour field is widened too.
 * Other helpers turn an offset timestamp into a UTC string and give the current local time in a
 * pattern. Another renders an Instant with the default zone's short name. The DateUtilsJvm object
 * forwards to these functions.
 */
package com.welvavex.data.repository.util

import java.text.DateFormat
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.toJavaLocalDate
import kotlinx.datetime.toJavaLocalDateTime

/**
 * The pattern is compiled on every call, and an invalid pattern makes ofPattern throw
 * IllegalArgumentException.
 */
fun LocalDateTime.format(format: String): String {
    return DateTimeFormatter.ofPattern(format)
        .format(this.toJavaLocalDateTime())
}

fun LocalDateTime.format(): String {
    return getDateTimeFormatter().format(this.toJavaLocalDateTime())
}

fun LocalDate.format(): String {
    return getDateFormatter().format(this.toJavaLocalDate())
}

fun String.toUtcTimeFormat(): String {
    // The offset is outside the optional sections, so it is required. For example, time 10:00:00
    // with offset +0200 comes out as 08:00:00 followed by Z.
    val isoOffsetFormatter = DateTimeFormatterBuilder()
        .parseCaseInsensitive()
        .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        .optionalStart()
        .appendPattern(".SSS")
        .optionalEnd()
        .optionalStart()
        .optionalEnd()
        .appendOffset("+HHMM", "0000")
        .toFormatter()
    // Throws DateTimeParseException when the text does not match, for example when it has no
    // offset.
    val accessor = isoOffsetFormatter.parse(this)
    return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
        .format(java.time.OffsetDateTime.from(accessor).withOffsetSameInstant(java.time.ZoneOffset.UTC))
}

fun getCurrentTimestamp(pattern: String): String {
    val formatter = DateTimeFormatter.ofPattern(pattern)
    // Uses the system default zone, and the result carries no offset.
    return java.time.LocalDateTime.now().format(formatter)
}

private fun getDateFormatter(): DateTimeFormatter {
    val locale = java.util.Locale.getDefault(java.util.Locale.Category.FORMAT)
    // A null time style yields a date-only pattern. Only the first run of each letter is replaced,
    // so "M/d/yy" becomes "MM/dd/yyyy".
    val format = DateTimeFormatterBuilder.getLocalizedDateTimePattern(
        FormatStyle.SHORT,
        null,
        IsoChronology.INSTANCE,
        locale
    )
        .replaceFirst("y+".toRegex(), "yyyy")
        .replaceFirst("M+".toRegex(), "MM")
        .replaceFirst("d+".toRegex(), "dd")
    return DateTimeFormatter.ofPattern(format, locale)
}

private fun getDateTimeFormatter(): DateTimeFormatter {
    val locale = java.util.Locale.getDefault(java.util.Locale.Category.FORMAT)
    val format = DateTimeFormatterBuilder.getLocalizedDateTimePattern(
        FormatStyle.SHORT,
        FormatStyle.SHORT,
        IsoChronology.INSTANCE,
        locale
    )
        .replaceFirst("y+".toRegex(), "yyyy")
        .replaceFirst("M+".toRegex(), "MM")
        .replaceFirst("d+".toRegex(), "dd")
        .replaceFirst("h+".toRegex(), "hh")
    return DateTimeFormatter.ofPattern(format, locale)
}

fun mediumFormat(instant: Instant): String {
    val utcTimeDate = java.util.Date(instant.toEpochMilliseconds())
    val tz = java.util.TimeZone.getDefault()
    // Daylight time is checked at the given instant, so the zone name matches that moment rather
    // than the current one.
    val isDst: Boolean = tz.inDaylightTime(utcTimeDate)
    val tzStr: String = tz.getDisplayName(isDst, java.util.TimeZone.SHORT, java.util.Locale.getDefault())
    val df: DateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault())
    val now = df.format(utcTimeDate)
    return "$now $tzStr"
}

/**
 * The call form DateUtilsJvm.format(...) used across the code, forwarding to the functions above.
 */
object DateUtilsJvm {
    fun format(dateTime: LocalDateTime): String = dateTime.format()
    fun format(dateTime: LocalDateTime, format: String): String = dateTime.format(format)
    fun format(date: LocalDate): String = date.format()
    fun getCurrentTimestamp(pattern: String): String = com.welvavex.data.repository.util.getCurrentTimestamp(pattern)
}
