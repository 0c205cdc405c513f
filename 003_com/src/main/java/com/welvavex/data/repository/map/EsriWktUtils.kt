package com.welvavex.data.repository.map

import com.esri.arcgisruntime.geometry.EnvelopeBuilder
import com.esri.arcgisruntime.geometry.MultipartBuilder
import com.esri.arcgisruntime.geometry.MultipointBuilder
import com.esri.arcgisruntime.geometry.PolygonBuilder
import com.esri.arcgisruntime.geometry.PolylineBuilder
import com.esri.core.geometry.Envelope
import com.esri.core.geometry.Geometry
import com.esri.core.geometry.MultiPath
import com.esri.core.geometry.MultiPoint
import com.esri.core.geometry.Point
import com.esri.core.geometry.Polygon
import com.esri.core.geometry.Polyline
import com.esri.core.geometry.SpatialReference
import com.welvavex.kmp.util.errorLog
import com.esri.arcgisruntime.geometry.Envelope as EsriEnvelope
import com.esri.arcgisruntime.geometry.Geometry as EsriGeometry
import com.esri.arcgisruntime.geometry.GeometryType as EsriGeometryType
import com.esri.arcgisruntime.geometry.Multipart as EsriMultipart
import com.esri.arcgisruntime.geometry.Multipoint as EsriMultiPoint
import com.esri.arcgisruntime.geometry.Part as EsriPart
import com.esri.arcgisruntime.geometry.Point as EsriPoint
import com.esri.arcgisruntime.geometry.Polygon as EsriPolygon
import com.esri.arcgisruntime.geometry.Polyline as EsriPolyline
import com.esri.arcgisruntime.geometry.SpatialReference as EsriSpatialReference

/**
 * Used to convert between Esri Editor API objects and Esri Android API objects.
 *
 */
object EsriWktUtils {

    /**
     * Converts an Esri Editor API Geometry object into an EsriAndroid API Geometry object.
     *
     * @param oldGeometry The Esri Editor API Geometry object
     * @param spatialReference The SpatialReference property of the Geometry
     * @return The converted EsriAndroid API Geometry object
     */
    @JvmStatic
    fun convert(oldGeometry: Geometry?, spatialReference: SpatialReference?): EsriGeometry? {
        // Return null value since there is no value to be converted
        if (oldGeometry == null) {
            // A null input always gives a null result, with nothing logged.
            return null
        }

        // Each check smart-casts oldGeometry, so the call below resolves to the type-specific
        // overload rather than back to this method; dropping a check sends that type to the error
        // log.
        if (oldGeometry is Point) {
            return convert(oldGeometry, spatialReference)
        }

        if (oldGeometry is Envelope) {
            return convert(oldGeometry, spatialReference)
        }

        if (oldGeometry is MultiPoint) {
            return convert(oldGeometry, spatialReference)
        }

        if (oldGeometry is Polyline) {
            return convert(oldGeometry, spatialReference)
        }

        if (oldGeometry is Polygon) {
            return convert(oldGeometry, spatialReference)
        }

        // If we get here, then we were unable to convert the geometry object
        errorLog("Cannot convert geometry with unexpected type: ${oldGeometry.javaClass}")
        // Geometry types without a branch above are logged and come back as null rather than
        // throwing.
        return null
    }

    /**
     * Converts an EsriAndroid API GeometryType enum into an Esri Editor API Geometry Type
     * enum.
     *
     * @param oldType The EsriAndroid API GeometryType enum value
     * @return The converted Esri Editor API Geometry Type enum value
     */
    @JvmStatic
    fun convert(oldType: EsriGeometryType?): Geometry.Type {
        // A null oldType falls to the else branch and yields Unknown.
        return when (oldType) {
            EsriGeometryType.POINT -> Geometry.Type.Point
            EsriGeometryType.ENVELOPE -> Geometry.Type.Envelope
            EsriGeometryType.MULTIPOINT -> Geometry.Type.MultiPoint
            EsriGeometryType.POLYLINE -> Geometry.Type.Polyline
            EsriGeometryType.POLYGON -> Geometry.Type.Polygon
            EsriGeometryType.UNKNOWN -> Geometry.Type.Unknown
            else -> Geometry.Type.Unknown
        }
    }

    /**
     * Converts an Esri Editor Geometry Type enum into an EsriAndroid API Geometry Type
     * enum.
     *
     * @param oldType The Esri Editor API Geometry Type enum value
     * @return The converted EsriAndroid API GeometryType enum value
     */
    @JvmStatic
    fun convert(oldType: Geometry.Type?): EsriGeometryType {
        // A null oldType falls to the else branch and yields UNKNOWN.
        return when (oldType) {
            Geometry.Type.Point -> EsriGeometryType.POINT
            Geometry.Type.Envelope -> EsriGeometryType.ENVELOPE
            Geometry.Type.MultiPoint -> EsriGeometryType.MULTIPOINT
            // Both Line and Polyline map to POLYLINE, and POLYLINE maps back to Polyline, so a
            // Line does not round-trip as Line.
            Geometry.Type.Polyline, Geometry.Type.Line -> EsriGeometryType.POLYLINE
            Geometry.Type.Polygon -> EsriGeometryType.POLYGON
            Geometry.Type.Unknown -> EsriGeometryType.UNKNOWN
            else -> EsriGeometryType.UNKNOWN
        }
    }

    /**
     * Converts an Esri Editor API Point object into an EsriAndroid API Point object.
     *
     * @param oldPoint The Esri Editor API Point object
     * @param spatialReference The SpatialReference property of the point object
     * @return The converted EsriAndroid API Point object
     */
    private fun convert(oldPoint: Point?, spatialReference: SpatialReference?): EsriPoint? {
        return when {
            oldPoint == null -> null
            !oldPoint.hasZ() -> EsriPoint(oldPoint.x, oldPoint.y, convert(spatialReference))
            else -> EsriPoint(oldPoint.x, oldPoint.y, oldPoint.z, convert(spatialReference))
        }
    }

    /**
     * Converts an Esri Editor API Point object into an EsriAndroid API Point object.
     *
     * @param oldPoint The Esri Editor API Point object
     * @param spatialReference The SpatialReference property of the point object
     * @return The converted EsriAndroid API Point object
     */
    private fun convert(oldPoint: Point?, spatialReference: EsriSpatialReference?): EsriPoint? {
        // This overload takes an already converted spatial reference so that loops over many
        // points avoid converting it again for each one.
        return when {
            oldPoint == null -> null
            !oldPoint.hasZ() -> EsriPoint(oldPoint.x, oldPoint.y, spatialReference)
            else -> EsriPoint(oldPoint.x, oldPoint.y, oldPoint.z, spatialReference)
        }
    }

    /**
     * Converts an Esri Editor API Polyline object into an EsriAndroid API Polyline object.
     *
     * @param oldPolyline The Esri Editor API Polyline object
     * @param spatialReference The SpatialReference property of the polyline object
     * @return The converted EsriAndroid API Polyline object
     */
    private fun convert(
        oldPolyline: Polyline?,
        spatialReference: SpatialReference?
    ): EsriPolyline? {
        if (oldPolyline == null) {
            return null
        }

        val output = convert(oldPolyline, PolylineBuilder(convert(spatialReference)))
        // If the builder's geometry is not an EsriPolyline, null is returned instead of throwing.
        return output as? EsriPolyline
    }

    /**
     * Converts an Esri Editor API Polygon object into an EsriAndroid API Polygon object.
     *
     * @param oldPolygon The Esri Editor API Polygon object
     * @param spatialReference The SpatialReference property of the polygon object
     * @return The converted EsriAndroid API Polygon object
     */
    private fun convert(
        oldPolygon: Polygon?,
        spatialReference: SpatialReference?
    ): EsriPolygon? {
        if (oldPolygon == null) {
            return null
        }

        return convert(oldPolygon, PolygonBuilder(convert(spatialReference))) as EsriPolygon
    }

    /**
     * Converts an Esri Editor API Envelope object into an EsriAndroid API Envelope object.
     *
     * @param oldEnvelope The Esri Editor API Envelope object
     * @param spatialReference The SpatialReference property of the envelope object
     * @return The converted EsriAndroid API Envelope object
     */
    @JvmStatic
    fun convert(oldEnvelope: Envelope?, spatialReference: SpatialReference?): EsriEnvelope? {
        if (oldEnvelope == null) {
            return null
        }

        val builder = EnvelopeBuilder(convert(spatialReference))
        builder.xMin = oldEnvelope.xMin
        builder.setXY(
            oldEnvelope.xMin, oldEnvelope.yMin, oldEnvelope.xMax, oldEnvelope.yMax
        )

        return builder.toGeometry()
    }

    /**
     * Converts an Esri Editor API Multipoint object into an EsriAndroid API Multipoint object.
     *
     * @param oldMultipoint The Esri Editor API Multipoint object
     * @param spatialReference The SpatialReference property of the multipoint object
     * @return The converted EsriAndroid API Multipoint object
     */
    private fun convert(
        oldMultipoint: MultiPoint?,
        spatialReference: SpatialReference?
    ): EsriMultiPoint? {
        if (oldMultipoint == null) {
            return null
        }

        // The spatial reference is converted once and shared by every point instead of being
        // re-created per point.
        val sr = convert(spatialReference)
        val builder = MultipointBuilder(sr)

        val numPoints = oldMultipoint.pointCount
        for (ptIdx in 0 until numPoints) {
            val pt = oldMultipoint.getPoint(ptIdx)
            // sr is null whenever spatialReference is null; the points are then built without one.
            convert(pt, sr)?.let {
                builder.points.add(it)
            }
        }

        return builder.toGeometry()
    }

    /**
     * Converts an Esri Editor API MultiPath object into an EsriAndroid API Multipart object.
     *
     * @param oldMultiPath The Esri Editor API MultiPath object
     * @param builder The EsriAndroid API builder the parts are added to
     * @return The converted EsriAndroid API Multipart object
     */
    private fun convert(oldMultiPath: MultiPath, builder: MultipartBuilder): EsriGeometry {
        val numPoints = oldMultiPath.pointCount

        // pathIdx starts at 0, so points of the first path build up without a flush; a part is
        // only emitted when the path index changes. For example, five points with path indices
        // 0,0,0,1,1 give two parts, [p0,p1,p2] and [p3,p4].
        var pathIdx = 0
        val pointList = ArrayList<EsriPoint?>()

        for (pointIdx in 0 until numPoints) {
            val pt = oldMultiPath.getPoint(pointIdx)
            // If the builder has no spatial reference, the points are built without one.
            val point = convert(pt, builder.spatialReference)
            val currentPathIdx = oldMultiPath.getPathIndexFromPointIndex(pointIdx)

            if (pathIdx != currentPathIdx) {
                // There's something previously in the list, so we need to add it to the builder.
                // Then we reset the list to contain this new point
                if (pointList.size > 0) {
                    val esriPart = EsriPart(builder.spatialReference)
                    // Points that converted to null are dropped, so a part can hold fewer points
                    // than its path had.
                    esriPart.addPoints(pointList.filterNotNull())
                    builder.parts.add(esriPart)
                }

                pointList.clear()
                pathIdx = currentPathIdx
                pointList.add(point)
            } else {
                // We can add the point to our list before we join it to the part
                pointList.add(point)
            }
        }

        // There's something in the point list, so we need to add it to the builder.
        if (pointList.size > 0) {
            val esriPart = EsriPart(builder.spatialReference)
            esriPart.addPoints(pointList.filterNotNull())
            builder.parts.add(esriPart)
        }

        return builder.toGeometry()
    }

    /**
     * Converts an Esri Editor API SpatialReference object into an EsriAndroid API
     * SpatialReference object.
     *
     * @param spatialReference The Esri Editor API SpatialReference object
     * @return The converted EsriAndroid API SpatialReference object
     */
    @JvmStatic
    fun convert(spatialReference: SpatialReference?): EsriSpatialReference? {
        // If there is no spatial reference, then return null
        if (spatialReference == null) {
            return null
        }

        // If the SpatialReference ID is 0, then it means that the SpatialReference is a WKT,
        // and not a WKID.
        // Convert the SpatialReference into an EsriAndroid API SpatialReference by using the WKT
        // value.
        return if (spatialReference.getID() == 0) {
            EsriSpatialReference.create(spatialReference.getText()!!)
        } else {
            // If this point is reached, then the SpatialReference is a WKID.
            // Convert the SpatialReference into an EsriAndroid API SpatialReference by using the
            // WKID value.
            EsriSpatialReference.create(spatialReference.getID())
        }
    }

    /**
     * Converts the Esri Android API geometry object into an Esri Editor API geometry object.
     *
     * @param oldGeometry Esri Android API geometry object
     * @return The converted Esri Editor API geometry object
     */
    @JvmStatic
    fun convert(oldGeometry: EsriGeometry?): Geometry? {
        if (oldGeometry == null) {
            return null
        }

        if (oldGeometry is EsriPoint) {
            return convert(oldGeometry)
        }

        if (oldGeometry is EsriEnvelope) {
            return convert(oldGeometry)
        }

        if (oldGeometry is EsriMultiPoint) {
            return convert(oldGeometry)
        }

        if (oldGeometry is EsriPolyline) {
            return convert(oldGeometry)
        }

        if (oldGeometry is EsriPolygon) {
            return convert(oldGeometry)
        }

        // If we get here, then we were unable to convert the geometry object
        errorLog("Cannot convert geometry with unexpected type: ${oldGeometry.javaClass}")
        return null
    }

    /**
     * Converts the Esri Android API point geometry object into an Esri Editor API geometry object.
     *
     * @param oldGeometry Esri Android API point geometry object
     * @return The converted Esri Editor API point geometry object
     */
    private fun convert(oldGeometry: EsriPoint): Point {
        // Only x, y and z are copied; any M value on the source point is not carried across.
        return if (!oldGeometry.hasZ()) {
            Point(oldGeometry.x, oldGeometry.y)
        } else {
            Point(oldGeometry.x, oldGeometry.y, oldGeometry.z)
        }
    }

    /**
     * Converts the Esri Android API envelope geometry object into an Esri Editor API geometry
     * object.
     *
     * @param oldGeometry Esri Android API envelope geometry object
     * @return The converted Esri Editor API envelope geometry object
     */
    private fun convert(oldGeometry: EsriEnvelope): Envelope {
        // The result has no spatial reference attached; convert(EsriSpatialReference) converts it
        // separately.
        return Envelope(
            oldGeometry.xMin, oldGeometry.yMin, oldGeometry.xMax, oldGeometry.yMax
        )
    }

    /**
     * Converts the Esri Android API Multipoint geometry object into an Esri Editor API geometry
     * object.
     *
     * @param oldGeometry Esri Android API Multipoint geometry object
     * @return The converted Esri Editor API Multipoint geometry object
     */
    private fun convert(oldGeometry: EsriMultiPoint): MultiPoint {
        val newGeometry = MultiPoint()

        val pointCollection = oldGeometry.points
        val numPoints = pointCollection.size()

        for (ptIdx in 0 until numPoints) {
            val oldPoint = pointCollection[ptIdx]

            // Points without Z stay two-dimensional rather than gaining a Z of zero.
            if (!oldPoint.hasZ()) {
                newGeometry.add(Point(oldPoint.x, oldPoint.y))
            } else {
                newGeometry.add(Point(oldPoint.x, oldPoint.y, oldPoint.z))
            }
        }

        return newGeometry
    }

    /**
     * Converts the Esri Android API Polyline geometry object into an Esri Editor API
     * geometry object.
     *
     * @param oldGeometry Esri Android API Polyline geometry object
     * @return The converted Esri Editor API Polyline geometry object
     */
    private fun convert(oldGeometry: EsriPolyline): Polyline {
        // The spatial reference is not passed on; the resulting Polyline holds only the paths.
        return convert(oldGeometry, Polyline())
    }

    /**
     * Converts the Esri Android API Polygon geometry object into an Esri Editor API
     * geometry object.
     *
     * @param oldGeometry Esri Android API Polygon geometry object
     * @return The converted Esri Editor API Polygon geometry object
     */
    @JvmStatic
    fun convert(oldGeometry: EsriPolygon): Polygon {
        // The spatial reference is not passed on; the resulting Polygon holds only the rings.
        return convert(oldGeometry, Polygon())
    }

    /**
     * Converts the Esri Android API Multipart geometry object into an Esri Editor API
     * multipart geometry object.
     *
     * @param oldGeometry Esri Android API Multipart geometry object
     * @param newGeometry Esri Editor API MultiPath geometry object
     * @return The converted Esri Editor API MultiPath geometry object
     */
    private fun <T: MultiPath> convert(oldGeometry: EsriMultipart, newGeometry: T): T {
        for (oldPart in oldGeometry.parts) {
            val mutableEsriPart = oldPart
            val pointCollection = mutableEsriPart.points

            val iter = pointCollection.iterator()
            // The iterator is advanced exactly pointCount times, so pointCount must match the
            // number of points the collection yields.
            val numPoints = mutableEsriPart.pointCount

            for (ptIdx in 0 until numPoints) {
                val esriPt = iter.next()
                val pt = convert(esriPt)

                // If this is the first point in the path, then start a new path.
                if (ptIdx == 0) {
                    newGeometry.startPath(pt)
                } else {
                    newGeometry.lineTo(pt)
                }
            }
        }

        return newGeometry
    }

    /**
     * Converts an EsriAndroid API SpatialReference object into an Esri Editor API
     * SpatialReference object.
     *
     * @param esriSpatialReference The EsriAndroid API SpatialReference object
     * @return The converted Esri Editor API SpatialReference object
     */
    @JvmStatic
    fun convert(esriSpatialReference: EsriSpatialReference?): SpatialReference? {
        if (esriSpatialReference == null) {
            return null
        }

        // If the SpatialReference WKID is 0, then it means that the SpatialReference is a WKT
        // instead if a WKID value.
        // Convert the SpatialReference into an Esri Editor SpatialReference using the WKT value.
        return if (esriSpatialReference.wkid == 0) {
            SpatialReference.create(esriSpatialReference.wkText)
        } else {
            // If this point is reached, then the SpatialReference has a WKID.
            // Convert the SpatialReference into an Editor SpatialReference using the WKID value.
            SpatialReference.create(esriSpatialReference.wkid)
        }
    }
}
