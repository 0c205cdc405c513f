package com.welvavex.presenter.map

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.db.QueryResult
import pelnetix.CWSavedQueries
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActions
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionsGisFeatureItemConfig
import com.welvavex.di.DbClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import tables.pelnetix.CWAssetAliases
import tables.map.OfflineMapArea

class MapRepository : KoinComponent, DbClient {
    fun getRendererJsonString(drawingInfoJson: String?): String {
        return if (drawingInfoJson.isNullOrEmpty()) {
            ""
        } else {
            // Returns only the "renderer" member re-serialized as JSON text, or "" when the input
            // is null or empty or has no renderer. Malformed JSON, or a top level that is not an
            // object, throws instead.
            kotlinx.serialization.json.Json.parseToJsonElement(drawingInfoJson).jsonObject["renderer"]?.toString()
                ?: ""
        }
    }

    fun queryCwAssetNamesByLayerNames(layerNames: List<String>): Map<String, String> {
        val cwAssetAliases = mutableListOf<CWAssetAliases>()
        layerNames.forEach {
            cwAssetAliases.addAll(
                getConfigDatabase().cWAssetAliasesQueries.findAssetNamesByLayerNames(it)
                    .executeAsList()
            )
        }
        val aliasToAssetName = mutableMapOf<String, String>()
        for (cwAssetAlias in cwAssetAliases) {
            // When the same alias appears under several layers, the last layer in layerNames wins.
            aliasToAssetName[cwAssetAlias.aliasName] = cwAssetAlias.assetName
        }
        return aliasToAssetName
    }

    fun getGisFeatureItemQuickActions(isOpenInWebSupported: Boolean = false): QuickActions {
        val jsonString = QuickActionsGisFeatureItemConfig.buildConfig(
            isOpenInWebSupported = isOpenInWebSupported
        )
        val quickActionSettings = Json.decodeFromString<QuickActionConfig>(jsonString)

        return QuickActions(quickActionSettings.detailActions)
    }

    fun updateOfflineMapArea(
        id: String,
        dateUpdated: Long,
        size: Long,
        downloaded: Boolean,
        thumbnailPath: String?
    ) {
        val offlineMapArea = DatabaseUtil.safeExecuteAsOneOrNull(
            getConfigDatabase().offlineMapAreaQueries.findById(id)
        )
        // An unknown id is a silent no-op and no row is created.
        if (offlineMapArea != null) {
            // All updates run in one transaction so a failure leaves the row unchanged. Display
            // name, portal item and web map id are written back unchanged.
            getConfigDatabase().transaction {
                getConfigDatabase().offlineMapAreaQueries.updateOfflineMapAreaById(
                    dateUpdated,
                    offlineMapArea.displayName,
                    offlineMapArea.portalItemId,
                    offlineMapArea.webMapId,
                    downloaded,
                    id
                )
                // A null path keeps the stored thumbnail.
                if (thumbnailPath != null) {
                    getConfigDatabase().offlineMapAreaQueries.updateOfflineMapAreaThumbnail(
                        offline_map_area_thumbnail = thumbnailPath,
                        id = id
                    )
                }
                // A size of zero or less keeps the stored size.
                if (size > 0) {
                    getConfigDatabase().offlineMapAreaQueries.updateOfflineMapAreaFileSize(
                        size = size,
                        id = id
                    )
                }
            }
        }
    }

    fun getOfflineMapAreasFlow(): Flow<List<OfflineMapArea>> {
        // Re-emits whenever the table changes, and maps rows off the main thread.
        return getConfigDatabase().offlineMapAreaQueries.selectAll()
            .asFlow().mapToList(Dispatchers.Default)
    }

    suspend fun getOfflineMapAreas(
        webMapId: String? = null
    ): List<OfflineMapArea> = withContext(Dispatchers.Default) {
        getOfflineMapAreas(
            webMapId = webMapId,
            mapRepository = this@MapRepository,
        )
    }

    fun findGisQueriesById(
        queryId: Long
    ): CWSavedQueries? {
        return getWorkDatabase().cWSavedQueriesQueries.findDownloadedQueriesById(queryId = queryId)
            .executeAsOneOrNull()
    }

    fun findEntityTypeByGisQueryId(queryId: Long): String? {
        return findGisQueriesById(queryId)?.let { gisSavedQuery ->
            // The entity type is the leading word before the first "(" of the saved query
            val entityTypeKey = "^(\\w+)\\("
            // Anchored at the start, so leading whitespace gives null. For example, "Abc(x)"
            // yields "Abc".
            val entityTypeValue = Regex(entityTypeKey).find(input = gisSavedQuery.query.toString())?.groupValues?.getOrNull(1)
            entityTypeValue
        }
    }

    suspend fun updateWebMapEnabled(
        clientId: String,
        enabled: Boolean
    ): QueryResult<Long> = withContext(Dispatchers.IO) {
        // The flag is stored as 1 or 0.
        getConfigDatabase().application_WebMapConfigQueries.updateWebMapEnabledByClientId(
            if (enabled) 1L else 0L,
            clientId,
        )
    }
}
