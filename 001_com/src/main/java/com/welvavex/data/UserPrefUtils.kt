/*
 * Provides one shared PrefUtils instance, built with its flag set to false.
 */
package com.welvavex.data

object UserPrefUtils: PrefUtils(false)
