package com.welvavex.data.repository.map

import androidx.compose.runtime.internal.StabilityInferred
import com.esri.arcgisruntime.geometry.EnvelopeBuilder
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.GeometryType
import com.esri.arcgisruntime.geometry.Multipart
import com.esri.arcgisruntime.geometry.MultipartBuilder
import com.esri.arcgisruntime.geometry.Part
import com.esri.arcgisruntime.geometry.PolygonBuilder
import com.esri.arcgisruntime.geometry.PolylineBuilder
import com.esri.core.geometry.Envelope
import com.esri.core.geometry.MultiPath
import com.esri.core.geometry.MultiPoint
import com.esri.core.geometry.Point
import com.esri.core.geometry.Polygon
import com.esri.core.geometry.Polyline
import com.esri.core.geometry.SpatialReference
import com.welvavex.kmp.util.errorLog
import kotlin.jvm.JvmStatic

/**
 * Converts geometries and spatial references between the com.esri.core.geometry types and the ArcGIS
 * Runtime types, in both directions, through overloads of convert.
 */
@StabilityInferred(parameters = 1)
object EsriWktUtils {

    /**
     * Converts the old geometry object to the new geometry object
     */
    @JvmStatic
    fun convert(
        oldGeometry: com.esri.core.geometry.Geometry?,
        spatialReference: SpatialReference?
    ): Geometry? {
        // Smart casts in each branch select the type-specific overload, so each branch calls a
        // different function rather than recursing into this one.
        return when {
            oldGeometry == null -> null
            oldGeometry is Point -> convert(oldGeometry, spatialReference)
            oldGeometry is Envelope -> convert(oldGeometry, spatialReference)
            oldGeometry is MultiPoint -> convert(oldGeometry, spatialReference)
            oldGeometry is Polyline -> convert(oldGeometry, spatialReference)
            oldGeometry is Polygon -> convert(oldGeometry, spatialReference)
            else -> {
                // Unsupported geometry types are logged and yield null instead of throwing, so
                // callers must handle a null result for non-null input.
                errorLog("Cannot convert geometry with unexpected type: ${oldGeometry::class.java}")
                return null
            }
        }
    }

    /**
     * Converts the new geometry type to the old geometry type
     */
    @JvmStatic
    fun convert(oldType: GeometryType?): com.esri.core.geometry.Geometry.Type {
        return when (oldType) {
            GeometryType.POINT -> com.esri.core.geometry.Geometry.Type.Point
            GeometryType.ENVELOPE -> com.esri.core.geometry.Geometry.Type.Envelope
            GeometryType.MULTIPOINT -> com.esri.core.geometry.Geometry.Type.MultiPoint
            GeometryType.POLYLINE -> com.esri.core.geometry.Geometry.Type.Polyline
            GeometryType.POLYGON -> com.esri.core.geometry.Geometry.Type.Polygon
            GeometryType.UNKNOWN -> com.esri.core.geometry.Geometry.Type.Unknown
            else -> com.esri.core.geometry.Geometry.Type.Unknown
        }
    }

    /**
     * Converts the old geometry type to the new geometry type
     */
    @JvmStatic
    fun convert(oldType: com.esri.core.geometry.Geometry.Type?): GeometryType {
        return when (oldType) {
            com.esri.core.geometry.Geometry.Type.Point -> GeometryType.POINT
            com.esri.core.geometry.Geometry.Type.Envelope -> GeometryType.ENVELOPE
            com.esri.core.geometry.Geometry.Type.MultiPoint -> GeometryType.MULTIPOINT
            // Line has no counterpart of its own, so a Line round-trips back as Polyline.
            com.esri.core.geometry.Geometry.Type.Polyline, com.esri.core.geometry.Geometry.Type.Line -> GeometryType.POLYLINE
            com.esri.core.geometry.Geometry.Type.Polygon -> GeometryType.POLYGON
            com.esri.core.geometry.Geometry.Type.Unknown -> GeometryType.UNKNOWN
            else -> GeometryType.UNKNOWN
        }
    }

    /**
     * Converts the old point to the new point
     */
    private fun convert(oldPoint: Point?, spatialReference: SpatialReference?): com.esri.arcgisruntime.geometry.Point? {
        return when {
            oldPoint == null -> null
            // Z is carried over only when the source has it; otherwise a 2D point is built.
            !oldPoint.hasZ() -> com.esri.arcgisruntime.geometry.Point(
                oldPoint.x, oldPoint.y, convert(
                    spatialReference
                )
            )

            else -> com.esri.arcgisruntime.geometry.Point(
                oldPoint.x, oldPoint.y, oldPoint.z, convert(
                    spatialReference
                )
            )
        }
    }

    /**
     * Converts the old point to the new point using an already converted spatial reference
     */
    private fun convert(oldPoint: Point?, spatialReference: com.esri.arcgisruntime.geometry.SpatialReference?): com.esri.arcgisruntime.geometry.Point? {
        // Takes an already converted spatial reference so loops over many points do not create one
        // reference per point.
        return when {
            oldPoint == null -> null
            !oldPoint.hasZ() -> com.esri.arcgisruntime.geometry.Point(
                oldPoint.x, oldPoint.y, spatialReference
            )
            else -> com.esri.arcgisruntime.geometry.Point(
                oldPoint.x, oldPoint.y, oldPoint.z,spatialReference
            )
        }
    }

    /**
     * Converts the old polyline to the new polyline
     */
    private fun convert(oldPolyline: Polyline?, spatialReference: SpatialReference?): com.esri.arcgisruntime.geometry.Polyline? {
        return when (oldPolyline) {
            null -> null
            else -> {
                val builder = PolylineBuilder(convert(spatialReference))
                val geometry = convert(
                    oldPolyline,
                    builder
                )
                // A builder result that is not a Polyline yields null rather than an exception.
                return if (geometry is com.esri.arcgisruntime.geometry.Polyline) geometry else null
            }
        }
    }

    /**
     * Converts the old polygon to the new polygon
     */
    private fun convert(oldPolygon: Polygon?, spatialReference: SpatialReference?): com.esri.arcgisruntime.geometry.Polygon? {
        return when (oldPolygon) {
            null -> null
            else -> {
                val builder = PolygonBuilder(convert(spatialReference))
                // This cast throws ClassCastException if the builder result is not a Polygon,
                // unlike the polyline path, which returns null.
                return convert(
                    oldPolygon,
                    builder
                ) as com.esri.arcgisruntime.geometry.Polygon
            }
        }
    }

    /**
     * Converts the old envelope to the new envelope
     */
    @JvmStatic
    fun convert(oldEnvelope: Envelope?, spatialReference: SpatialReference?): com.esri.arcgisruntime.geometry.Envelope? {
        return when (oldEnvelope) {
            null -> null
            else -> {
                val builder = EnvelopeBuilder(convert(spatialReference))
                builder.setXMin(oldEnvelope.xMin)
                // Sets all four bounds at once, in the order xMin, yMin, xMax, yMax.
                builder.setXY(oldEnvelope.xMin, oldEnvelope.yMin, oldEnvelope.xMax, oldEnvelope.yMax)
                return builder.toGeometry()
            }
        }
    }

    /**
     * Converts the old multipoint to the new multipoint
     */
    private fun convert(
        oldMultipoint: MultiPoint?,
        spatialReference: SpatialReference?
    ): com.esri.arcgisruntime.geometry.Multipoint? {
        return when (oldMultipoint) {
            null -> null
            else -> {
                // Converted once and shared by every point of the multipoint.
                val agsSpatialReference: com.esri.arcgisruntime.geometry.SpatialReference? = convert(spatialReference)
                val multipointBuilder =
                    com.esri.arcgisruntime.geometry.MultipointBuilder(
                        agsSpatialReference
                    )
                for (i in 0 until oldMultipoint.pointCount) {
                    val point: Point = oldMultipoint.getPoint(i)
                    // A null spatial reference yields points without a spatial reference.
                    val agsPoint = convert(point, agsSpatialReference)
                    if (agsPoint != null) {
                        multipointBuilder.points.add(agsPoint)
                    }
                }
                return multipointBuilder.toGeometry()
            }
        }
    }

    /**
     * Converts the old multipath to the new multipath
     */
    private fun convert(oldMultiPath: MultiPath, builder: MultipartBuilder): Geometry {
        // Regroups the flat point list into parts by path index. Example: points whose path
        // indices are 0,0,0,1,1 become one part of three points and one of two.
        val pointsCount: Int = oldMultiPath.pointCount
        var currPathIndex = 0
        val agsPoints = mutableListOf<com.esri.arcgisruntime.geometry.Point?>()
        for (j in 0 until pointsCount) {
            val oldPoint = oldMultiPath.getPoint(j)
            val point = convert(
                oldPoint,
                builder.spatialReference
            )

            // Determine the index of the path that contains the point at the current index.
            val pathIndex = oldMultiPath.getPathIndexFromPointIndex(j)

            // Add the point as part of the same path.
            if (currPathIndex == pathIndex) {
                agsPoints.add(point)
            } else {
                // Complete the current path.
                if (agsPoints.size > 0) {
                    // Only non-empty groups become parts, so a first point with a path index other
                    // than 0 never produces an empty leading part.
                    val part = Part(builder.spatialReference)
                    part.addPoints(agsPoints.filterNotNull())
                    builder.parts.add(part)
                }

                // Start a new part.
                agsPoints.clear()
                // Tracks the path index of the group being collected, so the next change of index
                // closes this group.
                currPathIndex = pathIndex
                agsPoints.add(point)
            }
        }

        // Complete the current part.
        if (agsPoints.size > 0) {
            val part = Part(builder.spatialReference)
            part.addPoints(agsPoints.filterNotNull())
            builder.parts.add(part)
        }
        val geometry = builder.toGeometry()

        return geometry
    }

    /**
     * Converts the old spatial reference to the new spatial reference
     */
    @JvmStatic
    fun convert(spatialReference: SpatialReference?): com.esri.arcgisruntime.geometry.SpatialReference? {
        return when (spatialReference) {
            null -> null
            else -> {
                // An id of 0 means there is no well-known id, so the spatial reference is built
                // from its text, which must then be non-null.
                if (spatialReference.id == 0) {
                    com.esri.arcgisruntime.geometry.SpatialReference.create(
                        spatialReference.text!!
                    )
                } else {
                    com.esri.arcgisruntime.geometry.SpatialReference.create(
                        spatialReference.id
                    )
                }
            }
        }
    }

    /**
     * Converts the new geometry object to the old geometry object
     */
    @JvmStatic
    fun convert(oldGeometry: Geometry?): com.esri.core.geometry.Geometry? {
        return when {
            oldGeometry == null -> null
            oldGeometry is com.esri.arcgisruntime.geometry.Point -> convert(oldGeometry)
            oldGeometry is com.esri.arcgisruntime.geometry.Envelope -> convert(oldGeometry)
            oldGeometry is com.esri.arcgisruntime.geometry.Multipoint -> convert(oldGeometry)
            oldGeometry is com.esri.arcgisruntime.geometry.Polyline -> convert(oldGeometry)
            oldGeometry is com.esri.arcgisruntime.geometry.Polygon -> convert(oldGeometry)
            else -> {
                errorLog("Cannot convert geometry with unexpected type: ${oldGeometry::class.java}")
                return null
            }
        }

    }

    /**
     * Converts the new point to the old point
     */
    private fun convert(oldGeometry: com.esri.arcgisruntime.geometry.Point): Point {
        return when {
            // The old point is built without a spatial reference; spatial references are converted
            // separately.
            !oldGeometry.hasZ() -> Point(oldGeometry.x, oldGeometry.y)
            else -> Point(oldGeometry.x, oldGeometry.y, oldGeometry.z)
        }
    }

    /**
     * Converts the new envelope to the old envelope
     */
    private fun convert(oldGeometry: com.esri.arcgisruntime.geometry.Envelope): Envelope {
        // Only the x and y bounds are copied; any Z range is dropped.
        return Envelope(oldGeometry.xMin, oldGeometry.yMin, oldGeometry.xMax, oldGeometry.yMax)
    }

    /**
     * Converts the new multipoint to the old multipoint
     */
    private fun convert(oldGeometry: com.esri.arcgisruntime.geometry.Multipoint): MultiPoint {
        val multiPoint = MultiPoint()
        val pointCollection = oldGeometry.points
        val collectionSize = pointCollection.size()
        for (i in 0 until collectionSize) {
            val agsPoint: com.esri.arcgisruntime.geometry.Point = pointCollection.get(i)
            when {
                !agsPoint.hasZ() -> {
                    multiPoint.add(Point(agsPoint.x, agsPoint.y))
                }

                else -> {
                    multiPoint.add(Point(agsPoint.x, agsPoint.y, agsPoint.z))
                }
            }
        }
        return multiPoint
    }

    /**
     * Converts the new polyline to the old polyline
     */
    private fun convert(oldGeometry: com.esri.arcgisruntime.geometry.Polyline): Polyline {
        return convert(
            oldGeometry,
            Polyline()
        )
    }

    /**
     * Converts the new polygon to the old polygon
     */
    @JvmStatic
    fun convert(oldGeometry: com.esri.arcgisruntime.geometry.Polygon): Polygon {
        return convert(
            oldGeometry,
            Polygon()
        )
    }

    /**
     * Converts the new multipart to the old multipart
     */
    private fun <T : MultiPath> convert(oldGeometry: Multipart, newGeometry: T): T {
        val parts = oldGeometry.parts
        // Each part becomes one path: its first point starts the path and every later point
        // extends it with lineTo.
        for (agsPart in parts) {
            val points = agsPart.points
            val pointsCount: Int = agsPart.pointCount
            // Advances in step with pointCount, so it assumes the collection holds at least that
            // many points.
            val iterator: MutableIterator<com.esri.arcgisruntime.geometry.Point> = points.iterator()
            for (i in 0 until pointsCount) {
                val agsPoint: com.esri.arcgisruntime.geometry.Point = iterator.next()
                val oldPoint: Point = convert(agsPoint)
                if (i == 0) newGeometry.startPath(oldPoint) else newGeometry.lineTo(
                    oldPoint
                )
            }
        }
        return newGeometry
    }

    /**
     * Converts the new spatial reference to the old spatial reference
     */
    @JvmStatic
    fun convert(esriSpatialReference: com.esri.arcgisruntime.geometry.SpatialReference?): SpatialReference? {
        return when (esriSpatialReference) {
            null -> null
            else -> {
                // A wkid of 0 means no well-known id, so the reference is rebuilt from its
                // well-known text.
                if (esriSpatialReference.wkid == 0) {
                    SpatialReference.create(
                        esriSpatialReference.wkText
                    )
                } else {
                    SpatialReference.create(
                        esriSpatialReference.wkid
                    )
                }
            }
        }
    }
}
