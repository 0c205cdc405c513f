/*
 * Bundles a MapService, a MapLayer and a list of MapLayerSelection rows. The companion holds the
 * ids for the activity map service and layer as var, so any code can reassign them.
 */
package com.welvavex.data.sync.ebuildersync

import tables.map.MapLayer
import tables.map.MapLayerSelection
import tables.map.MapService

class EbuilderMapLayerInfo(
    val mapService: MapService,
    val mapLayer: MapLayer,
    val mapLayerSelections: List<MapLayerSelection>,
) {
    companion object {
        var activityMapServiceId = "ACTIVITY_MAP_SERVICE"
        var activityMapLayerId = "ACTIVITY_MAP_LAYER"
    }
}
