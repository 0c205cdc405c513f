/*
 * Five named sync states; declaration order fixes each constant's ordinal.
 */
package com.welvavex.unity.api.model

enum class DomainItemSyncStatus {
    SYNCED,
    UNSYNCED,
    PENDING_DETAILS,
    DOWNLOADING,
    QUEUED
}
