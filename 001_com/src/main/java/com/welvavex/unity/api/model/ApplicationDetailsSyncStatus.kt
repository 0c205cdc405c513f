/*
 * Because values are stored by name, renaming one breaks saved rows.
 */
package com.welvavex.unity.api.model

/**
 * Sync state of an application's details, stored by name in the Application sync_status column.
 */
enum class ApplicationDetailsSyncStatus {
    LOADING,
    NOT_SYNCED,
    SYNCED,
}
