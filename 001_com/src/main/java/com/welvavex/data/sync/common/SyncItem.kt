/*
 * Bundles one sync request's parameters, matching queueSyncTasks; applicationId may be null.
 */
package com.welvavex.data.sync.common

class SyncItem(
    val userId: String,
    val runSilently: Boolean,
    val syncTaskSet: SyncTaskSet,
    val applicationId: String?)
