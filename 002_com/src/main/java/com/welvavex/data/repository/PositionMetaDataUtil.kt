/*
 * Turns a map geometry into a one-line localized summary: coordinates for a point, geodesic length
 * for a polyline, geodesic area for a polygon. Only a DesktopMapGeometry carrying a native
 * geometry is summarized. Length goes through the shared distance formatter with the metric flag,
 * while area is formatted directly in square meters or square feet.
 */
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
 * Builds a short summary text for a point (coordinates), line (geodesic length) or polygon (geodesic area).
 */
fun getDisplayTextForGeometry(geometry: MapGeometry?, isUseMetricUnits: Boolean): String {
    // A null argument, or any MapGeometry that is not a DesktopMapGeometry, ends at the
    // empty-string return below.
    val geo = geometry as? DesktopMapGeometry
    if (geo?.nativeGeometry == null) {
        return ""
    }
    var returnText = ""
    val nativeGeometry = geo.nativeGeometry
    when (nativeGeometry) {
        is Point -> {
            // Geographic references hold latitude in y and longitude in x, so y goes first;
            // projected ones pass x, y and the unit abbreviation, or an empty string when no unit
            // is known.
            if (nativeGeometry.spatialReference?.isGeographic == true) {
                returnText = text(
                    SharedRes.strings.position_point_summary_latlong,
                    nativeGeometry.y,
                    nativeGeometry.x
                )
            } else {
                returnText = text(
                    SharedRes.strings.position_point_summary_xy,
                    nativeGeometry.x,
                    nativeGeometry.y,
                    nativeGeometry.spatialReference?.unit?.abbreviation ?: ""
                )
            }
        }
        is Polyline -> {
            // Length is measured in meters unless the reference is projected with a linear unit,
            // in which case that unit is used and the length turned into meters for the formatter.
            var lengthUnit: LinearUnit = LinearUnit(LinearUnitId.METERS)
            if (nativeGeometry.spatialReference?.isProjected == true && (nativeGeometry.spatialReference?.unit is LinearUnit) == true ) {
                lengthUnit = nativeGeometry.spatialReference?.unit as LinearUnit
            }
            // A length of 1000 in a foot-based reference becomes 304.8 meters here.
            val length = lengthUnit.toMeters(GeometryEngine.lengthGeodetic(nativeGeometry,lengthUnit, GeodeticCurveType.GEODESIC))
            returnText = text(SharedRes.strings.position_line_summary, getDistanceText(length, isUseMetricUnits, -1, true, true))
        }
        is Polygon -> {
            // The area unit follows only the metric flag, never the spatial reference, and the
            // unrounded value goes straight into the string.
            val areaUnit = AreaUnit(
                if (isUseMetricUnits) {
                    AreaUnitId.SQUARE_METERS
                } else {
                    AreaUnitId.SQUARE_FEET
                }
            )
            val area =
                GeometryEngine.areaGeodetic(nativeGeometry, areaUnit, GeodeticCurveType.GEODESIC)
            returnText = text(SharedRes.strings.position_area_summary, area, areaUnit.abbreviation)
        }
    }
    // Any other geometry type skips every branch and returns the empty string.
    return returnText
}
