package com.welvavex.data.sync.common

/**
 * A data class that represents the current status of a sync.
 *
 * @param status the current [SyncStatus] for this sync.
 * @param message a human readable message representing the status
 * @param percentComplete the percent this sync is complete (only used if the sync status is IN PROGRESS)
 * @param optionalFailureMessage an optional additional message for failure status
 * @param isRunSilently Whether the sync is run silently in the background
 * @param syncTaskSet the optional [SyncTaskSet] to allow tracking of a single sync run for success status
 */
data class SyncEventStatus(
    val status: SyncStatus = SyncStatus.NOT_STARTED,
    val message: String = "",
    val percentComplete: Float = 0f,
    val optionalFailureMessage: String? = null,
    val isRunSilently: Boolean = false,
    val syncTaskSet: SyncTaskSet? = null
)
