/*
 * Kinds of layer a map can hold, from the base map to application layers.
 */
package com.welvavex.data.repository.map

enum class MapLayerType {
    Base, //index 0
    WorkOrderDetail,
    DomainItem,
    WorkOrderForm,
    ASSET,
    TABLE,
    PressureHeatMap,
    FeatureCollection,
    GeoprocessingService,
    Entity,
    Application,
}
