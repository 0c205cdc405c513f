// Stand-in for GeometryEngine of the esri editor API (com.esrieditorapi), which is not served:
// writes geometries as well-known text (WKT) and reads them back.
package com.esrieditorapi

object GeometryEngine {

    /**
     * Writes [geometry] as WKT. Envelopes are written as polygons, lines as line strings, and
     * polylines or polygons with several paths as their MULTI forms. [exportFlags] are accepted
     * for the caller's sake; the text is always the plain form.
     */
    @JvmStatic
    fun geometryToWkt(geometry: Geometry, exportFlags: Int): String {
        val hasZ = hasZ(geometry)
        val zTag = if (hasZ) " Z" else ""
        if (geometry.isEmpty()) {
            return when (geometry.type) {
                Geometry.Type.Point -> "POINT EMPTY"
                Geometry.Type.MultiPoint -> "MULTIPOINT EMPTY"
                Geometry.Type.Polygon, Geometry.Type.Envelope -> "POLYGON EMPTY"
                else -> "LINESTRING EMPTY"
            }
        }
        return when (geometry) {
            is Point -> "POINT$zTag (${coord(geometry, hasZ)})"
            is Line -> "LINESTRING (${geometry.startX.fmt()} ${geometry.startY.fmt()}, " +
                "${geometry.endX.fmt()} ${geometry.endY.fmt()})"
            is Envelope -> "POLYGON ((${geometry.xMin.fmt()} ${geometry.yMin.fmt()}, " +
                "${geometry.xMax.fmt()} ${geometry.yMin.fmt()}, ${geometry.xMax.fmt()} ${geometry.yMax.fmt()}, " +
                "${geometry.xMin.fmt()} ${geometry.yMax.fmt()}, ${geometry.xMin.fmt()} ${geometry.yMin.fmt()}))"
            is MultiPoint -> "MULTIPOINT$zTag (" +
                (0 until geometry.pointCount).joinToString(", ") { "(${coord(geometry.getPoint(it), hasZ)})" } + ")"
            is Polyline -> {
                val paths = paths(geometry, hasZ, closeRings = false)
                if (paths.size == 1) "LINESTRING$zTag ${paths[0]}" else "MULTILINESTRING$zTag (${paths.joinToString(", ")})"
            }
            is Polygon -> {
                val rings = paths(geometry, hasZ, closeRings = true)
                "POLYGON$zTag (${rings.joinToString(", ")})"
            }
            else -> throw IllegalArgumentException("Unsupported geometry type ${geometry.type}")
        }
    }

    /**
     * Reads WKT into a geometry. POINT, MULTIPOINT, LINESTRING, MULTILINESTRING, POLYGON and
     * MULTIPOLYGON are read; a text that cannot be read throws IllegalArgumentException.
     * [importFlags] and [type] are accepted for the caller's sake; the type is taken from the text.
     */
    @JvmStatic
    fun geometryFromWkt(wkt: String, importFlags: Int, type: Geometry.Type): Geometry {
        val reader = WktReader(wkt)
        return reader.read()
    }

    private fun hasZ(geometry: Geometry): Boolean = when (geometry) {
        is Point -> geometry.hasZ()
        is MultiVertexGeometry -> geometry.pointCount > 0 && (0 until geometry.pointCount).all { geometry.getPoint(it).hasZ() }
        else -> false
    }

    private fun paths(geometry: MultiPath, hasZ: Boolean, closeRings: Boolean): List<String> =
        (0 until geometry.pathCount).map { pathIndex ->
            val points = (geometry.getPathStart(pathIndex) until geometry.getPathEnd(pathIndex)).map { geometry.getPoint(it) }
            val ring = if (closeRings && points.isNotEmpty() && points.first() != points.last()) points + points.first() else points
            "(" + ring.joinToString(", ") { coord(it, hasZ) } + ")"
        }

    private fun coord(point: Point, hasZ: Boolean): String =
        if (hasZ) "${point.x.fmt()} ${point.y.fmt()} ${point.z.fmt()}" else "${point.x.fmt()} ${point.y.fmt()}"

    // Whole numbers are written without a decimal part, as WKT usually is
    private fun Double.fmt(): String =
        if (this == Math.rint(this) && !isInfinite() && Math.abs(this) < 1e15) toLong().toString() else toString()

    private class WktReader(private val text: String) {
        private var pos = 0

        fun read(): Geometry {
            val tag = word().uppercase()
            var hasZ = false
            var next = peekWord().uppercase()
            if (next == "Z" || next == "ZM" || next == "M") {
                hasZ = next != "M"
                word()
                next = peekWord().uppercase()
            }
            if (next == "EMPTY") {
                word()
                return when (tag) {
                    "POINT" -> Point()
                    "MULTIPOINT" -> MultiPoint()
                    "LINESTRING", "MULTILINESTRING" -> Polyline()
                    "POLYGON", "MULTIPOLYGON" -> Polygon()
                    else -> throw IllegalArgumentException("Unknown WKT type '$tag'")
                }
            }
            val geometry = when (tag) {
                "POINT" -> {
                    expect('(')
                    val point = point(hasZ)
                    expect(')')
                    point
                }
                "MULTIPOINT" -> MultiPoint().also { multiPoint ->
                    expect('(')
                    do {
                        val bracketed = peek() == '('
                        if (bracketed) expect('(')
                        multiPoint.add(point(hasZ))
                        if (bracketed) expect(')')
                    } while (comma())
                    expect(')')
                }
                "LINESTRING" -> Polyline().also { path(it, hasZ) }
                "MULTILINESTRING" -> Polyline().also { polyline ->
                    expect('(')
                    do path(polyline, hasZ) while (comma())
                    expect(')')
                }
                "POLYGON" -> Polygon().also { polygon ->
                    expect('(')
                    do path(polygon, hasZ) while (comma())
                    expect(')')
                }
                "MULTIPOLYGON" -> Polygon().also { polygon ->
                    expect('(')
                    do {
                        expect('(')
                        do path(polygon, hasZ) while (comma())
                        expect(')')
                    } while (comma())
                    expect(')')
                }
                else -> throw IllegalArgumentException("Unknown WKT type '$tag'")
            }
            skipSpaces()
            if (pos < text.length) throw IllegalArgumentException("Unexpected text at $pos in '$text'")
            return geometry
        }

        private fun path(multiPath: MultiPath, hasZ: Boolean) {
            expect('(')
            var first = true
            do {
                val point = point(hasZ)
                if (first) multiPath.startPath(point) else multiPath.lineTo(point)
                first = false
            } while (comma())
            expect(')')
        }

        private fun point(hasZ: Boolean): Point {
            val x = number()
            val y = number()
            skipSpaces()
            // A third number is read as Z, a fourth (M) is skipped
            val z = if (pos < text.length && (text[pos].isDigit() || text[pos] == '-' || text[pos] == '.')) number() else Double.NaN
            skipSpaces()
            if (pos < text.length && (text[pos].isDigit() || text[pos] == '-' || text[pos] == '.')) number()
            return if (z.isNaN()) Point(x, y) else Point(x, y, z)
        }

        private fun number(): Double {
            skipSpaces()
            val start = pos
            while (pos < text.length && (text[pos].isDigit() || text[pos] in "+-.eE")) pos++
            return text.substring(start, pos).toDoubleOrNull()
                ?: throw IllegalArgumentException("Number expected at $start in '$text'")
        }

        private fun word(): String {
            skipSpaces()
            val start = pos
            while (pos < text.length && text[pos].isLetter()) pos++
            return text.substring(start, pos)
        }

        private fun peekWord(): String {
            val saved = pos
            val word = word()
            pos = saved
            return word
        }

        private fun peek(): Char? {
            skipSpaces()
            return if (pos < text.length) text[pos] else null
        }

        private fun comma(): Boolean {
            if (peek() == ',') {
                pos++
                return true
            }
            return false
        }

        private fun expect(c: Char) {
            if (peek() != c) throw IllegalArgumentException("'$c' expected at $pos in '$text'")
            pos++
        }

        private fun skipSpaces() {
            while (pos < text.length && text[pos].isWhitespace()) pos++
        }
    }
}
