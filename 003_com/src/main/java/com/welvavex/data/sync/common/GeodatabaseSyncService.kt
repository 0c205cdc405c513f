/*
 * Syncs each configured web map's local geodatabase when offline maps exist for it. It reads the
 * map list from the config database and passes each map to the map helper with the caller's sync
 * state and scope. After each sync it clears the geodatabase preference entries.
 */
package com.welvavex.data.sync.common

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.PrefUtilsInterface
import com.welvavex.data.PreferenceType
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.di.Computed
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import kotlinx.coroutines.CoroutineScope
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import tables.apps.Application_WebMapConfig

class GeodatabaseSyncService(
    private val mapHelperInterface: MapHelperInterface
) : DbClient {

    val configDb: ConfigDatabase by injectDB()
    private val userPreferences: PrefUtilsInterface by inject(named(PreferenceType.USER))

    suspend fun syncGeodatabaseEdits(
        syncState: SyncState,
        scope: CoroutineScope
    ) {
        // Rows with a null webmapid are skipped by the safe call below rather than failing the
        // loop.
        val webMaps: List<Application_WebMapConfig> = configDb.application_WebMapConfigQueries.selectAll().executeAsList()

        webMaps.forEach { webMapConfig ->
            // Only web maps that have offline maps downloaded have a local geodatabase to sync
            webMapConfig.webmapid?.takeIf{ mapHelperInterface.areOfflineMapsAvailableForWebMap(it) }?.run {
                mapHelperInterface.syncGeodatabase(this, syncState, scope)
                // These entries are cleared after each synced map, so when no map qualifies they
                // stay.
                userPreferences.run {
                    removePrefWithPrefix("GEODATABASE-")
                    removePrefWithPrefix("GEODATABASE-CREATE-")
                }

            }
        }
    }
}
