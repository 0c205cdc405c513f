package com.welvavex.data

/**
 * Singleton [PrefUtils] instance for global preferences.
 */
object GlobalPrefUtils : PrefUtils(true)
