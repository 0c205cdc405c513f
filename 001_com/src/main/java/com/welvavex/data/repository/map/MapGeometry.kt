package com.welvavex.data.repository.map

import com.esri.core.geometry.Envelope
import com.esri.core.geometry.Geometry
import com.esri.core.geometry.GeometryEngine
import com.esri.core.geometry.Line
import com.esri.core.geometry.Point
import com.esri.core.geometry.SpatialReference
import com.welvavex.kmp.util.errorLog

/**
 * A geometry together with its spatial reference.
 */
abstract class MapGeometry(geometry: Geometry?, spatialReference: SpatialReference?){

    /**
     * The geometry of this location. May not be null.
     */
    val geometry: Geometry = geometry ?: throw IllegalArgumentException("geometry may not be null")

    /**
     * The spatial reference of [geometry]. May not be null.
     */
    val spatialReference: SpatialReference =
        spatialReference ?: throw IllegalArgumentException("spatialReference may not be null")

    /**
     * A unique identifier for the Java implementation of this object.
     */
    val typeId: String
        get() = "MapGeometry"

    /**
     * A simple description for use in UI elements.
     */
    abstract val displayText: String?

    override fun equals(other: Any?): Boolean {
        // Equality uses only geometry and spatial reference; displayText and any subclass state
        // are ignored.
        if (this === other) return true
        if (other !is MapGeometry) return false

        if (geometry != other.geometry) return false
        if (spatialReference != other.spatialReference) return false

        return true
    }

    override fun hashCode(): Int {
        // The constructor rejects nulls, so these !! never throw; this stays in step with equals.
        var result = geometry!!.hashCode()
        result = 31 * result + spatialReference!!.hashCode()
        return result
    }

    /**
     * Create a useful debug message.
     *
     * @return A debug string describing this object.
     */
    override fun toString(): String {
        // Empty geometries print just "empty", without the spatial reference.
        if (geometry.isEmpty()) return "empty"

        var geometryStr : String? = null
        when (geometry) {
            is Point -> {
                val point = geometry as Point
                geometryStr =
                "[" + point!!.x + ", " + point.y + "]"
            }
            is Line -> {
                val line = geometry as Line
                geometryStr =
                "Line [" + line!!.startX + ", " + line.getStartY() + "] to [" + line.endX + ", " + line.getEndY() + "]"
            }
            is Envelope -> {
                val envelope = geometry as Envelope
                geometryStr =
                "Envelope [" + envelope!!.xMin + ", " + envelope.getYMin() + "] to [" + envelope.xMax + ", " + envelope.getYMax() + "]"
            }
            else -> {
                geometryStr =
                 geometry.type.toString()
            }
        }

        // Example: a point at 1.5, 2 in 4326 gives "[1.5, 2.0] (spatial reference 4326)".
        return "$geometryStr (spatial reference ${spatialReference.id})"
    }

    /**
     * Derive a "centre location" from this `MapGeometry`. For the
     * case where that has already been done, there is no work to do here. If, on the
     * other hand, the current geometry is more elaborate then a point
     * representing the centre of the current location will be returned.
     *
     * @return A "centre location" for this object, or null if no factory is set.
     */
    val centreMapGeometry :MapGeometry?
     get () {
         val geometry : MapGeometry?
         if (this.geometry is Point) {
             geometry =  this
         } else {
             geometry = factory?.create(centre, spatialReference)
         }
        return geometry
     }

    /**
     * Derive a "centre location" from this `MapGeometry`. For the
     * case where that has already been done, there is no work to do here. If, on the
     * other hand, the current geometry is more elaborate then a point
     * representing the centre of its envelope will be returned.
     *
     * @return A "centre location" for this object.
     */
    val centre: Point
        get() {
            val point : Point
            if (geometry is Point) {
                point =  geometry as Point
            } else {
                // A non-point centre is the envelope midpoint, not a centroid: a line from 0,0 to
                // 10,4 gives 5,2.
                val envelope = Envelope()
                geometry.queryEnvelope(envelope)
                point =  envelope.getCenter()
            }
            return point
        }


    fun formatJsonGeometry():  String {
        val isAnyWebMercator = isAnyWebMercator()
        // The Web Mercator ids 102100 and 102113 are written as 3857, so a 102100 geometry reads
        // "3857;" followed by the WKT.
        var value = if (isAnyWebMercator) "3857" else spatialReference.id;
        return value.toString() + ";" + GeometryEngine.geometryToWkt(geometry, wktExportFlags);
    }

    fun formatJsonGeometryWithoutSrid():  String {
        // Without the "id;" prefix this string cannot go back through parseJsonGeometry, which
        // requires a semicolon.
        return GeometryEngine.geometryToWkt(geometry, wktExportFlags);
    }

    private fun isAnyWebMercator() :Boolean{
        val spatialReferenceWkid = spatialReference.id;
        return spatialReferenceWkid == 3857 ||
                spatialReferenceWkid == 102100 ||
                spatialReferenceWkid == 102113;
    }

    // Flags passed to the WKT export
    private val wktExportFlags: Int
        get() {
            val exportFlags = 64
            return exportFlags;
        }

    // Creates MapGeometry instances using the classes of the client implementation.
    interface Factory  {
        fun create(geometry: Geometry?, spatialReference: SpatialReference?):  MapGeometry?
    }
    open fun hasSpatialReference(sr2: SpatialReference?): Boolean {
        // Matches on id alone; a null argument never matches.
        return if (sr2 == null) false else this.spatialReference.id == sr2.id
    }
    companion object {
        private const val serialVersionUID: Long = -1873282826215970052L

        // Set by the platform implementation through setFactory.
       private var factory : Factory? = null

        fun parseJsonGeometry(str : String ):  MapGeometry? {
            // Empty input returns null without logging; every other failure is logged before
            // returning null.
            if (str.isEmpty()) return null
            try {
                // Only the first semicolon splits; everything after it is treated as WKT.
                val splitPoint = str.indexOf(';')
                if (splitPoint < 0) {
                    throw IllegalArgumentException("No semicolon found in '$str'")
                }
                val spatialReferenceStr = str.substring(0, splitPoint)
                val spatialReferenceCode : Int
                try {
                    spatialReferenceCode = Integer.parseInt(spatialReferenceStr)
                } catch (e: NumberFormatException) {
                    throw IllegalArgumentException("Spatial reference '$spatialReferenceStr' is not a number in '$str'")
                }

                val spatialReference = SpatialReference.create(spatialReferenceCode)
                val wktStr = str.substring(splitPoint + 1)
                val geometry = GeometryEngine.geometryFromWkt(wktStr, 0, Geometry.Type.Unknown)
                    ?: throw IllegalArgumentException("Null geometry returned from WKT string '$wktStr' in '$str'")
                // Valid input still gives null when no factory has been set.
                return factory?.create(geometry,spatialReference)
            } catch (e: IllegalArgumentException) {
                // Ignore, but report
                errorLog("Geometry string '$str' is not valid: ${e.message}")
                return null
            }
        }

        fun setFactory(mapGeometryFactory: Factory) {
            // One factory is shared by all callers; each call replaces the previous one.
            this.factory = mapGeometryFactory
        }

        fun create(geometry : Geometry?,spatialReference: SpatialReference?) :  MapGeometry? {
            return factory?.create(geometry,spatialReference)
        }
    }

}
