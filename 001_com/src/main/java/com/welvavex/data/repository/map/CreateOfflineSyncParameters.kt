/*
 * Builds sync parameters for sending local edits of an offline geodatabase to its service.
 */
package com.welvavex.data.repository.map

import com.esri.arcgisruntime.data.Geodatabase
import com.esri.arcgisruntime.tasks.geodatabase.GeodatabaseSyncTask
import com.esri.arcgisruntime.tasks.geodatabase.SyncGeodatabaseParameters

/**
 * Creates the default options for sync geodatabase and returns it.
 */
internal suspend fun createOfflineSyncParameters(
    syncTask: GeodatabaseSyncTask,
    geodatabase: Geodatabase
): SyncGeodatabaseParameters {
    // UPLOAD sends only local changes; get() blocks until the defaults are ready.
    return syncTask.createDefaultSyncGeodatabaseParametersAsync(
        geodatabase,
        SyncGeodatabaseParameters.SyncDirection.UPLOAD
    ).get()
}
