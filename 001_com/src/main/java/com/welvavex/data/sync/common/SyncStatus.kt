/*
 * Lifecycle values of a sync; SyncProgress accepts progress updates only during INPROGRESS.
 */
package com.welvavex.data.sync.common

enum class SyncStatus {
    NOT_STARTED,
    INPROGRESS,
    COMPLETE,
    CANCELLED,
    FAILED
}
