/*
 * SearchManager runs two kinds of map search and publishes their results through flows. A
 * free-text search (searchAsset) builds a where clause for each layer from that layer's JSON
 * search definition, queries the layers through mapRepository.mapHelperInterface, groups the
 * features by layer name and publishes them under the search text, with featureSearchComplete set
 * to false first and true at the end. A saved-query search (searchAssetWithQuery) reads from a
 * cache keyed by query id and online flag; a cache miss calls fetchAssetDataForQuery, and the
 * result or an error goes out on searchAssetWithQueryFlow. clearCache resets that flow to Initial
 * and empties the cache, reApplySavedQuerySearch then emits ClearCacheEvent(true) on
 * shouldClearCache, and resetClearCache emits false.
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
import com.welvavex.data.repository.map.esri.SearchField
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
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

import tables.map.MapLayer

class SearchManager(val mapRepository: MapRepository) : SearchManagerInterface {

    /**
     * Holds the latest free-text result. It has at most one entry, keyed by search text, because
     * updateFeatureItemsByLayerName replaces the whole map.
     */
    private val _featureItemsByLayerName =
        MutableStateFlow<Map<String, QueryResultState>>(emptyMap())
    val featureItemsByLayerName: StateFlow<Map<String, QueryResultState>> = _featureItemsByLayerName.asStateFlow()
    /**
     * With replay = 1, a late collector still receives the last event, so a true from
     * reApplySavedQuerySearch stays visible until resetClearCache emits false.
     */
    var shouldClearCache: MutableSharedFlow<ClearCacheEvent> = MutableSharedFlow(replay = 1)

    /**
     * False while searchAsset is running and true once it has published a result. The last value
     * is replayed to new collectors.
     */
    private val _featureSearchComplete = MutableSharedFlow<Boolean>(replay = 1)
    val featureSearchComplete: SharedFlow<Boolean> = _featureSearchComplete.asSharedFlow()

    /**
     * New collectors receive the last saved-query result, or Initial right after clearCache.
     */
    private val _searchAssetWithQueryFlow = MutableSharedFlow<QueryResultState>(replay = 1)
    val searchAssetWithQueryFlow: Flow<QueryResultState> = _searchAssetWithQueryFlow.asSharedFlow()

    // Cache for storing GIS query results
    private val gisQueryResultCache = SuspendLoadableCache(
        object : SuspendLoadableCache.SuspendLoadable<GisQueryKey, GisQueryResultItem> {
            // A FAILURE result becomes an exception, so it is not cached. searchAssetWithQuery
            // catches it and emits an Error with that message.
            override suspend fun load(key: GisQueryKey): GisQueryResultItem {
                // Loads by the key's query id and online flag, so the online and offline results
                // for one query are cached separately.
                val result = fetchAssetDataForQuery(key.queryId, key.isOnline)
                if (result.status == QueryStatus.FAILURE) {
                    throw IllegalStateException(result.errorMessage)
                }
                return result
            }
        }
    )

    override suspend fun clearCache() {
        // Initial is emitted before the entries are dropped, so collectors stop showing the old
        // result as the cache empties.
        _searchAssetWithQueryFlow.emit(QueryResultState.Initial)
        gisQueryResultCache.clear()
    }

    override suspend fun resetClearCache() {
        shouldClearCache.emit(ClearCacheEvent(false))
    }

    override suspend fun reApplySavedQuerySearch(showProgressDialog: Boolean) {
        // Clear existing cache before reapplying the query
        clearCache()
        // The cache is cleared before the event goes out, so a saved-query search started by the
        // event loads again through fetchAssetDataForQuery.
        shouldClearCache.emit(ClearCacheEvent(true, showProgressDialog))
    }

    // Feature count for a query, taken from the online result first, then the offline one
    fun getGisFeatureCountForQuery(queryId: Long): Int {
        // Counts features across all layers of the cached result: an online entry with layer A
        // holding 3 items and layer B holding 2 gives 5. The offline entry is used only when no
        // online entry exists, and 0 is returned when neither exists. An online entry with an
        // empty map returns 0 without falling back.
        val countFromOnline =
            gisQueryResultCache.peek(GisQueryKey(queryId, true))?.featureItems?.values?.flatten()?.size
        if (countFromOnline != null) {
            return countFromOnline
        }
        val countFromOffline =
            gisQueryResultCache.peek(GisQueryKey(queryId, false))?.featureItems?.values?.flatten()?.size
        if (countFromOffline != null) {
            return countFromOffline
        }

        return 0
    }

    private fun resetFeatureItems() {
        _featureItemsByLayerName.update {
            emptyMap()
        }
    }

    override fun updateFeatureItemsByLayerName(
        searchText: String, featureItemByLayerName: QueryResultState
    ) {
        // Assigning a new map drops the entry for any earlier search text.
        _featureItemsByLayerName.value =
            mapOf(searchText to featureItemByLayerName)
    }


    override suspend fun resetFeatureItemsSearchComplete() {
        // False is emitted before the items are cleared, so collectors see the search as
        // unfinished while the old result is removed.
        _featureSearchComplete.emit(false)
        resetFeatureItems()
    }

    override suspend fun searchComplete() {
        _featureSearchComplete.emit(true)
    }

    suspend fun searchAsset(searchText: String, online: Boolean = true, initialQueryState: QueryState) {
        // The work runs on Dispatchers.Default. isActive is checked before the layers are read,
        // before the query and after the query; each cancelled check publishes Cancelled and marks
        // the search complete.
        withContext(Dispatchers.Default) {
            val featureItemList = mutableListOf<FeatureItem>()
            resetFeatureItemsSearchComplete()

            if (!isActive) {
                info("SearchManager: searchAsset() - Search cancelled")
                updateFeatureItemsByLayerName(searchText, QueryResultState.Cancelled(initialQueryState, "Search cancelled or no layers found"))
                searchComplete()
                return@withContext
            }

            val mapLayerIdList = mapRepository.mapHelperInterface.getLayerIdsOrTableNames()
            info("SearchManager: searchAsset got ${mapLayerIdList.size} layers for '$searchText'")
            // Null ids are dropped. An id with no matching layer maps to null and is skipped in
            // the loop below.
            val mapLayerMap = mapLayerIdList.filterNotNull().associateWith { mapRepository.getMapLayerByWebMapId(it) }
            val queryUrlMap = mutableMapOf<String, String>()
            val onlineMapLayerMap = mutableMapOf<String, MapLayer>() // Same keys as queryUrlMap

            // A layer adds nothing when it has no URL or no search definition; the URL is required
            // even for an offline search.
            mapLayerMap.forEach { (key, mapLayer) ->
                if (mapLayer!= null) {
                    val layerUrl = mapRepository.getLayerUrl(mapLayer)
                    if (layerUrl != null) {
                        mapLayer.searchdefinitionjson?.let { searchDefinition ->
                            val searchFields = Json.decodeFromString(ListSerializer(SearchField.serializer()), searchDefinition)
                            // Example: fields ID (esriFieldTypeInteger, exactMatch "true") and
                            // NAME (esriFieldTypeString) with the text O'Neil give "ID = 'O''Neil'
                            // OR NAME LIKE '%O''Neil%'". The text 42 gives "ID = '42' OR NAME LIKE
                            // '%42%'". An empty field list gives an empty clause.
                            val whereClause = searchFields.joinToString(" OR ") { field ->
                                val value = convertSearchTextToFieldDataType(searchText, field.type)
                                // Single quotes are doubled so the text stays inside the literal
                                val escapedValue = value.toString().replace("'", "''")
                                // exactMatch is compared as the string "true"; any other value
                                // falls back to a LIKE substring match.
                                if (field.exactMatch == "true") {
                                    "${field.name} = '$escapedValue'"
                                } else {
                                    "${field.name} LIKE '%$escapedValue%'"
                                }
                            }
                            // The key is the layer URL when online and the layer id when offline.
                            // Both maps use the same key, so the helper can pair each clause with
                            // its layer. A second layer with the same key overwrites the first.
                            if (online) {
                                queryUrlMap[layerUrl] = whereClause
                                onlineMapLayerMap[layerUrl] = mapLayer
                            } else {
                                queryUrlMap[key] = whereClause
                                onlineMapLayerMap[key] = mapLayer
                            }
                        }
                    }
                }
            }

            if (!isActive) {
                info("SearchManager: searchAsset() - Search cancelled -- not querying the features")
                updateFeatureItemsByLayerName(searchText, QueryResultState.Cancelled(initialQueryState, "Search cancelled or no layers found"))
                searchComplete()
                return@withContext
            }

            val queryResult = try {
                if (online) {
                    mapRepository.mapHelperInterface.queryOnlineLayersByWhereClause(
                        queryUrlMap,
                        onlineMapLayerMap,
                        mapRepository::getEntityUidFieldForFeature
                    )
                } else {
                    mapRepository.mapHelperInterface.queryOfflineFeatureByWhereClause(
                        queryUrlMap,
                        onlineMapLayerMap,
                        mapRepository::getEntityUidFieldForFeature
                    )
                }
            } catch (exception: Exception) {
                // If the coroutine was cancelled during the query, it returns without publishing,
                // so featureSearchComplete keeps the false set at the start.
                if(!isActive){
                    return@withContext
                }

                updateFeatureItemsByLayerName(searchText, QueryResultState.Error(initialQueryState, "Failed to query online layers"))
                searchComplete()
                errorLog("Error during querying: ${exception.message}", exception)
                return@withContext

            }

            if (!isActive) {
                info("SearchManager: searchAsset() - Search cancelled -- not updating the result")
                updateFeatureItemsByLayerName(searchText, QueryResultState.Cancelled(initialQueryState, "Search cancelled or no layers found"))
                searchComplete()
                return@withContext
            }

            info("SearchManager: searchAsset queryResult size=${queryResult.size} for '$searchText'")
            if (queryResult.isNotEmpty()) {
                featureItemList.addAll(queryResult)
                // Items with a null layerName are dropped. For example, items in layers A, A and B
                // plus one with no layer give A:[2 items] and B:[1 item].
                val groupedItems = featureItemList
                    .filter { featureItem -> featureItem.layerName != null }
                    .groupBy { featureItem -> featureItem.layerName!! }
                updateFeatureItemsByLayerName(searchText, QueryResultState.Success(initialQueryState, groupedItems))
            } else {
                // An empty query result still counts as a Success, with no layers.
                updateFeatureItemsByLayerName(searchText, QueryResultState.Success(initialQueryState, emptyMap()))
            }

            searchComplete()
        }
    }

    suspend fun searchAssetWithQuery(selectedQuery: QueryState, online: Boolean) {
        val currentQueryId = selectedQuery.queryId

        val cacheKey = GisQueryKey(currentQueryId, online)
        try {
            // Any exception lands in the catch below, including the one the cache loader throws
            // for a FAILURE result. Its message becomes the error text.
            val response = gisQueryResultCache.get(cacheKey)!!
            _searchAssetWithQueryFlow.emit(
                QueryResultState.Success(
                    response.queryState,
                    response.featureItems
                )
            )
        } catch (e: Exception) {
            errorLog("SearchManager: searchAssetWithQuery() - Error fetching query result for queryId: $currentQueryId")
            // The error state has its count set to "0", whatever the selected query held.
            val errorState = selectedQuery.copy(count = "0")
            _searchAssetWithQueryFlow.emit(
                QueryResultState.Error(
                    errorState, e.message ?: "Unknown error"
                )
            )
        }
    }

    suspend fun fetchAssetDataForQuery(
        queryId: Long, online: Boolean
    ): GisQueryResultItem {
        // Every failure, whether a missing query, entity type or ArcGIS query, cancellation or a
        // query exception, is returned as a FAILURE item instead of being thrown. The cache loader
        // turns those items into exceptions.
        val gisSavedQuery = mapRepository.findGisQueriesById(queryId)
        val title = when {
            // Query id -1 takes its title from the shared saved_filter string whether or not a
            // stored query is found. Its lookup must still return a query for the search to go on.
            queryId == -1L -> {
                text(SharedRes.strings.saved_filter)
            }

            gisSavedQuery != null -> {
                gisSavedQuery.name ?: ""
            }

            else -> {
                ""
            }
        }
        val initialQueryState =
            QueryState(queryId = queryId, title = title, downloadStatus = DownloadStatus.DOWNLOADED, count = "--")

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

        return withContext(Dispatchers.Default) {

            if (!isActive) {
                info("SearchManager: fetchAssetDataForQuery() - Search cancelled at the beginning of withContext")
                return@withContext GisQueryResultItem(initialQueryState, emptyMap(), QueryStatus.FAILURE, "Cancelled")
            }

            val featureItemList = mutableListOf<FeatureItem>()
            val queryLayerMap = mutableMapOf<String, String>()
            val mapLayerInfo = mapRepository.getMapLayerInfo(entityType)
            val mapLayerList = mutableListOf<Pair<String, MapLayer>>()

            // When online, the ArcGIS where clause is keyed by the entity's feature layer URL.
            // mapLayerList is filled in both modes and pairs that URL with its layer.
            if (isOnline(online)) {
                mapLayerInfo?.run {
                    queryLayerMap[featureLayerUrl] = arcgisQuery
                }
            }
            mapLayerInfo?.mapLayer?.run {
                mapLayerList.add(Pair(mapLayerInfo.featureLayerUrl, this))
            }

            if (!isActive) {
                info("SearchManager: fetchAssetDataForQuery() - Search cancelled -- not querying the features")
                return@withContext GisQueryResultItem(initialQueryState, emptyMap(), QueryStatus.FAILURE, "Cancelled")
            }

            val queryResult = try {
                if (online) {
                    // The map is empty only when no layer info was found for the entity type. The
                    // offline branch has no such check and passes whatever map it built.
                    if (queryLayerMap.isEmpty()) {
                        return@withContext GisQueryResultItem(initialQueryState, emptyMap(), QueryStatus.FAILURE, "No layer URL for online query")
                    }
                    mapRepository.mapHelperInterface.queryOnlineLayersByWhereClause(
                        queryLayerMap,
                        layerToMapLayer = mapLayerList.toMap(),
                        getEntityUidFieldForFeature = mapRepository::getEntityUidFieldForFeature)
                } else {
                    val mapLayerQueryId = mutableMapOf<String, String>()
                    // Offline queries are keyed by the layer's web map item id rather than by URL.
                    // With no layer info or no item id, an empty map is passed.
                    mapLayerInfo?.let { mapLayerInfo ->
                        mapLayerInfo.mapLayer?.webmapitemid?.let { webmapItemId ->
                            mapLayerQueryId[webmapItemId] = arcgisQuery
                        }
                    }

                    mapRepository.mapHelperInterface.queryOfflineFeatureByWhereClause(
                        mapLayerQueryId,
                        layerToMapLayer = mapLayerList.toMap(),
                        getEntityUidFieldForFeature = mapRepository::getEntityUidFieldForFeature)
                }
            } catch (exception: Exception) {
                errorLog("SearchManager.fetchAssetDataForQuery error during querying: ${exception.message}", exception)
                // The failure message here is the query title, not the exception text.
                return@withContext GisQueryResultItem(initialQueryState, emptyMap(), QueryStatus.FAILURE, initialQueryState.title)
            }

            if (!isActive) {
                info("SearchManager: fetchAssetDataForQuery() - Search cancelled -- not updating the result")
                return@withContext GisQueryResultItem(initialQueryState, emptyMap(), QueryStatus.FAILURE, "Cancelled")
            }

            if (queryResult.isNotEmpty()) {
                info("SearchManager: queryResult - ${queryResult.map { it.featureId }}")
                featureItemList.addAll(queryResult)
            }
            // As in searchAsset, items without a layerName are left out of the grouped map.
            val filteredAndGroupedMap = featureItemList.filter { it.layerName != null }
                .groupByTo(mutableMapOf()) { it.layerName!! }

            info("SearchManager: filteredAndGrouped - ${filteredAndGroupedMap.map { it.key }}")
            // The count covers every returned item, including those without a layer name. With 4
            // items, one of them without a layer name, count is "4" while the grouped map holds 3.
            val finalQueryState = initialQueryState.copy(count = featureItemList.size.toString())
            return@withContext GisQueryResultItem(finalQueryState, filteredAndGroupedMap)

        }
    }

    private fun isOnline(online: Boolean): Boolean = online

    private fun convertSearchTextToFieldDataType(searchText: String, fieldType: String): Any {
        // A number is used only when the text parses: "3" for esriFieldTypeDouble becomes 3.0 and
        // appears as '3.0' in the clause, while "12.5" for esriFieldTypeSmallInteger fails
        // toIntOrNull and stays text. Other field types keep the raw text.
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
