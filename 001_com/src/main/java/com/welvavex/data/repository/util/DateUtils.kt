/*
 * Converts epoch values and ISO-8601 strings into display strings in the system default time zone,
 * leaving the final text layout to DateUtilsJvm.format. It also supplies the current time in epoch
 * seconds and truncates instants to whole seconds.
 */
package com.welvavex.data.repository.util

import com.welvavex.kmp.util.errorLog
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

internal const val DATE_TIME_FORMAT_12_HRS = "MM/dd/yyyy hh:mm a"
internal const val DATE_FORMAT = "MM/dd/yyyy"
internal const val PELNETIX_QA_DATE_FORMAT = "M/d/yyyy h:m:s a"

internal fun getCurrentTimestampSeconds(): Long {
    return Clock.System.now().epochSeconds
}

internal fun Long.fromEpochMillisecondsToDateTimeString(): String {
    val instant = Instant.fromEpochMilliseconds(this)
    val localDateTime = instant.toLocalDateTime(TimeZone.currentSystemDefault())
    return DateUtilsJvm.format(localDateTime)
}

internal fun Long.fromEpochSecondsToDateTimeString(): String {
    val instant = Instant.fromEpochSeconds(this)
    val localDateTime = instant.toLocalDateTime(TimeZone.currentSystemDefault())
    return DateUtilsJvm.format(localDateTime)
}

internal fun String.iso8601TimestampToLocalDateTimeString(): String {
    var formattedDate = this
    try {
        // A "Z" marks a UTC instant, which is shifted into the local zone. Any other text is read
        // as a zone-less local date-time and is not converted.
        val localDateTime = if (this.contains("Z")) {
            Instant.parse(this).toLocalDateTime(TimeZone.currentSystemDefault())
        } else {
            this.toLocalDateTime()
        }
        formattedDate = DateUtilsJvm.format(localDateTime)
    } catch (e: Exception) {
        errorLog("DateTime Parse Exception ", e)
    }
    return formattedDate
}

// Drops the sub-second part of the instant (computed in UTC)
internal fun Instant.truncateToSeconds(): Instant {
    val ldt = this.toLocalDateTime(TimeZone.UTC)
    // Rebuilding the value without its nanosecond field zeroes that field, so 10:15:30.750Z
    // becomes 10:15:30Z.
    return LocalDateTime(
        ldt.year,
        ldt.month,
        ldt.dayOfMonth,
        ldt.hour,
        ldt.minute,
        ldt.second
    ).toInstant(TimeZone.UTC)
}
