// Stand-in for the geometry classes of the ArcGIS Runtime map engine
// (com.esri.arcgisruntime.geometry), which is not served: immutable geometry values with their
// spatial reference, the builders that make them, and the linear and area units.
package com.esri.arcgisruntime.geometry

enum class GeometryType { POINT, ENVELOPE, POLYLINE, POLYGON, MULTIPOINT, UNKNOWN }

abstract class Geometry internal constructor(val spatialReference: SpatialReference?) {
    abstract val geometryType: GeometryType

    /** All vertices of the geometry, in order. */
    internal abstract val vertices: List<Point>

    fun isEmpty(): Boolean = vertices.isEmpty()

    /** The bounding box of the geometry, in its spatial reference. */
    val extent: Envelope
        get() {
            val points = vertices
            if (points.isEmpty()) return Envelope(Double.NaN, Double.NaN, Double.NaN, Double.NaN, spatialReference)
            return Envelope(
                points.minOf { it.x }, points.minOf { it.y },
                points.maxOf { it.x }, points.maxOf { it.y },
                spatialReference
            )
        }
}

/**
 * Points carry no m value in this stub, unlike the ArcGIS Runtime Point, which also has m and
 * hasM().
 */
class Point @JvmOverloads constructor(
    val x: Double,
    val y: Double,
    val z: Double,
    spatialReference: SpatialReference? = null
) : Geometry(spatialReference) {

    @JvmOverloads
    constructor(x: Double, y: Double, spatialReference: SpatialReference? = null) :
        this(x, y, Double.NaN, spatialReference)

    override val geometryType: GeometryType get() = GeometryType.POINT

    override val vertices: List<Point> get() = if (x.isNaN() || y.isNaN()) emptyList() else listOf(this)

    fun hasZ(): Boolean = !z.isNaN()

    override fun equals(other: Any?): Boolean = other is Point && other.x.equals(x) && other.y.equals(y) &&
        other.z.equals(z) && other.spatialReference == spatialReference

    override fun hashCode(): Int = listOf(x, y, z, spatialReference).hashCode()

    override fun toString(): String = "Point[x=$x, y=$y${if (hasZ()) ", z=$z" else ""}, sr=$spatialReference]"
}

class Envelope(
    val xMin: Double,
    val yMin: Double,
    val xMax: Double,
    val yMax: Double,
    spatialReference: SpatialReference? = null
) : Geometry(spatialReference) {

    override val geometryType: GeometryType get() = GeometryType.ENVELOPE

    override val vertices: List<Point>
        get() = if (xMin.isNaN() || yMin.isNaN() || xMax.isNaN() || yMax.isNaN()) emptyList() else listOf(
            Point(xMin, yMin, spatialReference), Point(xMax, yMin, spatialReference),
            Point(xMax, yMax, spatialReference), Point(xMin, yMax, spatialReference)
        )

    val center: Point get() = Point((xMin + xMax) / 2.0, (yMin + yMax) / 2.0, spatialReference)
    val width: Double get() = xMax - xMin
    val height: Double get() = yMax - yMin

    override fun equals(other: Any?): Boolean = other is Envelope && other.xMin.equals(xMin) &&
        other.yMin.equals(yMin) && other.xMax.equals(xMax) && other.yMax.equals(yMax) &&
        other.spatialReference == spatialReference

    override fun hashCode(): Int = listOf(xMin, yMin, xMax, yMax, spatialReference).hashCode()
}

/** An ordered collection of points, as held by a multipoint or a part. */
class PointCollection @JvmOverloads constructor(
    val spatialReference: SpatialReference? = null,
    points: Iterable<Point> = emptyList()
) : Iterable<Point> {
    private val items: MutableList<Point> = points.toMutableList()

    fun size(): Int = items.size

    operator fun get(index: Int): Point = items[index]

    fun add(point: Point): Boolean = items.add(point)

    fun addAll(points: Iterable<Point>): Boolean = items.addAll(points)

    fun clear() = items.clear()

    override fun iterator(): Iterator<Point> = items.toList().iterator()

    override fun equals(other: Any?): Boolean = other is PointCollection && other.items == items

    override fun hashCode(): Int = items.hashCode()
}

/** One path of a polyline or one ring of a polygon. */
class Part @JvmOverloads constructor(
    val spatialReference: SpatialReference? = null,
    points: Iterable<Point> = emptyList()
) {
    val points: PointCollection = PointCollection(spatialReference, points)

    val pointCount: Int get() = points.size()

    fun addPoint(point: Point) {
        points.add(point)
    }

    fun addPoints(newPoints: Iterable<Point>) {
        points.addAll(newPoints)
    }

    override fun equals(other: Any?): Boolean = other is Part && other.points == points

    override fun hashCode(): Int = points.hashCode()
}

class PartCollection @JvmOverloads constructor(
    val spatialReference: SpatialReference? = null,
    parts: Iterable<Part> = emptyList()
) : Iterable<Part> {
    private val items: MutableList<Part> = parts.toMutableList()

    fun size(): Int = items.size

    operator fun get(index: Int): Part = items[index]

    fun add(part: Part): Boolean = items.add(part)

    override fun iterator(): Iterator<Part> = items.toList().iterator()

    override fun equals(other: Any?): Boolean = other is PartCollection && other.items == items

    override fun hashCode(): Int = items.hashCode()
}

abstract class Multipart internal constructor(parts: Iterable<Part>, spatialReference: SpatialReference?) :
    Geometry(spatialReference) {
    val parts: PartCollection = PartCollection(spatialReference, parts.map { Part(spatialReference, it.points) })

    override val vertices: List<Point> get() = parts.flatMap { it.points }

    override fun equals(other: Any?): Boolean = other != null && other.javaClass == javaClass &&
        (other as Multipart).parts == parts && other.spatialReference == spatialReference

    override fun hashCode(): Int = parts.hashCode()
}

class Polyline : Multipart {
    constructor(parts: PartCollection) : super(parts, parts.spatialReference)
    constructor(points: PointCollection) : super(listOf(Part(points.spatialReference, points)), points.spatialReference)
    internal constructor(parts: Iterable<Part>, spatialReference: SpatialReference?) : super(parts, spatialReference)

    override val geometryType: GeometryType get() = GeometryType.POLYLINE
}

class Polygon : Multipart {
    constructor(parts: PartCollection) : super(parts, parts.spatialReference)
    constructor(points: PointCollection) : super(listOf(Part(points.spatialReference, points)), points.spatialReference)
    internal constructor(parts: Iterable<Part>, spatialReference: SpatialReference?) : super(parts, spatialReference)

    override val geometryType: GeometryType get() = GeometryType.POLYGON
}

class Multipoint(points: PointCollection) : Geometry(points.spatialReference) {
    val points: PointCollection = PointCollection(points.spatialReference, points)

    override val geometryType: GeometryType get() = GeometryType.MULTIPOINT

    override val vertices: List<Point> get() = points.toList()

    override fun equals(other: Any?): Boolean = other is Multipoint && other.points == points

    override fun hashCode(): Int = points.hashCode()
}

class EnvelopeBuilder(val spatialReference: SpatialReference?) {
    var xMin: Double = Double.NaN
    var yMin: Double = Double.NaN
    var xMax: Double = Double.NaN
    var yMax: Double = Double.NaN

    fun setXY(xMin: Double, yMin: Double, xMax: Double, yMax: Double) {
        this.xMin = minOf(xMin, xMax)
        this.xMax = maxOf(xMin, xMax)
        this.yMin = minOf(yMin, yMax)
        this.yMax = maxOf(yMin, yMax)
    }

    fun toGeometry(): Envelope = Envelope(xMin, yMin, xMax, yMax, spatialReference)
}

abstract class MultipartBuilder internal constructor(val spatialReference: SpatialReference?) {
    val parts: PartCollection = PartCollection(spatialReference)

    abstract fun toGeometry(): Multipart
}

class PolylineBuilder(spatialReference: SpatialReference?) : MultipartBuilder(spatialReference) {
    override fun toGeometry(): Polyline = Polyline(parts, spatialReference)
}

class PolygonBuilder(spatialReference: SpatialReference?) : MultipartBuilder(spatialReference) {
    override fun toGeometry(): Polygon = Polygon(parts, spatialReference)
}

class MultipointBuilder(val spatialReference: SpatialReference?) {
    val points: PointCollection = PointCollection(spatialReference)

    fun toGeometry(): Multipoint = Multipoint(points)
}

/**
 * A spatial reference given by its well-known id or, with wkid 0, by its well-known text.
 * Ids 4000 to 4999 and texts starting with GEOGCS are geographic (degrees); the others are
 * projected, in meters unless the text names feet.
 */
class SpatialReference private constructor(val wkid: Int, val wkText: String) {

    /**
     * Here a spatial reference counts as geographic only by the id range 4000 to 4999 or a GEOGCS
     * prefix. The ArcGIS Runtime reads this from the coordinate system definition.
     */
    val isGeographic: Boolean
        get() = if (wkid != 0) wkid in 4000..4999 else wkText.trim().uppercase().startsWith("GEOGCS")

    val isProjected: Boolean get() = !isGeographic

    /** True for the web mercator ids. */
    internal val isWebMercator: Boolean get() = wkid == 3857 || wkid == 102100 || wkid == 102113

    /**
     * A spatial reference made from a wkid has empty text here, so every projected one reports
     * meters, even one based on feet. The ArcGIS Runtime takes the unit from the coordinate system
     * definition.
     */
    val unit: MeasureUnit
        get() = when {
            isGeographic -> AngularUnit.DEGREES
            wkText.contains("Foot_US", ignoreCase = true) -> LinearUnit(LinearUnitId.FEET_US)
            wkText.contains("Foot", ignoreCase = true) -> LinearUnit(LinearUnitId.FEET)
            else -> LinearUnit(LinearUnitId.METERS)
        }

    override fun equals(other: Any?): Boolean =
        other is SpatialReference && other.wkid == wkid && (wkid != 0 || other.wkText == wkText)

    override fun hashCode(): Int = if (wkid != 0) wkid else wkText.hashCode()

    override fun toString(): String = if (wkid != 0) "wkid $wkid" else wkText

    companion object {
        @JvmStatic
        fun create(wkid: Int): SpatialReference = SpatialReference(wkid, "")

        @JvmStatic
        fun create(wkText: String): SpatialReference = SpatialReference(0, wkText)

        @JvmStatic
        fun getWgs84(): SpatialReference = create(4326)

        @JvmStatic
        fun getWebMercator(): SpatialReference = create(3857)
    }
}

/** A unit of measure; named apart from kotlin.Unit. */
abstract class MeasureUnit internal constructor(val name: String, val abbreviation: String)

/**
 * Degrees are the only angular unit in this stub, and the constructor is private. The ArcGIS
 * Runtime builds an AngularUnit from an AngularUnitId such as RADIANS.
 */
class AngularUnit private constructor(name: String, abbreviation: String) : MeasureUnit(name, abbreviation) {
    companion object {
        val DEGREES = AngularUnit("Degree", "deg")
    }
}

enum class LinearUnitId(internal val unitName: String, internal val abbreviation: String, internal val meters: Double) {
    CENTIMETERS("Centimeter", "cm", 0.01),
    FEET("Foot", "ft", 0.3048),
    FEET_US("US Survey Foot", "ftUS", 1200.0 / 3937.0),
    INCHES("Inch", "in", 0.0254),
    KILOMETERS("Kilometer", "km", 1000.0),
    METERS("Meter", "m", 1.0),
    MILES("Mile", "mi", 1609.344),
    MILLIMETERS("Millimeter", "mm", 0.001),
    NAUTICAL_MILES("Nautical Mile", "nmi", 1852.0),
    YARDS("Yard", "yd", 0.9144),
}

class LinearUnit(val linearUnitId: LinearUnitId) : MeasureUnit(linearUnitId.unitName, linearUnitId.abbreviation) {
    fun toMeters(value: Double): Double = value * linearUnitId.meters

    fun fromMeters(meters: Double): Double = meters / linearUnitId.meters
}

enum class AreaUnitId(internal val unitName: String, internal val abbreviation: String, internal val squareMeters: Double) {
    ACRES("Acre", "ac", 4046.8564224),
    HECTARES("Hectare", "ha", 10000.0),
    SQUARE_CENTIMETERS("Square Centimeter", "cm²", 0.0001),
    SQUARE_FEET("Square Foot", "ft²", 0.09290304),
    SQUARE_INCHES("Square Inch", "in²", 0.00064516),
    SQUARE_KILOMETERS("Square Kilometer", "km²", 1_000_000.0),
    SQUARE_METERS("Square Meter", "m²", 1.0),
    SQUARE_MILES("Square Mile", "mi²", 2_589_988.110336),
    SQUARE_MILLIMETERS("Square Millimeter", "mm²", 0.000001),
    SQUARE_YARDS("Square Yard", "yd²", 0.83612736),
}

class AreaUnit(val areaUnitId: AreaUnitId) : MeasureUnit(areaUnitId.unitName, areaUnitId.abbreviation) {
    fun toSquareMeters(value: Double): Double = value * areaUnitId.squareMeters

    fun fromSquareMeters(squareMeters: Double): Double = squareMeters / areaUnitId.squareMeters
}

enum class GeodeticCurveType { GEODESIC, LOXODROME, GREAT_ELLIPTIC, NORMAL_SECTION, SHAPE_PRESERVING }

