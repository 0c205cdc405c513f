/*
 * Holds two flags, whether to clear and whether to show a progress dialog, which defaults to off.
 */
package com.welvavex.data.repository.map

data class ClearCacheEvent(
    val shouldClear: Boolean,
    val showProgressDialog: Boolean = false
)
