/*
 * Turns a map geometry into position metadata carrying one digitised point taken from that
 * geometry, and maps numeric geometry short codes to ArcGIS geometry types.
 */
package com.welvavex.data.repository.map

import com.esri.core.geometry.Geometry
import com.esri.core.geometry.Line
import com.esri.core.geometry.Point
import com.esri.core.geometry.Polygon
import com.esri.core.geometry.Polyline
import com.welvavex.data.repository.PositionMetaData
import com.welvavex.data.repository.PositionMetadataInstance
import com.welvavex.unity.api.model.GeometryTypeShortCode

/**
 * Supports conversion of an ArcGis Geometry object to a PositionMetaData object.
 */
fun MapGeometry.toPositionMetaDataOfPointType(): PositionMetaData {
    val digitalPoint = PositionMetadataInstance()
    digitalPoint.source = "DIGITISED"
    digitalPoint.fixType = null
    // For polylines and polygons the last point of the geometry is used.
    val (x, y) = when (geometry?.type) {
        Geometry.Type.Point -> {
            val point = geometry as Point?
            Pair(point?.x, point?.y)
        }
        Geometry.Type.Polyline -> {
            val polyline = geometry as Polyline?
            if (polyline?.pointCount != null && polyline.pointCount > 0) {
                val point = polyline.getPoint(polyline.pointCount - 1)
                Pair(point?.x, point?.y)
            } else {
                Pair(0.0, 0.0)
            }
        }
        Geometry.Type.Line -> {
            val line = geometry as Line?
            Pair(line?.endX, line?.endY)
        }
        Geometry.Type.Polygon -> {
            val polygon = geometry as Polygon?
            if (polygon?.pointCount != null && polygon.pointCount > 0) {
                val point = polygon.getPoint(polygon.pointCount - 1)
                Pair(point?.x, point?.y)
            } else {
                Pair(0.0, 0.0)
            }
        }
        else -> Pair(0.0, 0.0)
    }

    // A coordinate left null by a null cast becomes 0.0, and the raw coordinates are set equal to
    // x and y.
    digitalPoint.x = x ?: 0.0
    digitalPoint.y = y ?: 0.0
    digitalPoint.rawX = x ?: 0.0
    digitalPoint.rawY = y ?: 0.0
    digitalPoint.spatialReference = spatialReference.id

    // The full geometry is kept as JSON next to the single derived point, so line and area shapes
    // are preserved.
    return PositionMetaData().apply {
        geometry = formatJsonGeometry()
        data = mutableListOf(digitalPoint)
    }
}

/**
 * Unknown codes default to Point, and the LINE code maps to Polyline rather than the two-point
 * Line type.
 */
fun Int.toGeometryType(): Geometry.Type {
    return when (this) {
        GeometryTypeShortCode.PNT.code -> Geometry.Type.Point
        GeometryTypeShortCode.PYGN.code -> Geometry.Type.Polygon
        GeometryTypeShortCode.LINE.code -> Geometry.Type.Polyline
        else -> Geometry.Type.Point
    }
}
