/*
 * Declares search operations as four suspending calls plus one non-suspending update taking search
 * text and a query result state.
 */
package com.welvavex.data.repository.map

import com.welvavex.data.QueryResultState

interface SearchManagerInterface {

    suspend fun resetFeatureItemsSearchComplete()

    suspend fun searchComplete()

    suspend fun clearCache()

    suspend fun resetClearCache()

    fun updateFeatureItemsByLayerName(searchText: String, featureItemByLayerName: QueryResultState)

}
