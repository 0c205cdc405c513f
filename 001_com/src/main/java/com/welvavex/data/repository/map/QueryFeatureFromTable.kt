/*
 * Waits for a feature query future and returns its result, or null when the future is null.
 */
package com.welvavex.data.repository.map

import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.data.FeatureQueryResult

private suspend fun queryFeatureFromTable(feature: ListenableFuture<FeatureQueryResult>?): FeatureQueryResult? {
    return feature?.get()
}
