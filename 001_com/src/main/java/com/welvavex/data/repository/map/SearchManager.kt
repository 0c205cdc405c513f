/*
 * Runs a text search across map layers and publishes the results through a state flow plus a
 * completion signal. searchAsset first emits false and clears the results. It then builds one SQL
 * where clause per layer that has a search definition, and hands the clause map to the helper's
 * online or offline query. It groups the returned features by layer name. Each exit path,
 * including the three cancellation checks, stores a result for the search text before emitting
 * true, so a collector can wait for true and then read featureItemsByLayerName.
 */
package com.welvavex.data.repository.map

import com.welvavex.data.FeatureItem
import com.welvavex.data.repository.map.esri.Field
import com.welvavex.kmp.util.info
import com.welvavex.presenter.map.MapRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class SearchManager (val mapRepository: MapRepository) : SearchManagerInterface {
    /**
     * The outer key is the search text and the inner key is the layer name; each update replaces
     * the whole map, so it holds one search text at a time.
     */
    private val _featureItemsByLayerName = MutableStateFlow<Map<String, Map<String, List<FeatureItem>>>>(emptyMap())
    val featureItemsByLayerName: StateFlow<Map<String, Map<String, List<FeatureItem>>>> = _featureItemsByLayerName.asStateFlow()

    /**
     * With no replay or buffer, emit suspends until current subscribers take the value, and a
     * subscriber that starts collecting later does not see earlier signals.
     */
    private val _featureSearchComplete = MutableSharedFlow<Boolean>()
    val featureSearchComplete: SharedFlow<Boolean> = _featureSearchComplete.asSharedFlow()

    private fun resetFeatureItems() {
        _featureItemsByLayerName.update {
            emptyMap()
        }
    }

    override fun updateFeatureItemsByLayerName(
        searchText: String,
        featureItemByLayerName: Map<String, List<FeatureItem>>
    ) {
        // A search for "abc" after one for "ab" leaves only the "abc" entry, because the map is
        // replaced rather than merged.
        _featureItemsByLayerName.value = mapOf(searchText to featureItemByLayerName)
    }

    override suspend fun resetFeatureItemsSearchComplete() {
        // False is emitted before the results are cleared, so a collector reacting to false may
        // still read the previous search's map.
        _featureSearchComplete.emit(false)
        resetFeatureItems()
    }

    override suspend fun searchComplete() {
        _featureSearchComplete.emit(true)
    }

    suspend fun searchAsset(
        searchText: String,
        online: Boolean = true
    ) {
        // The isActive checks below read this block's job, so cancelling the caller stops the
        // search at the next check and still publishes an empty result.
        withContext(Dispatchers.Default) {
            // Create a new search result list
            val queryResultFeatures = mutableListOf<FeatureItem>()

            resetFeatureItemsSearchComplete()

            if (!isActive) {
                info("SearchManager: searchAsset() - Search cancelled")
                updateFeatureItemsByLayerName(searchText, emptyMap())
                searchComplete()
                return@withContext
            }

            // Create a map to store the layer URLs (online) or layer ids (offline) and their corresponding queries
            val layerQueryMap = mutableMapOf<String, String>()

            // A layer is skipped when its lookup, its URL or its search definition is null; the
            // URL must exist even offline, where only the layer id is used as the key.
            val allLayerIds = mapRepository.mapHelperInterface.getLayerIdsOrTableNames()
            allLayerIds.forEach { layerId ->
                val currentLayer = mapRepository.getMapLayerByWebMapId(layerId)
                currentLayer?.let { mapLayer ->
                    mapRepository.getLayerUrl(mapLayer)?.let { url ->
                        mapLayer.searchdefinitionjson?.let { searchDefinitionJson ->
                            // Get the searchable fields
                            val searchableFields: List<Field> = Json.decodeFromString(
                                ListSerializer(Field.serializer()),
                                searchDefinitionJson,
                            )
                            // Construct the where clause for all searchable fields
                            val whereClause = searchableFields.joinToString(" OR ") { field ->
                                val searchValue = convertSearchTextToFieldDataType(
                                    searchText,
                                    field.type,
                                )
                                // Single quotes are doubled so the value stays inside its SQL literal
                                val escapedValue = searchValue.toString().replace("'", "''")
                                // Only the exact string "true" selects equality. For a string
                                // field named NAME and the text O'Hara, any other value gives NAME
                                // LIKE '%O''Hara%'.
                                if (field.exactMatch == "true") {
                                    "${field.name} = '$escapedValue'"
                                } else {
                                    "${field.name} LIKE '%$escapedValue%'"
                                }
                            }
                            // Add the layer URL (online) or layer id (offline) and query to the map
                            if (online) {
                                // Layers that share a URL overwrite each other's clause, so only
                                // the last one processed is queried.
                                layerQueryMap[url] = whereClause
                            } else {
                                layerQueryMap[layerId] = whereClause
                            }
                        }
                    }
                }
            }

            if (!isActive) {
                info("SearchManager: searchAsset() - Search cancelled -- not querying the features")
                updateFeatureItemsByLayerName(searchText, emptyMap())
                searchComplete()
                return@withContext
            }

            // Perform the search based on online or offline mode
            val features = if (online) {
                mapRepository.mapHelperInterface.queryOnlineLayersByWhereClause(layerQueryMap)
            } else {
                mapRepository.mapHelperInterface.queryOfflineFeatureByWhereClause(layerQueryMap)
            }

            if (!isActive) {
                info("SearchManager: searchAsset() - Search cancelled -- not updating the result")
                updateFeatureItemsByLayerName(searchText, emptyMap())
                searchComplete()
                return@withContext
            }

            if (features.isNotEmpty()) {
                queryResultFeatures.addAll(features)
                updateFeatureItemsByLayerName(
                    searchText,
                    queryResultFeatures
                        .filter { it.layerName != null }
                        .groupBy { it.layerName!! }
                )
                searchComplete()
            } else {
                updateFeatureItemsByLayerName(searchText, emptyMap())
                searchComplete()
            }
        }
    }

    /**
     * Non-numeric text for a numeric field is kept as the text itself.
     * Doubles are re-rendered: text 5 on esriFieldTypeDouble becomes '5.0' in the clause.
     */
    private fun convertSearchTextToFieldDataType(searchText: String, fieldType: String): Any {
        // Integer text is parsed and then stringified by the caller, so text 007 on
        // esriFieldTypeInteger appears as '7' in the clause.
        return when (fieldType) {
            "esriFieldTypeString" -> searchText
            "esriFieldTypeInteger" -> searchText.toLongOrNull() ?: searchText
            "esriFieldTypeSmallInteger" -> searchText.toIntOrNull() ?: searchText
            "esriFieldTypeDouble" -> searchText.toDoubleOrNull() ?: searchText
            else -> searchText
        }
    }
}
