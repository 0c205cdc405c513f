package com.welvavex.data

/**
 * Preferences shared across the whole app.
 */
object GlobalPrefUtils : PrefUtils(true)
