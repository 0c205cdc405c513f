/*
 * Names the tag that holds capture time, used as the map key.
 */
package com.welvavex.data.repository.util

internal fun getPlatformDateTimeKey(): String {
    return "Date/Time Original"
}
