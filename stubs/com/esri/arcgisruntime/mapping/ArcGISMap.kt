// Stand-in for ArcGISMap and MobileMapPackage of the ArcGIS Runtime map engine
// (com.esri.arcgisruntime.mapping), which is not served. The stand-in renders nothing: a map of a
// portal item takes the feature layers and tables of the web map that the item holds; any other
// map holds the layers and tables that are put in it.
package com.esri.arcgisruntime.mapping

import com.esri.arcgisruntime.ArcGISRuntimeException
import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.layers.FeatureLayer
import com.esri.arcgisruntime.layers.Layer
import com.esri.arcgisruntime.loadable.LoadableBase
import com.esri.arcgisruntime.portal.PortalItem
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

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
            val data = portalItem.fetchData()
            fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.content
            operationalLayers.clear()
            tables.clear()
            (data["operationalLayers"] as? JsonArray)?.filterIsInstance<JsonObject>()
                ?.filter { it.text("layerType") == "ArcGISFeatureLayer" && it.text("url") != null }
                ?.forEach { layer ->
                    operationalLayers += FeatureLayer(ServiceFeatureTable(layer.text("url")!!)).apply {
                        id = layer.text("id") ?: ""
                        layer.text("title")?.let { name = it }
                        isVisible = layer.text("visibility") != "false"
                    }
                }
            (data["tables"] as? JsonArray)?.filterIsInstance<JsonObject>()?.mapNotNull { it.text("url") }
                ?.forEach { tables += ServiceFeatureTable(it) }
        }
    }
}

/** A downloaded map package folder; its maps are the ones it was written with in this run. */
class MobileMapPackage(val path: String) : LoadableBase() {
    val maps: MutableList<ArcGISMap> = mutableListOf()

    /**
     * Only checks that the path exists, where the engine reads the maps from the package itself.
     */
    override fun onLoad() {
        if (!java.io.File(path).exists()) {
            throw ArcGISRuntimeException(22, "Mobile map package not found", "No mobile map package at $path")
        }
    }

    fun close() {}
}
