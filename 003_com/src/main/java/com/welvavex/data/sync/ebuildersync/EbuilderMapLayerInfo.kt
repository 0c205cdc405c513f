/*
 * Holds one map service, one of its layers and the layer's selections. The companion keeps four
 * mutable identifier strings for application and activity map services and layers.
 */
package com.welvavex.data.sync.ebuildersync

import tables.map.MapLayer
import tables.map.MapLayerSelection
import tables.map.MapService

class EbuilderMapLayerInfo(
    val mapService: MapService,
    val mapLayer: MapLayer,
    val mapLayerSelections: List<MapLayerSelection>
) {
    companion object {
        var applicationMapServiceId = "APPLICATION_MAP_SERVICE"
        var applicationMapLayerId = "APPLICATION_MAP_LAYER"
        var activityMapServiceId = "ACTIVITY_MAP_SERVICE"
        var activityMapLayerId = "ACTIVITY_MAP_LAYER"
    }
}
