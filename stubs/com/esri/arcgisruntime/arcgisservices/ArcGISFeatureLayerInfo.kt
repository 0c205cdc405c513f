// Stand-in for ArcGISFeatureLayerInfo of the ArcGIS Runtime map engine
// (com.esri.arcgisruntime.arcgisservices), which is not served: the service metadata of a
// feature layer or table.
package com.esri.arcgisruntime.arcgisservices

class ArcGISFeatureLayerInfo internal constructor(
    val serviceLayerName: String?,
    val displayFieldName: String?,
    val objectIdFieldName: String?,
    val serviceLayerId: Long,
)
