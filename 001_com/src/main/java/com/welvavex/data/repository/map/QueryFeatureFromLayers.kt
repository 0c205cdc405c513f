/*
 * Waits on an optional feature query and returns its result, or null when the future is null or
 * the query throws.
 */
package com.welvavex.data.repository.map

import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.data.FeatureQueryResult
import com.welvavex.kmp.util.errorLog

internal fun QueryFeatureFromLayers(
    feature: ListenableFuture<FeatureQueryResult>?
): FeatureQueryResult? {
     return try {
        feature?.get()
    } catch (e: Exception) {
         errorLog("Query Feature failed: $e", e)
        null
    }
}
