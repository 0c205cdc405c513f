/*
 * Converts epoch numbers and ISO-8601 strings into display strings in the device's current time
 * zone through LocalDateTime.format(), and drops sub-second precision from instants. Parse
 * failures are logged and return the input text or null instead of throwing.
 */
package com.welvavex.data.repository.util

import com.welvavex.kmp.util.errorLog
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.Instant

const val DATE_TIME_FORMAT_12_HRS = "MM/dd/yyyy hh:mm a"
const val DATE_FORMAT = "MM/dd/yyyy"
const val PELNETIX_QA_DATE_FORMAT = "M/d/yyyy h:m:s a"

fun getCurrentTimestampSeconds(): Long = Clock.System.now().epochSeconds

fun Long.fromEpochMillisecondsToDateTimeString(): String {
    val instant = Instant.fromEpochMilliseconds(this)
    val localDateTime = instant.toLocalDateTime(TimeZone.currentSystemDefault())
    return localDateTime.format()
}

fun Long.fromEpochSecondsToDateTimeString(): String {
    val instant = Instant.fromEpochSeconds(this)
    val localDateTime = instant.toLocalDateTime(TimeZone.currentSystemDefault())
    return localDateTime.format()
}

fun String.iso8601TimestampToLocalDateTimeString(): String {
    return try {
        // A "Z" marks a UTC instant that is shifted into local time; text without it is read as an
        // already-local date-time, so an offset such as +02:00 fails to parse and the input is
        // returned unchanged.
        val localDateTime = if (this.contains("Z")) {
            Instant.parse(this).toLocalDateTime(TimeZone.currentSystemDefault())
        } else {
            LocalDateTime.parse(this)
        }
        return localDateTime.format()
    } catch (e: Exception) {
        errorLog("DateTime Parse Exception ", e)
        return this
    }
}

fun String.isoStringToEpochMillis(): Long? {
    return try {
        Instant.parse(this).toEpochMilliseconds()
    } catch (e: Exception) {
        errorLog("DateTime Parse Exception ", e)
        null
    }
}

fun Instant.truncateToSeconds(): Instant {
    val ldt = this.toLocalDateTime(TimeZone.UTC)
    // Rebuilding from the UTC fields drops the nanoseconds, so 12:00:05.9Z becomes 12:00:05Z, and
    // using UTC on both sides keeps the result independent of the device zone.
    return LocalDateTime(
        year = ldt.year,
        month = ldt.month,
        day = ldt.day,
        hour = ldt.hour,
        minute = ldt.minute,
        second = ldt.second
    ).toInstant(TimeZone.UTC)
}
