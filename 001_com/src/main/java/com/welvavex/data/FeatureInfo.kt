/*
 * Describes one kind of map feature and, during construction, fills in a map layer selection that
 * has no map layer by swapping in the cached selection with the same id for its application.
 * toString then names the layer's type and the layer.
 */
package com.welvavex.data

import com.esri.core.geometry.Geometry
import com.welvavex.data.cache.ConfigCache
import com.welvavex.data.repository.map.MapLayerSelectionDomainModel
import com.welvavex.data.repository.map.getMapLayerType
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

data class FeatureInfo(
    var mapLayerSelection: MapLayerSelectionDomainModel?,
    var editable: Boolean,
    var description: String,
    var displayName: String,
    var geometryType: Geometry.Type?,
    var geometryFieldName: String,
    var allowAttachments: Boolean,
    var displayAttributeNames: Set<String>,
    var lastUpdatedFieldName: String? = null
): KoinComponent
{
    init {
        // Koin resolves this lazily, so the cache is only fetched when a selection without a map
        // layer needs the lookup.
        val configCache: ConfigCache by inject()

        // A null selection stops construction with a RuntimeException, so once init returns the
        // property holds a selection.
        if (mapLayerSelection == null) {
            throw RuntimeException("mapLayerSelection must be provided")
        } else {
            var tempMapLayerSelection: MapLayerSelectionDomainModel? = mapLayerSelection
            val mapLayerSelection1 = mapLayerSelection
            // Without a map layer, look up the full selection for this application in the cache
            if (mapLayerSelection1?.maplayer == null) {
                val mapLayerSelectionCache = configCache.mapLayerSelectionByApplicationCache
                val mapLayerSelection2 = mapLayerSelection!!
                val myMapLayerSelections =
                    mapLayerSelectionCache.get(mapLayerSelection2.applicationId) as List<MapLayerSelectionDomainModel>?
                myMapLayerSelections?.forEach { myMapLayerSelection ->
                    if (myMapLayerSelection.id == mapLayerSelection?.id) {
                        tempMapLayerSelection = myMapLayerSelection
                    }
                }
            }

            mapLayerSelection = tempMapLayerSelection
        }
    }

    override fun toString(): String {
        return "${mapLayerSelection?.maplayer?.let { it.getMapLayerType() }} feature from layer ${mapLayerSelection?.maplayer?.toString()}"
    }

}
