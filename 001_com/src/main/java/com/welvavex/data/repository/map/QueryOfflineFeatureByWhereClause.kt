/*
 * Blocks on an optional feature query and appends one FeatureItem per result feature to the
 * caller's list, each tagged with an entity uid value. The getEntityUidFieldForFeature callback
 * picks a field name from the feature's type id value, its ASSETTYPE value and the map layer. The
 * item then takes that field's attribute description as its uid.
 */
package com.welvavex.data.repository.map

import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.data.ArcGISFeatureTable
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.FeatureQueryResult
import com.esri.arcgisruntime.data.FeatureTable
import com.welvavex.data.FeatureItem
import tables.map.MapLayer

internal fun queryOfflineFeatureByWhereClause(resultFuture: ListenableFuture<FeatureQueryResult>?,
                                              mapLayer: MapLayer?,
                                              featureTable: FeatureTable?,
                                              getEntityUidFieldForFeature: (
                                                  Any?,
                                                  Any?,
                                                  MapLayer?
                                              ) -> String?,
                                              featureItems: MutableList<FeatureItem>) {
    resultFuture?.get()?.let { result ->
        result.forEach { feature: Feature ->
            val entityFeatureId = mapLayer?.let { field ->
                val awsMapFeatureId =   feature.getRawAttributeValue((feature.featureTable as? ArcGISFeatureTable)?.typeIdField ?: "")
                val assetTypeId = feature.getRawAttributeValue("ASSETTYPE")
                val code = getEntityUidFieldForFeature.invoke((awsMapFeatureId), assetTypeId, field)
                // If the callback returns null, the description is looked up under an empty field
                // name.
                feature.getAttributeDescription(
                    code ?: ""
                )
            }
            // featureTable must be a non-null ArcGISFeatureTable because it is cast without a
            // check; the uid reaches the item through toString.
            val item = feature.convertToFeatureItem(featureTable as ArcGISFeatureTable, entityUidFieldValue = entityFeatureId?.toString())
            featureItems.add(item)
        }
    }
}
