// Stand-in for the geodatabase sync task of the ArcGIS Runtime map engine
// (com.esri.arcgisruntime.tasks.geodatabase: GeodatabaseSyncTask, SyncGeodatabaseParameters,
// SyncGeodatabaseJob), which is not served. The stand-in has no service to send edits to: a sync
// job marks the geodatabase's edits as sent and completes.
package com.esri.arcgisruntime.tasks.geodatabase

import com.esri.arcgisruntime.concurrent.Job
import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.concurrent.StandInFuture
import com.esri.arcgisruntime.data.Geodatabase
import com.esri.arcgisruntime.loadable.LoadableBase

class SyncGeodatabaseParameters {
    enum class SyncDirection { NONE, DOWNLOAD, UPLOAD, BIDIRECTIONAL }

    var syncDirection: SyncDirection = SyncDirection.BIDIRECTIONAL
    var isRollbackOnFailure: Boolean = false
}

class SyncGeodatabaseJob internal constructor(
    val parameters: SyncGeodatabaseParameters,
    val geodatabase: Geodatabase,
) : Job() {
    override fun execute() {
        geodatabase.loadAsync()
        geodatabase.loadError?.let { throw it }
        checkCancelled()
        // A download brings in no server changes here, where the engine's sync applies the
        // service's edits to the geodatabase for DOWNLOAD and BIDIRECTIONAL.
        if (parameters.syncDirection == SyncGeodatabaseParameters.SyncDirection.UPLOAD ||
            parameters.syncDirection == SyncGeodatabaseParameters.SyncDirection.BIDIRECTIONAL
        ) {
            geodatabase.clearLocalEdits()
        }
    }
}

class GeodatabaseSyncTask(val url: String) : LoadableBase() {
    fun createDefaultSyncGeodatabaseParametersAsync(
        geodatabase: Geodatabase,
        syncDirection: SyncGeodatabaseParameters.SyncDirection
    ): ListenableFuture<SyncGeodatabaseParameters> = StandInFuture.of {
        SyncGeodatabaseParameters().apply { this.syncDirection = syncDirection }
    }

    fun createDefaultSyncGeodatabaseParametersAsync(geodatabase: Geodatabase): ListenableFuture<SyncGeodatabaseParameters> =
        createDefaultSyncGeodatabaseParametersAsync(geodatabase, SyncGeodatabaseParameters.SyncDirection.BIDIRECTIONAL)

    fun syncGeodatabase(parameters: SyncGeodatabaseParameters, geodatabase: Geodatabase): SyncGeodatabaseJob =
        SyncGeodatabaseJob(parameters, geodatabase)
}
