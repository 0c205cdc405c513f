/*
 * Syncs geodatabase edits for each configured web map that has offline maps available. The config
 * database is resolved lazily through Computed from the session scope, with this service acting as
 * DbClient; syncGeodatabaseEdits reads all web map config rows, hands each sync to the map helper
 * and then clears geodatabase preferences.
 */
package com.welvavex.data.sync.common

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.UserPrefUtils
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import kotlinx.coroutines.CoroutineScope

class GeodatabaseSyncService(private val mapHelperInterface: MapHelperInterface): DbClient {

    val configDb: ConfigDatabase by Computed(
        GeodatabaseSyncServiceConfigDatabaseProvider(this, null),
    )

    /**
     * Entry point for geodatabase edit sync.
     * Iterates the configured web maps and syncs the geodatabases of those
     * that have offline maps available.
     */
    suspend fun syncGeodatabaseEdits(syncState: SyncState, scope: CoroutineScope) {
        val applicationWebmapconfig =
            configDb.application_WebMapConfigQueries.selectAll().executeAsList()
        for (webmapconfig in applicationWebmapconfig) {
            // Config rows with a null webmapid are skipped.
            val webmapId = webmapconfig.webmapid ?: continue
            if (mapHelperInterface.areOfflineMapsAvailableForWebMap(webmapId)) {
                mapHelperInterface.syncGeodatabase(webmapId, syncState, scope)
                // Preferences are cleared after each synced web map, not once at the end.
                UserPrefUtils.removePrefWithPrefix("GEODATABASE-")
                UserPrefUtils.removePrefWithPrefix("GEODATABASE-CREATE-")
            }
        }
    }

}
