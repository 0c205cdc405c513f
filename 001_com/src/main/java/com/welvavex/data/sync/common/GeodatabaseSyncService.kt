/*
 * Syncs offline geodatabase edits for configured web maps that have offline maps available. Web
 * map ids come from the session-scoped config database, and each sync is handed to
 * MapHelperInterface. Preferences under the GEODATABASE- prefixes are then cleared.
 */
package com.welvavex.data.sync.common

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.UserPrefUtils
import com.welvavex.data.repository.map.MapHelperInterface
import com.welvavex.di.Computed
import com.welvavex.di.DbClient

import kotlinx.coroutines.CoroutineScope

class GeodatabaseSyncService(
  private val mapHelperInterface: MapHelperInterface
) : DbClient {
  /**
   * Resolved from the Koin SESSION_SCOPE through Computed, so that scope must exist when this is
   * read.
   */
  val configDb : ConfigDatabase by Computed {
      getKoin().getScope("SESSION_SCOPE").get<ConfigDatabase>()
  }

  suspend fun syncGeodatabaseEdits(syncState: SyncState, scope: CoroutineScope) {
    val appMapConfigEntries =
      configDb.application_WebMapConfigQueries
        .selectAll()
        .executeAsList()
    appMapConfigEntries.forEach { webMapConfig ->
        val webmapId = webMapConfig.webmapid
        // Entries with a null webmapid, or without offline maps, are skipped.
        if (webmapId != null && mapHelperInterface.areOfflineMapsAvailableForWebMap(webmapId)) {
            mapHelperInterface.syncGeodatabase(webmapId, syncState, scope)
            // The clearing runs after every synced map, so two qualifying maps clear it twice.
            UserPrefUtils.removePrefWithPrefix("GEODATABASE-")
            UserPrefUtils.removePrefWithPrefix("GEODATABASE-CREATE-")
        }
    }
  }
}
