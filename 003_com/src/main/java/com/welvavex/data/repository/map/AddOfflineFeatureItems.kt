/*
 * Turns the features of a finished query into FeatureItems and appends them to the caller's list.
 * When a map layer is given, each feature's entity UID is first resolved from its subtype and
 * asset type values.
 */
package com.welvavex.data.repository.map

import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.data.ArcGISFeatureTable
import com.esri.arcgisruntime.data.FeatureQueryResult
import com.esri.arcgisruntime.data.FeatureTable
import com.welvavex.data.FeatureItem
import tables.map.MapLayer

internal fun addOfflineFeatureItems(
    result: ListenableFuture<FeatureQueryResult>?,
    mapLayer: MapLayer?,
    featureTable: FeatureTable?,
    getEntityUidFieldForFeature: (Any?, Any?, MapLayer?) -> String?,
    featureItems: MutableList<FeatureItem>,
) {
    // get() blocks until the query completes; a null future or a null result adds nothing to the
    // list.
    result?.get()?.forEach { feature ->
        val entityUidFieldValue =
            mapLayer?.let {
                val typeFieldName =
                    (feature.featureTable as? ArcGISFeatureTable)?.typeIdField ?: ""
                val featureSubtypeValue = feature.getRawAttributeValue(typeFieldName)
                val featureAssetTypeValue = feature.getAssetTypeAttributeValue()
                // The caller's lookup picks which attribute holds the entity UID for this subtype
                // and asset type pair on this layer.
                val entityUidField =
                    getEntityUidFieldForFeature(
                        featureSubtypeValue,
                        featureAssetTypeValue,
                        it,
                    )
                val entityUidFieldValue =
                    feature.getAttributeDescription(entityUidField ?: "")
                entityUidFieldValue
            }
        val item =
            feature.convertToFeatureItem(
                featureTable as ArcGISFeatureTable,
                entityUidFieldValue = entityUidFieldValue?.toString(),
            )
        featureItems.add(item)
    }
}
