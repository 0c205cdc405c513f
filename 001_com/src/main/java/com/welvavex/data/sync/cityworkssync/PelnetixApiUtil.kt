package com.welvavex.data.sync.cityworkssync

import com.welvavex.kmp.pelnetix.api.BaseApiResponse

/**
 * Joins display texts one per line. For example, errors A and B give "A\nB".
 */
fun getErrorOrWarningMessages(result: BaseApiResponse): String? {
    var msg =
        result.errorMessages?.map {
            it.displayText
        }?.joinToString("\n")
    // Warnings are read only when the errors are null or join to empty. The result is null if both
    // lists are null.
    if (msg.isNullOrEmpty()) {
        msg = result.warningMessages?.map { it.displayText }?.joinToString("\n")
    }
    return msg
}
