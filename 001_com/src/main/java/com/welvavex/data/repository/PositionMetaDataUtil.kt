package com.welvavex.data.repository

import com.esri.arcgisruntime.geometry.AreaUnit
import com.esri.arcgisruntime.geometry.AreaUnitId
import com.esri.arcgisruntime.geometry.GeodeticCurveType
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.LinearUnit
import com.esri.arcgisruntime.geometry.LinearUnitId
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.Polygon
import com.esri.arcgisruntime.geometry.Polyline
import com.welvavex.data.repository.map.DesktopMapGeometry
import com.welvavex.data.repository.map.MapGeometry
import com.welvavex.location.getDistanceText
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

/**
 * Create the summary text for the position based on its area, length etc
 */
fun getDisplayTextForGeometry(geometry: MapGeometry?, isUseMetricUnits: Boolean): String {
    // This stays empty for a null input, a non-desktop geometry, a missing native geometry or an
    // unhandled geometry type.
    var locationName = ""
    val desktopMapGeometry = geometry as? DesktopMapGeometry
    desktopMapGeometry?.nativeGeometry?.let {
        locationName = when {
            it is Point -> {
                // A geographic reference prints latitude (y) before longitude (x). Otherwise x, y
                // and the unit abbreviation are printed, and the abbreviation is empty when there
                // is no reference.
                val positionPointSummaryLatLong = it.spatialReference?.let { spatialRef ->
                    if (spatialRef.isGeographic) SharedRes.strings.position_point_summary_latlong.text(
                        it.y,
                        it.x
                    ) else null
                }
                positionPointSummaryLatLong ?: SharedRes.strings.position_point_summary_xy.text(
                    it.x,
                    it.y,
                    it.spatialReference?.unit?.abbreviation ?: ""
                )
            }
            it is Polyline -> {
                // Meters are the default. A projected reference with a linear unit overrides it;
                // the length measured in that unit is turned into meters for the formatter.
                var linearUnit = LinearUnit(LinearUnitId.METERS)
                if (it.spatialReference?.isProjected == true) {
                    (it.spatialReference?.unit as? LinearUnit)?.apply { linearUnit = this }
                }
                val length = linearUnit.toMeters(GeometryEngine.lengthGeodetic(it, linearUnit, GeodeticCurveType.GEODESIC))
                SharedRes.strings.position_line_summary.text(getDistanceText(length, isUseMetricUnits, -1, true, true))
            }
            it is Polygon -> {
                // Use square meter unit if the app is in Metric unit, square feet otherwise.
                val areaUnit = if (isUseMetricUnits) AreaUnit(AreaUnitId.SQUARE_METERS) else AreaUnit(AreaUnitId.SQUARE_FEET)
                // This is the geodesic area in the chosen unit. For example, a 100 m square gives
                // about 10000 square meters, or about 107639 square feet.
                val area = GeometryEngine.areaGeodetic(it, areaUnit, GeodeticCurveType.GEODESIC)
                SharedRes.strings.position_area_summary.text(area, areaUnit.abbreviation)
            }
            else -> ""
        }
    }
    return locationName
}
