// Stand-in for the geometry classes of the esri editor API (com.esrieditorapi), which is not
// served: plain planar geometry values (points, lines, envelopes, multipoints, polylines and
// polygons) that the project keeps in its position metadata.
package com.esrieditorapi

abstract class Geometry {
    enum class Type { Unknown, Point, Line, Envelope, MultiPoint, Polyline, Polygon }

    abstract val type: Type

    abstract fun isEmpty(): Boolean

    /** Writes the bounding box of this geometry into [envelope]; an empty geometry gives an empty envelope. */
    abstract fun queryEnvelope(envelope: Envelope)
}

class Point() : Geometry() {
    var x: Double = Double.NaN
    var y: Double = Double.NaN
    var z: Double = Double.NaN

    constructor(x: Double, y: Double) : this() {
        this.x = x
        this.y = y
    }

    constructor(x: Double, y: Double, z: Double) : this(x, y) {
        this.z = z
    }

    override val type: Type get() = Type.Point

    fun hasZ(): Boolean = !z.isNaN()

    override fun isEmpty(): Boolean = x.isNaN() || y.isNaN()

    override fun queryEnvelope(envelope: Envelope) {
        envelope.setEmpty()
        if (!isEmpty()) envelope.merge(x, y)
    }

    override fun equals(other: Any?): Boolean =
        other is Point && other.x.equals(x) && other.y.equals(y) && other.z.equals(z)

    override fun hashCode(): Int = (x.hashCode() * 31 + y.hashCode()) * 31 + z.hashCode()

    override fun toString(): String = if (hasZ()) "Point($x, $y, $z)" else "Point($x, $y)"
}

class Line() : Geometry() {
    var startX: Double = Double.NaN

    @get:JvmName("startYValue")
    @set:JvmName("setStartYValue")
    var startY: Double = Double.NaN
    var endX: Double = Double.NaN

    @get:JvmName("endYValue")
    @set:JvmName("setEndYValue")
    var endY: Double = Double.NaN

    constructor(startX: Double, startY: Double, endX: Double, endY: Double) : this() {
        this.startX = startX
        this.startY = startY
        this.endX = endX
        this.endY = endY
    }

    fun getStartY(): Double = startY

    fun getEndY(): Double = endY

    override val type: Type get() = Type.Line

    override fun isEmpty(): Boolean = startX.isNaN() || startY.isNaN() || endX.isNaN() || endY.isNaN()

    override fun queryEnvelope(envelope: Envelope) {
        envelope.setEmpty()
        if (!isEmpty()) {
            envelope.merge(startX, startY)
            envelope.merge(endX, endY)
        }
    }

    override fun equals(other: Any?): Boolean = other is Line && other.startX.equals(startX) &&
        other.startY.equals(startY) && other.endX.equals(endX) && other.endY.equals(endY)

    override fun hashCode(): Int = listOf(startX, startY, endX, endY).hashCode()
}

class Envelope() : Geometry() {
    var xMin: Double = Double.NaN

    @get:JvmName("yMinValue")
    @set:JvmName("setYMinValue")
    var yMin: Double = Double.NaN
    var xMax: Double = Double.NaN

    @get:JvmName("yMaxValue")
    @set:JvmName("setYMaxValue")
    var yMax: Double = Double.NaN

    constructor(xMin: Double, yMin: Double, xMax: Double, yMax: Double) : this() {
        setCoords(xMin, yMin, xMax, yMax)
    }

    fun getYMin(): Double = yMin

    fun getYMax(): Double = yMax

    /** Sets the corners, swapping them where min and max are given the wrong way round. */
    fun setCoords(xMin: Double, yMin: Double, xMax: Double, yMax: Double) {
        this.xMin = minOf(xMin, xMax)
        this.xMax = maxOf(xMin, xMax)
        this.yMin = minOf(yMin, yMax)
        this.yMax = maxOf(yMin, yMax)
    }

    fun setEmpty() {
        xMin = Double.NaN
        yMin = Double.NaN
        xMax = Double.NaN
        yMax = Double.NaN
    }

    /** Grows the envelope so it holds the point x, y. */
    fun merge(x: Double, y: Double) {
        if (isEmpty()) {
            setCoords(x, y, x, y)
        } else {
            xMin = minOf(xMin, x)
            yMin = minOf(yMin, y)
            xMax = maxOf(xMax, x)
            yMax = maxOf(yMax, y)
        }
    }

    fun getCenter(): Point = Point((xMin + xMax) / 2.0, (yMin + yMax) / 2.0)

    val width: Double get() = xMax - xMin
    val height: Double get() = yMax - yMin

    override val type: Type get() = Type.Envelope

    override fun isEmpty(): Boolean = xMin.isNaN() || yMin.isNaN() || xMax.isNaN() || yMax.isNaN()

    override fun queryEnvelope(envelope: Envelope) {
        envelope.setEmpty()
        if (!isEmpty()) envelope.setCoords(xMin, yMin, xMax, yMax)
    }

    override fun equals(other: Any?): Boolean = other is Envelope && other.xMin.equals(xMin) &&
        other.yMin.equals(yMin) && other.xMax.equals(xMax) && other.yMax.equals(yMax)

    override fun hashCode(): Int = listOf(xMin, yMin, xMax, yMax).hashCode()
}

/** A geometry made of points, such as a multipoint or the paths of a polyline or polygon. */
abstract class MultiVertexGeometry : Geometry() {
    protected val points: MutableList<Point> = mutableListOf()

    val pointCount: Int get() = points.size

    fun getPoint(index: Int): Point = points[index]

    override fun isEmpty(): Boolean = points.isEmpty()

    override fun queryEnvelope(envelope: Envelope) {
        envelope.setEmpty()
        points.forEach { envelope.merge(it.x, it.y) }
    }

    override fun equals(other: Any?): Boolean =
        other != null && other.javaClass == javaClass && (other as MultiVertexGeometry).points == points

    override fun hashCode(): Int = points.hashCode()
}

class MultiPoint : MultiVertexGeometry() {
    override val type: Type get() = Type.MultiPoint

    fun add(point: Point) {
        points.add(Point(point.x, point.y, point.z))
    }
}

/** Points grouped in paths; a polyline's paths are lines, a polygon's paths are its rings. */
abstract class MultiPath : MultiVertexGeometry() {
    // Index of the first point of each path
    private val pathStarts: MutableList<Int> = mutableListOf()

    val pathCount: Int get() = pathStarts.size

    fun startPath(point: Point) {
        pathStarts.add(points.size)
        points.add(Point(point.x, point.y, point.z))
    }

    fun lineTo(point: Point) {
        if (pathStarts.isEmpty()) {
            startPath(point)
        } else {
            points.add(Point(point.x, point.y, point.z))
        }
    }

    fun getPathStart(pathIndex: Int): Int = pathStarts[pathIndex]

    fun getPathEnd(pathIndex: Int): Int =
        if (pathIndex + 1 < pathStarts.size) pathStarts[pathIndex + 1] else points.size

    fun getPathIndexFromPointIndex(pointIndex: Int): Int {
        if (pointIndex < 0 || pointIndex >= points.size) throw IndexOutOfBoundsException("point index $pointIndex")
        return pathStarts.indexOfLast { it <= pointIndex }
    }

    override fun equals(other: Any?): Boolean =
        super.equals(other) && (other as MultiPath).pathStarts == pathStarts

    override fun hashCode(): Int = super.hashCode() * 31 + pathStarts.hashCode()
}

class Polyline : MultiPath() {
    override val type: Type get() = Type.Polyline
}

class Polygon : MultiPath() {
    override val type: Type get() = Type.Polygon
}

/**
 * A spatial reference given either by its well-known id or, with id 0, by its well-known text.
 */
class SpatialReference private constructor(val id: Int, private val text: String?) {

    fun getID(): Int = id

    fun getText(): String? = text

    override fun equals(other: Any?): Boolean =
        other is SpatialReference && other.id == id && (id != 0 || other.text == text)

    override fun hashCode(): Int = if (id != 0) id else text.hashCode()

    override fun toString(): String = if (id != 0) id.toString() else text ?: ""

    companion object {
        fun create(wkid: Int): SpatialReference = SpatialReference(wkid, null)

        fun create(wktext: String?): SpatialReference = SpatialReference(0, wktext)
    }
}

/** A geometry with the spatial reference it is given in. */
class MapGeometry(var geometry: Geometry?, var spatialReference: SpatialReference?) {
    override fun equals(other: Any?): Boolean =
        other is MapGeometry && other.geometry == geometry && other.spatialReference == spatialReference

    override fun hashCode(): Int = geometry.hashCode() * 31 + spatialReference.hashCode()
}
