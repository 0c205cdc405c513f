// Stand-in for ArcGISMap and MobileMapPackage of the ArcGIS Runtime map engine
// (com.esri.arcgisruntime.mapping), which is not served. The stand-in renders nothing and reads
// no web map: a map holds the layers and tables that are put in it.
package com.esri.arcgisruntime.mapping

import com.esri.arcgisruntime.ArcGISRuntimeException
import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.layers.Layer
import com.esri.arcgisruntime.loadable.LoadableBase
import com.esri.arcgisruntime.portal.PortalItem

class ArcGISMap() : LoadableBase() {
    var item: PortalItem? = null
        private set

    val operationalLayers: MutableList<Layer> = mutableListOf()
    val tables: MutableList<FeatureTable> = mutableListOf()

    constructor(portalItem: PortalItem) : this() {
        item = portalItem
    }

    override fun onLoad() {
        item?.let { portalItem ->
            portalItem.loadAsync()
            portalItem.loadError?.let { throw it }
        }
    }
}

/** A downloaded map package folder; its maps are the ones it was written with in this run. */
class MobileMapPackage(val path: String) : LoadableBase() {
    val maps: MutableList<ArcGISMap> = mutableListOf()

    override fun onLoad() {
        if (!java.io.File(path).exists()) {
            throw ArcGISRuntimeException(22, "Mobile map package not found", "No mobile map package at $path")
        }
    }

    fun close() {}
}
