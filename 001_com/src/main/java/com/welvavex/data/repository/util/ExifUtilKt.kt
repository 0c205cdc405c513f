/*
 * Turns the capture time in a tag map into a formatted date, returning null when the tag is
 * missing or cannot be parsed.
 */
@file:JvmName("ExifUtilKt")

package com.welvavex.data.repository.util

import com.welvavex.kmp.util.errorLog
import kotlinx.datetime.LocalDateTime

fun Map<String, String>?.getDate(): String? {
    return try {
        // Rewrites yyyy:MM:dd HH:mm:ss as yyyy-MM-ddTHH:mm:ss, the ISO form that parse expects.
        val isoDateTimeString = this?.get(getPlatformDateTimeKey())
            ?.replaceFirst(":", "-")
            ?.replaceFirst(":", "-")
            ?.replaceFirst(" ", "T")
        isoDateTimeString?.let { DateUtilsJvm.format(LocalDateTime.parse(it)) }
    } catch (exception: Exception) {
        errorLog("Error parsing date from exif data", exception)
        null
    }
}
