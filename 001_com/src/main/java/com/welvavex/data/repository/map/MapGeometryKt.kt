/*
 * Converts a MapGeometry into a PositionMetaData holding one point instance marked as digitised.
 * The point is taken from the geometry: a point gives itself, a line gives its end, and a polyline
 * or polygon gives its last vertex. Any other type, or a polyline or polygon with no vertices,
 * gives (0.0, 0.0). The instance stores that point as both x/y and raw x/y, together with the
 * spatial reference id. The metadata also keeps the whole geometry as the SRID;WKT string from
 * formatJsonGeometry.
 */
@file:JvmName("MapGeometryKt")

package com.welvavex.data.repository.map

import com.esri.core.geometry.Geometry
import com.esri.core.geometry.Line
import com.esri.core.geometry.Point
import com.esri.core.geometry.Polygon
import com.esri.core.geometry.Polyline
import com.welvavex.data.repository.PositionMetaData
import com.welvavex.data.repository.PositionMetadataInstance

fun MapGeometry.toPositionMetaDataOfPointType():PositionMetaData{
    val positionMetaData = PositionMetaData();
    val instance = PositionMetadataInstance()
    instance.source = "DIGITISED"
    instance.fixType = null
    val (x : Double?, y : Double?) =
        when (geometry.type){
            Geometry.Type.Point -> {
                val point = geometry as Point?
                Pair(point?.x, point?.y)
            }
            Geometry.Type.Polyline -> {
                val polyline = geometry as Polyline?
                if (polyline != null && polyline.pointCount > 0 ) {
                    // Example: a polyline with 3 vertices reads getPoint(2), its last vertex.
                    val lastPoint = polyline.getPoint(polyline.pointCount - 1)
                    Pair(lastPoint?.x, lastPoint?.y)
                } else {
                    //todo decide if null or a repacement value
                    Pair(0.0,0.0)
                }
            }
            Geometry.Type.Line -> {
                val line = geometry as Line?
                Pair(line?.endX, line?.endY)
            }
            Geometry.Type.Polygon -> {
                val polygon = geometry as Polygon?
                if (polygon != null && polygon.pointCount > 0) {
                    val lastPoint = polygon.getPoint(polygon.pointCount - 1)
                    Pair(lastPoint?.x, lastPoint?.y)
                } else {
                    //todo decide if null or a repacement value
                    Pair(0.0,0.0)
                }
            }
            else -> {
                //todo decide if null or a repacement value
                Pair(0.0,0.0)
            }
        }

    instance.x = x ?: 0.0
    instance.y = y ?: 0.0
    instance.rawX = x ?: 0.0
    instance.rawY = y ?: 0.0

    instance.spatialReference = spatialReference.id

    // Web Mercator ids such as 102100 or 102113 are written as 3857 in this string.
    positionMetaData.geometry = formatJsonGeometry()
    positionMetaData.data = mutableListOf(instance)

    return positionMetaData;
}
