/*
 * Suspending contract for feature searches: callers signal completion, clear and reset a cache,
 * rerun the saved query, and push per-layer results for search text.
 */
package com.welvavex.data.repository.map

import com.welvavex.data.QueryResultState

interface SearchManagerInterface {
    suspend fun resetFeatureItemsSearchComplete()
    suspend fun searchComplete()

    suspend fun clearCache()

    suspend fun resetClearCache()

    suspend fun reApplySavedQuerySearch(showProgressDialog: Boolean = false)

    fun updateFeatureItemsByLayerName(searchText: String, featureItemByLayerName: QueryResultState)
}
