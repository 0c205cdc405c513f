// Stand-in for the layers of the ArcGIS Runtime map engine (com.esri.arcgisruntime.layers: Layer,
// FeatureLayer), which is not served. The stand-in draws nothing; a layer names its content and
// a feature layer gives access to its feature table.
package com.esri.arcgisruntime.layers

import com.esri.arcgisruntime.data.FeatureTable
import com.esri.arcgisruntime.loadable.LoadableBase

abstract class Layer internal constructor(name: String) : LoadableBase() {
    var name: String = name
    var id: String = ""
    var isVisible: Boolean = true
}

class FeatureLayer(val featureTable: FeatureTable) : Layer(featureTable.tableName) {
    init {
        featureTable.featureLayer = this
    }

    override fun onLoad() {
        featureTable.loadAsync()
        featureTable.loadError?.let { throw it }
    }
}
