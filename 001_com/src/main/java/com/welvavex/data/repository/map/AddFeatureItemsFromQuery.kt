/*
 * Drains a feature query future into a caller-supplied list, turning each returned feature into a
 * FeatureItem with the helper's convertFeatureToFeatureItem.
 */
package com.welvavex.data.repository.map

import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.data.FeatureQueryResult
import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable
import com.welvavex.data.FeatureItem

/**
 * Adds [FeatureItem]'s from the query of [geodatabaseFeatureTable] into [featureItems].
 */
private suspend fun DesktopMapHelper.addFeatureItemsFromQuery(
    queryResult: ListenableFuture<FeatureQueryResult>?,
    geodatabaseFeatureTable: FeatureTable,
    featureItems: MutableList<FeatureItem>
) {
    // A null future adds nothing; otherwise get() waits for the query to finish and passes any
    // failure on to the caller.
    queryResult?.get()?.let {
        for (feature in it) {
            featureItems.add(
                convertFeatureToFeatureItem(
                    geodatabaseFeatureTable as GeodatabaseFeatureTable,
                    feature
                )
            )
        }
    }
}
