/*
 * Runs map asset searches and publishes their outcomes through flows. searchAsset builds a where
 * clause for each searchable layer from that layer's JSON field definition. It queries online
 * layers by URL or offline layers by layer id, groups the hits by layer name and posts them to
 * featureItemsByLayerName before setting featureSearchComplete. searchAssetWithQuery runs a saved
 * GIS query through a cache keyed by query id and online flag, whose loader is
 * fetchAssetDataForQuery, and emits the result on searchAssetWithQueryFlow. Both paths check
 * isActive between steps and stop early when cancelled.
 */
package com.welvavex.data.repository.map

import com.welvavex.data.FeatureItem
import com.welvavex.data.GisQueryKey
import com.welvavex.data.GisQueryResultItem
import com.welvavex.data.QueryResultState
import com.welvavex.data.QueryStatus
import com.welvavex.data.cache.SuspendLoadableCache
import com.welvavex.data.repository.domainitem.DownloadStatus
import com.welvavex.data.repository.domainitem.QueryState
import com.welvavex.data.repository.map.esri.Field
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import com.welvavex.presenter.map.MapRepository
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class SearchManager(val mapRepository: MapRepository) : SearchManagerInterface {
    /**
     * Holds at most one entry at a time: updateFeatureItemsByLayerName replaces the whole map with
     * searchText mapped to the latest state, and resetFeatureItems empties it.
     */
    private val _featureItemsByLayerName =
        MutableStateFlow<Map<String, QueryResultState>>(emptyMap())

    val featureItemsByLayerName: StateFlow<Map<String, QueryResultState>> =
        _featureItemsByLayerName.asStateFlow()

    /**
     * Replays its last value to new collectors; within this class only resetClearCache emits to
     * it, and always emits false.
     */
    var shouldClearCache: MutableSharedFlow<Boolean> = MutableSharedFlow(
        replay = 1,
        extraBufferCapacity = 0
    )

    /**
     * Initial is emitted first so collectors of searchAssetWithQueryFlow replace the last replayed
     * result, then the cached query results are emptied.
     */
    override suspend fun clearCache() {
        _searchAssetWithQueryFlow.emit(QueryResultState.Initial)
        gisQueryResultCache.clear()
    }

    override suspend fun resetClearCache() {
        shouldClearCache.emit(false)
    }

    /**
     * Checks the online key first and the offline key second, using peek rather than get. The
     * count is the total across all layer groups, e.g. groups of 2 and 3 items give 5; it is 0
     * when neither key has an entry.
     */
    fun getGisFeatureCountForQuery(queryId: Long): Int {
        gisQueryResultCache.peek(GisQueryKey(queryId, true))?.let { result: GisQueryResultItem ->
            result.featureItems.values.flatten().let { return it.size }
        }
        gisQueryResultCache.peek(GisQueryKey(queryId, false))?.let { result: GisQueryResultItem ->
            result.featureItems.values.flatten().let { return it.size }
        }
        return 0
    }

    private fun resetFeatureItems() {
        _featureItemsByLayerName.update { emptyMap() }
    }

    override fun updateFeatureItemsByLayerName(
        searchText: String,
        featureItemByLayerName: QueryResultState,
    ) {
        _featureItemsByLayerName.value = mapOf(searchText to featureItemByLayerName)
    }

    /**
     * replay = 1 lets a late collector see whether the latest search finished; searchAsset sets it
     * false at the start and true after it posts a result.
     */
    private val _featureSearchComplete: MutableSharedFlow<Boolean> = MutableSharedFlow(
        replay = 1,
        extraBufferCapacity = 0
    )
    val featureSearchComplete =
        _featureSearchComplete.asSharedFlow()

    /**
     * Called at the start of searchAsset so collectors see false and an empty map before the new
     * results arrive.
     */
    override suspend fun resetFeatureItemsSearchComplete() {
        _featureSearchComplete.emit(false)
        resetFeatureItems()
    }

    override suspend fun searchComplete() {
        _featureSearchComplete.emit(true)
    }

    /**
     * Replays the latest saved-query result to new collectors; clearCache pushes Initial here to
     * replace it.
     */
    private val _searchAssetWithQueryFlow: MutableSharedFlow<QueryResultState> = MutableSharedFlow(
        replay = 1,
        extraBufferCapacity = 0
    )
    val searchAssetWithQueryFlow: Flow<QueryResultState> =
        _searchAssetWithQueryFlow.asSharedFlow()

    /**
     * Loader for saved-query results, keyed by (queryId, online), that delegates to
     * fetchAssetDataForQuery.
     */
    private val gisQueryResultCache: SuspendLoadableCache<GisQueryKey, GisQueryResultItem> =
        SuspendLoadableCache(object :
            SuspendLoadableCache.SuspendLoadable<GisQueryKey, GisQueryResultItem> {
            override suspend fun load(key: GisQueryKey): GisQueryResultItem {
                val (queryId, onlineStatus) = key
                val result: GisQueryResultItem = fetchAssetDataForQuery(queryId, onlineStatus)
                // A FAILURE result is thrown instead of returned, so searchAssetWithQuery reaches
                // its catch branch and its message, e.g. "Invalid entity type", becomes the Error
                // text.
                if (result.status == QueryStatus.FAILURE) {
                    throw IllegalStateException(result.errorMessage)
                }
                return result
            }
        })

    /**
     * Runs on Dispatchers.Default. Layers lacking a URL or a search definition are skipped. The
     * outcome is published once through updateFeatureItemsByLayerName, followed by searchComplete.
     */
    suspend fun searchAsset(
        searchText: String,
        online: Boolean = true,
        initialQueryState: QueryState
    ) {
        withContext(Dispatchers.Default) {
            val featureItems = mutableListOf<FeatureItem>()
            resetFeatureItemsSearchComplete() // Reset previous search state
            // This check and the ones below it publish an Error state and call searchComplete, so
            // a collector waiting on featureSearchComplete sees true.
            if (!isActive) {
                info("SearchManager: searchAsset() - Search cancelled")
                updateFeatureItemsByLayerName(
                    searchText,
                    QueryResultState.Error(initialQueryState, "Search cancelled or no layers found")
                )
                searchComplete()
                return@withContext
            }
            val layerIdOrTableNames = mapRepository.mapHelperInterface.getLayerIdsOrTableNames()
            val queryUrlMap =
                mutableMapOf<String, String>()

            // Online, the map is keyed by layer URL, so two layers sharing a URL keep only the
            // later where clause; offline, it is keyed by the layer id or table name.
            for (layerIdOrTableName in layerIdOrTableNames) {
                val mapLayer = mapRepository.getMapLayerByWebMapId(layerIdOrTableName)
                if (mapLayer != null) {
                    val url = mapRepository.getLayerUrl(mapLayer)
                    val searchDefinitionJson = mapLayer.searchdefinitionjson
                    if (url != null && searchDefinitionJson != null) {
                        // A definition that fails to decode throws out of searchAsset after the
                        // reset and before any result is posted.
                        val searchFieldList: List<Field> =
                            Json.Default.decodeFromString(ListSerializer(Field.serializer()), searchDefinitionJson)
                        // Example: fields ASSETID (esriFieldTypeString, exactMatch "true") and
                        // DIAM (esriFieldTypeDouble) with text 12 give ASSETID = '12' OR DIAM LIKE
                        // '%12.0%'. An empty field list gives an empty clause, which is still
                        // stored.
                        val whereClause =
                            searchFieldList.joinToString(" OR ") { searchField: Field ->
                                // Single quotes are doubled so the search text stays one SQL literal
                                val convertedSearchText =
                                    convertSearchTextToFieldDataType(
                                        searchText,
                                        searchField.type
                                    ).toString().replace("'", "''")
                                // Only the exact text "true" selects equality; any other value
                                // falls back to a substring LIKE match.
                                if (searchField.exactMatch == "true") {
                                    "${searchField.name} = '${convertedSearchText}'"
                                } else {
                                    "${searchField.name} LIKE " + "'%" + convertedSearchText + "%'"
                                }
                            }
                        if (online) {
                            queryUrlMap[url] = whereClause
                        } else {
                            queryUrlMap[layerIdOrTableName] = whereClause
                        }
                    }
                }
            }

            if (!isActive) {
                info("SearchManager: searchAsset() - Search cancelled -- not querying the features")
                updateFeatureItemsByLayerName(
                    searchText,
                    QueryResultState.Error(initialQueryState, "Search cancelled or no layers found")
                )
                searchComplete()
                return@withContext
            }

            var queryResult = emptyList<FeatureItem>()
            try {
                queryResult = if (online) {
                    mapRepository.mapHelperInterface.queryOnlineLayersByWhereClause(queryUrlMap)
                } else {
                    // TODO: Should I check if the layers are attached to map before search?
                    mapRepository.mapHelperInterface.queryOfflineFeatureByWhereClause(
                        queryUrlMap
                    )
                }
            } catch (e: Exception) {
                // When the failure comes with cancellation, nothing is published and
                // searchComplete is not called, so featureSearchComplete keeps the false set by
                // the reset.
                if (!isActive) {
                    return@withContext
                }
                updateFeatureItemsByLayerName(
                    searchText,
                    QueryResultState.Error(initialQueryState, "Failed to query online layers")
                )
                searchComplete()
                errorLog("Error during querying: ${e.message}", e)
                return@withContext
            }

            if (!isActive) {
                info("SearchManager: searchAsset() - Search cancelled -- not updating the result")
                updateFeatureItemsByLayerName(
                    searchText,
                    QueryResultState.Error(initialQueryState, "Search cancelled or no layers found")
                )
                searchComplete()
                return@withContext
            }

            // Group the results by layer name and publish them
            if (queryResult.isNotEmpty()) {
                featureItems.addAll(queryResult)
                // Items without a layer name are dropped, e.g. results on layers A, A and null
                // give A mapped to two items.
                val filteredAndGrouped =
                    featureItems.filter { it.layerName != null }
                        .groupBy { it.layerName!! }
                updateFeatureItemsByLayerName(
                    searchText,
                    QueryResultState.Success(initialQueryState, filteredAndGrouped)
                )
            } else {
                // An empty result is still Success with no groups, so collectors can tell "nothing
                // found" apart from Error.
                updateFeatureItemsByLayerName(
                    searchText,
                    QueryResultState.Success(initialQueryState, emptyMap())
                )
            }
            searchComplete()
        }
    }

    /**
     * Any failure, including a FAILURE result thrown by the loader, is emitted as Error. The Error
     * carries a copy of the selected query with count set to "0" and the exception message, or
     * "Unknown error" if that message is null.
     */
    suspend fun searchAssetWithQuery(selectedQuery: QueryState, online: Boolean) {
        val currentQueryId = selectedQuery.queryId
        val cacheKey = GisQueryKey(currentQueryId, online)
        try {
            val result: GisQueryResultItem = gisQueryResultCache.get(cacheKey)
            _searchAssetWithQueryFlow.emit(
                QueryResultState.Success(
                    result.queryState,
                    result.featureItems
                )
            )
        } catch (e: Exception) {
            errorLog("SearchManager: searchAssetWithQuery() - Error fetching query result for queryId: $currentQueryId")
            val failedState = selectedQuery.copy(count = "0")
            _searchAssetWithQueryFlow.emit(QueryResultState.Error(failedState, e.message ?: "Unknown error"))
        }
    }

    /**
     * Validates in order: saved query text, then entity type, then the ArcGIS where clause. The
     * first one missing returns FAILURE with its own message before any layer query runs. Count
     * starts as "--" and is only replaced on success.
     */
    private suspend fun fetchAssetDataForQuery(queryId: Long, online: Boolean): GisQueryResultItem {
        val gisSavedQuery = mapRepository.findGisQueriesById(queryId)
        // Id -1 takes its title from the saved_filter string resource; other ids use the saved
        // query's name, or an empty title if it has none.
        val title = if (queryId == -1L) {
            text(SharedRes.strings.saved_filter)
        } else {
            gisSavedQuery?.name ?: ""
        }
        val initialQueryState = QueryState(
            queryId,
            title,
            true,
            DownloadStatus.DOWNLOADED,
            "--",
            true
        )

        if (gisSavedQuery?.query == null) {
            info("gisSavedQuery.query is null for queryId: $queryId")
            return GisQueryResultItem(initialQueryState, emptyMap(), QueryStatus.FAILURE, "Query is null")
        }

        val entityType = mapRepository.findEntityTypeByGisQueryId(queryId)
        if (entityType.isNullOrEmpty()) {
            warn("Unable to find entity type in query: ${gisSavedQuery.query}")
            return GisQueryResultItem(initialQueryState, emptyMap(), QueryStatus.FAILURE, "Invalid entity type")
        }

        val arcgisQuery = gisSavedQuery.arcgisQuery
        if (arcgisQuery.isNullOrEmpty()) {
            info("arcgisQuery is Empty for saved query: ${gisSavedQuery.query}")
            return GisQueryResultItem(initialQueryState, emptyMap(), QueryStatus.FAILURE, "ArcGIS query is empty")
        }

        // Each cancellation check below returns a FAILURE item with "Cancelled" rather than
        // throwing, so the cache loader turns it into an exception.
        return withContext(Dispatchers.Default) {
            if (!isActive) {
                info("SearchManager: fetchAssetDataForQuery() - Search cancelled at the beginning of withContext")
                return@withContext GisQueryResultItem(
                    initialQueryState,
                    emptyMap(),
                    QueryStatus.FAILURE,
                    "Cancelled"
                )
            }

            val featureItems = mutableListOf<FeatureItem>()
            val queryUrlMap = mutableMapOf<String, String>()

            // Without layer info the online map stays empty and the online branch below returns
            // FAILURE; the offline branch still queries, with an empty map.
            val mapLayerInfo = mapRepository.getMapLayerInfo(entityType)
            mapLayerInfo?.let { layerInfo ->
                val url = layerInfo.featureLayerUrl
                // Only the online branch reads this map; offline builds its own map keyed by the
                // layer's web map item id.
                if (online) {
                    queryUrlMap[url] = arcgisQuery
                }
            }

            if (!isActive) {
                info("SearchManager: fetchAssetDataForQuery() - Search cancelled -- not querying the features")
                return@withContext GisQueryResultItem(
                    initialQueryState,
                    emptyMap(),
                    QueryStatus.FAILURE,
                    "Cancelled"
                )
            }

            val queryResult = try {
                // Perform the query if there are layers to search, else return error
                if (online) {
                    if (queryUrlMap.isNotEmpty()) {
                        mapRepository.mapHelperInterface.queryOnlineLayersByWhereClause(
                            dataset = queryUrlMap,
                            areGeometriesRequired = false,
                        )
                    } else {
                        return@withContext GisQueryResultItem(
                            initialQueryState,
                            emptyMap(),
                            QueryStatus.FAILURE,
                            "No layer URL for online query"
                        )
                    }
                } else {
                    // TODO: Should I check if the layers are attached to map before search?
                    val offlineQueryUrlMap: MutableMap<String, String> = mutableMapOf()
                    mapLayerInfo?.mapLayer?.webmapitemid?.let {
                        offlineQueryUrlMap[it] = arcgisQuery
                    }
                    mapRepository.mapHelperInterface.queryOfflineFeatureByWhereClause(
                        dataset = offlineQueryUrlMap,
                        areGeometriesRequired = false,
                    )
                }
            } catch (e: Exception) {
                errorLog("SearchManager.fetchAssetDataForQuery error during querying: ${e.message}", e)
                // The failure message here is the query title, not the exception text.
                return@withContext GisQueryResultItem(
                    initialQueryState,
                    emptyMap(),
                    QueryStatus.FAILURE,
                    initialQueryState.title
                )
            }

            if (!isActive) {
                info("SearchManager: fetchAssetDataForQuery() - Search cancelled -- not updating the result")
                return@withContext GisQueryResultItem(
                    initialQueryState,
                    emptyMap(),
                    QueryStatus.FAILURE,
                    "Cancelled"
                )
            }

            // Process query results
            if (queryResult.isNotEmpty()) {
                info("SearchManager: queryResult - ${queryResult.map { it.featureId }}")
                featureItems.addAll(queryResult)
            }

            val filteredAndGrouped = featureItems.filter { it.layerName != null }
                .groupBy { it.layerName!! }

            info("SearchManager: filteredAndGrouped - ${filteredAndGrouped.keys.toList()}")
            // Count includes items with no layer name even though the groups leave them out, e.g.
            // 3 hits with one unnamed give count "3" and 2 grouped items.
            val finalQueryState = initialQueryState.copy(count = featureItems.size.toString())
            GisQueryResultItem(
                finalQueryState,
                filteredAndGrouped
            )
        }
    }

    /**
     * Numeric types parse the text; other text is kept as the text itself. For example, "abc"
     * stays "abc" for a Double field, and "1.5" stays "1.5" for SmallInteger. "12" for a Double
     * becomes 12.0, so the literal is '12.0'. Unknown types pass the text unchanged.
     */
    private fun convertSearchTextToFieldDataType(searchText: String, fieldType: String): Any {

        // Integer parses to Long, so "3000000000" becomes a number there, while SmallInteger
        // parses to Int and keeps such text unchanged.
        return when (fieldType) {
            "esriFieldTypeDouble" -> searchText.toDoubleOrNull() ?: searchText
            "esriFieldTypeSmallInteger" -> searchText.toIntOrNull() ?: searchText
            "esriFieldTypeInteger" -> searchText.toLongOrNull() ?: searchText
            "esriFieldTypeString" -> searchText
            else -> {
                searchText
            }
        }
    }
}
