/*
 * Desktop versions of the TMM checks log an error, always report TMM as not installed, and do not
 * redirect anywhere.
 */
package com.welvavex.tmm

import com.welvavex.kmp.util.errorLog

actual fun isTMMInstalled(): Boolean {
    errorLog("TMM is not supported on desktop")
    return false
}

actual fun redirectToTMMStore() {
    errorLog("TMM is not supported on desktop")
}
