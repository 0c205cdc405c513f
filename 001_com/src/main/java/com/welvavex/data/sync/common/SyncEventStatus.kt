/*
 * Immutable snapshot of a sync's progress; the defaults describe a sync that has not started.
 */
package com.welvavex.data.sync.common

data class SyncEventStatus(
    val status: SyncStatus = SyncStatus.NOT_STARTED,
    val message: String = "",
    val percentComplete: Float = 0.0f,
    val optionalFailureMessage: String? = null,
    val isRunSilently: Boolean = false)
