/*
 * Declares how a search publishes results per search text and signals reset and completion through
 * suspending calls.
 */
package com.welvavex.data.repository.map

import com.welvavex.data.FeatureItem

interface SearchManagerInterface {
    fun updateFeatureItemsByLayerName(searchText: String, featureItemByLayerName: Map<String, List<FeatureItem>>)
    suspend fun resetFeatureItemsSearchComplete()
    suspend fun searchComplete()
}
