/*
 * Blocks on an optional query of an offline geodatabase table and appends each returned feature to
 * the caller's list as a FeatureItem. A null future or null result adds nothing, and query
 * exceptions are not caught here, so they reach the caller.
 */
package com.welvavex.data.repository.map

import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.data.FeatureQueryResult
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable
import com.welvavex.data.FeatureItem

internal fun queryFeaturesAtGeometry(resultFuture: ListenableFuture<FeatureQueryResult>?,
                                     offlineFeatureTable: GeodatabaseFeatureTable,
                                     featureItems: MutableList<FeatureItem>){
    // Process the result if available
    resultFuture?.get()?.let { result ->
        result.forEach { feature ->
            val featureItem = feature.convertToFeatureItem(offlineFeatureTable)
            featureItems.add(featureItem)
        }
    }
}
