/*
 * Names the kinds of map layer, from base maps to geoprocessing services.
 */
package com.welvavex.data.repository.map

enum class MapLayerType {
    Base,
    WorkOrderDetail,
    DomainItem,
    WorkOrderForm,
    ASSET,
    TABLE,
    PressureHeatMap,
    FeatureCollection,
    GeoprocessingService,
    Entity
}
