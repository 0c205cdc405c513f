// Stand-in for GeometryEngine of the ArcGIS Runtime map engine
// (com.esri.arcgisruntime.geometry), which is not served: geodetic length and area on a sphere,
// projection between WGS 84 and web mercator, and a plain intersection test.
package com.esri.arcgisruntime.geometry

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

object GeometryEngine {
    // Mean earth radius in meters, also the web mercator sphere radius
    private const val EARTH_RADIUS = 6_371_008.8
    private const val MERCATOR_RADIUS = 6_378_137.0

    /**
     * The length of a polyline (or the perimeter of a polygon) along the earth's surface, in
     * [lengthUnit]. Geographic and web mercator coordinates are measured on a sphere; other
     * projected coordinates are measured in their plane.
     */
    @JvmStatic
    fun lengthGeodetic(geometry: Geometry, lengthUnit: LinearUnit?, curveType: GeodeticCurveType?): Double {
        // The curve type is ignored and every length is taken on a sphere of mean earth radius,
        // where the engine measures along the given curve type on the ellipsoid of the spatial
        // reference.
        val meters = paths(geometry).sumOf { path ->
            path.zipWithNext().sumOf { (a, b) -> distanceMeters(a, b, geometry.spatialReference) }
        }
        return (lengthUnit ?: LinearUnit(LinearUnitId.METERS)).fromMeters(meters)
    }

    /** The area of a polygon on the earth's surface, in [areaUnit]; other geometries give 0. */
    @JvmStatic
    fun areaGeodetic(geometry: Geometry, areaUnit: AreaUnit?, curveType: GeodeticCurveType?): Double {
        // The curve type is ignored here as well, and the area is taken on the same sphere.
        val squareMeters = when (geometry) {
            is Polygon -> abs(geometry.parts.sumOf { ringArea(it.points.toList(), geometry.spatialReference) })
            is Envelope -> abs(ringArea(geometry.vertices, geometry.spatialReference))
            else -> 0.0
        }
        return (areaUnit ?: AreaUnit(AreaUnitId.SQUARE_METERS)).fromSquareMeters(squareMeters)
    }

    /**
     * Projects [geometry] into [spatialReference]. The same reference gives the geometry back;
     * WGS 84 and web mercator convert into each other; any other pair gives null.
     */
    @JvmStatic
    fun project(geometry: Geometry?, spatialReference: SpatialReference?): Geometry? {
        if (geometry == null || spatialReference == null) return null
        val from = geometry.spatialReference ?: return null
        if (from == spatialReference) return geometry
        // Only WGS 84 and web mercator are handled here, and any other pair gives null, where the
        // engine's project also converts between other spatial references.
        val convert: (Point) -> Point = when {
            from.wkid == 4326 && spatialReference.isWebMercator -> { p ->
                val x = MERCATOR_RADIUS * Math.toRadians(p.x)
                val y = MERCATOR_RADIUS * ln(tan(PI / 4 + Math.toRadians(p.y) / 2))
                Point(x, y, p.z, spatialReference)
            }
            from.isWebMercator && spatialReference.wkid == 4326 -> { p ->
                Point(toLongitude(p.x), toLatitude(p.y), p.z, spatialReference)
            }
            from.isWebMercator && spatialReference.isWebMercator -> { p -> Point(p.x, p.y, p.z, spatialReference) }
            else -> return null
        }
        return when (geometry) {
            is Point -> convert(geometry)
            is Envelope -> {
                val low = convert(Point(geometry.xMin, geometry.yMin, from))
                val high = convert(Point(geometry.xMax, geometry.yMax, from))
                Envelope(low.x, low.y, high.x, high.y, spatialReference)
            }
            is Multipoint -> Multipoint(PointCollection(spatialReference, geometry.points.map(convert)))
            is Polyline -> Polyline(geometry.parts.map { Part(spatialReference, it.points.map(convert)) }, spatialReference)
            is Polygon -> Polygon(geometry.parts.map { Part(spatialReference, it.points.map(convert)) }, spatialReference)
            else -> null
        }
    }

    /**
     * True when the two geometries share at least one point: a vertex of one lies in or on the
     * other, or two of their segments cross. Both are taken in the first one's reference.
     */
    @JvmStatic
    fun intersects(geometry1: Geometry, geometry2: Geometry): Boolean {
        val other = if (geometry1.spatialReference != null && geometry2.spatialReference != null &&
            geometry1.spatialReference != geometry2.spatialReference
        ) project(geometry2, geometry1.spatialReference) ?: return false else geometry2
        if (geometry1.isEmpty() || other.isEmpty()) return false
        val e1 = geometry1.extent
        val e2 = other.extent
        if (e1.xMax < e2.xMin || e2.xMax < e1.xMin || e1.yMax < e2.yMin || e2.yMax < e1.yMin) return false
        if (geometry1.vertices.any { covers(other, it) } || other.vertices.any { covers(geometry1, it) }) return true
        val segments1 = segments(geometry1)
        val segments2 = segments(other)
        return segments1.any { s1 -> segments2.any { s2 -> segmentsCross(s1.first, s1.second, s2.first, s2.second) } }
    }

    // True when point lies inside an area, or on a vertex or segment of the geometry
    private fun covers(geometry: Geometry, point: Point): Boolean {
        if (geometry.vertices.any { it.x == point.x && it.y == point.y }) return true
        if (segments(geometry).any { onSegment(it.first, it.second, point) }) return true
        return rings(geometry).count { ring -> inRing(ring, point) } % 2 == 1
    }

    private fun paths(geometry: Geometry): List<List<Point>> = when (geometry) {
        is Polyline -> geometry.parts.map { it.points.toList() }
        is Polygon -> rings(geometry).map { it + it.first() }
        is Envelope -> rings(geometry).map { it + it.first() }
        else -> emptyList()
    }

    private fun rings(geometry: Geometry): List<List<Point>> = when (geometry) {
        is Polygon -> geometry.parts.map { it.points.toList() }.filter { it.isNotEmpty() }
        is Envelope -> listOf(geometry.vertices).filter { it.isNotEmpty() }
        else -> emptyList()
    }

    private fun segments(geometry: Geometry): List<Pair<Point, Point>> = paths(geometry).flatMap { it.zipWithNext() }

    private fun inRing(ring: List<Point>, point: Point): Boolean {
        var inside = false
        var j = ring.size - 1
        for (i in ring.indices) {
            val a = ring[i]
            val b = ring[j]
            if ((a.y > point.y) != (b.y > point.y) && point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside
            }
            j = i
        }
        return inside
    }

    private fun cross(o: Point, a: Point, b: Point): Double = (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)

    private fun onSegment(a: Point, b: Point, p: Point): Boolean =
        cross(a, b, p) == 0.0 && p.x in minOf(a.x, b.x)..maxOf(a.x, b.x) && p.y in minOf(a.y, b.y)..maxOf(a.y, b.y)

    private fun segmentsCross(a: Point, b: Point, c: Point, d: Point): Boolean {
        val d1 = cross(c, d, a)
        val d2 = cross(c, d, b)
        val d3 = cross(a, b, c)
        val d4 = cross(a, b, d)
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) return true
        return onSegment(c, d, a) || onSegment(c, d, b) || onSegment(a, b, c) || onSegment(a, b, d)
    }

    private fun toLongitude(x: Double): Double = Math.toDegrees(x / MERCATOR_RADIUS)

    private fun toLatitude(y: Double): Double = Math.toDegrees(2 * atan(exp(y / MERCATOR_RADIUS)) - PI / 2)

    // Longitude and latitude in degrees, or null for a reference that is measured in its plane
    private fun lonLat(point: Point, spatialReference: SpatialReference?): Pair<Double, Double>? = when {
        spatialReference == null -> null
        spatialReference.isGeographic -> point.x to point.y
        spatialReference.isWebMercator -> toLongitude(point.x) to toLatitude(point.y)
        else -> null
    }

    private fun planarUnitMeters(spatialReference: SpatialReference?): Double =
        (spatialReference?.unit as? LinearUnit)?.toMeters(1.0) ?: 1.0

    private fun distanceMeters(a: Point, b: Point, spatialReference: SpatialReference?): Double {
        val p = lonLat(a, spatialReference)
        val q = lonLat(b, spatialReference)
        if (p == null || q == null) {
            return sqrt((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y)) * planarUnitMeters(spatialReference)
        }
        // Haversine distance on the sphere
        val lat1 = Math.toRadians(p.second)
        val lat2 = Math.toRadians(q.second)
        val dLat = lat2 - lat1
        val dLon = Math.toRadians(q.first - p.first)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS * asin(sqrt(minOf(1.0, h)))
    }

    private fun ringArea(ring: List<Point>, spatialReference: SpatialReference?): Double {
        if (ring.size < 3) return 0.0
        val closed = if (ring.first().x == ring.last().x && ring.first().y == ring.last().y) ring else ring + ring.first()
        val lonLats = closed.map { lonLat(it, spatialReference) }
        if (lonLats.any { it == null }) {
            // Shoelace formula in the plane
            val unit = planarUnitMeters(spatialReference)
            return closed.zipWithNext().sumOf { (a, b) -> a.x * b.y - b.x * a.y } / 2.0 * unit * unit
        }
        // Spherical excess of the ring
        return lonLats.filterNotNull().zipWithNext().sumOf { (a, b) ->
            Math.toRadians(b.first - a.first) * (2 + sin(Math.toRadians(a.second)) + sin(Math.toRadians(b.second)))
        } * EARTH_RADIUS * EARTH_RADIUS / 2.0
    }
}
