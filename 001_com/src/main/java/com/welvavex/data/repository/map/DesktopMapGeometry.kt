/*
 * Extends MapGeometry, which stores com.esri.core geometry, with a lazily converted ArcGIS runtime
 * copy that drives display text, centre and spatial reference matching. The secondary constructors
 * take runtime types and convert them back to core types through EsriWktUtils before reaching the
 * primary constructor, so the base class always holds the core form. The runtime copy is rebuilt
 * on demand from the base class fields whenever it is null.
 */
package com.welvavex.data.repository.map

import com.esri.arcgisruntime.geometry.AreaUnit
import com.esri.arcgisruntime.geometry.AreaUnitId
import com.esri.arcgisruntime.geometry.GeodeticCurveType
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.LinearUnit
import com.esri.arcgisruntime.geometry.LinearUnitId
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.Polygon
import com.esri.arcgisruntime.geometry.Polyline
import com.esri.core.geometry.SpatialReference
import kotlin.jvm.Transient

open class DesktopMapGeometry(
    geometry: com.esri.core.geometry.Geometry?,
    spatialReference: SpatialReference?
) : MapGeometry(geometry, spatialReference) {

    val serialVersionUID = 2583015359805073454L

    /**
     * Marked transient, so Java serialization skips it and it is null after deserialization, which
     * the getter then repairs.
     */
    @Transient
    var nativeGeometry: Geometry? = EsriWktUtils.convert(geometry, spatialReference)
    get() {
        if (field == null) {
            // Rebuilt from the base geometry and spatial reference; if conversion yields null, it
            // is tried again on the next access.
            field = EsriWktUtils.convert(this.geometry, this.spatialReference)
        }
        return field
    }

    /**
     * Converts runtime geometry and spatial reference into the com.esri.core.geometry types the base class
     * holds.
     */
    constructor(geometry: Geometry?, spatialReference: com.esri.arcgisruntime.geometry.SpatialReference?) : this(EsriWktUtils.convert(geometry), EsriWktUtils.convert(spatialReference))

    /**
     * The spatial reference is taken from the runtime geometry itself.
     */
    constructor(geometry: Geometry?) : this(EsriWktUtils.convert(geometry), EsriWktUtils.convert(geometry?.spatialReference))

    open val nativeSpatialReference: com.esri.arcgisruntime.geometry.SpatialReference?
    get() = nativeGeometry?.spatialReference

    override val displayText: String?
    get() {
        val geometry: Geometry? = nativeGeometry

        return when (geometry) {
            is Point -> {
                // Geographic points show latitude first, so x=-0.12, y=51.5 gives [51.5,-0.12];
                // other points show x then y with the unit abbreviation.
                if (nativeSpatialReference?.isGeographic == true) {
                    "[${geometry.y},${geometry.x}]"
                } else {
                    val unit = nativeSpatialReference?.unit
                    "[${geometry.x},${geometry.y}, (${unit?.abbreviation ?: ""})]"
                }
            }
            is Polyline -> {
                // Uses the projected reference's linear unit when it has one, otherwise meters.
                val linearUnit = if (nativeSpatialReference?.isProjected == true) {
                    val unit = nativeSpatialReference?.unit
                    if (unit != null && unit is LinearUnit) {
                        unit
                    } else {
                        LinearUnit(LinearUnitId.METERS)
                    }
                } else {
                    LinearUnit(LinearUnitId.METERS)
                }

                GeometryEngine.lengthGeodetic(geometry, linearUnit, GeodeticCurveType.GEODESIC)
                ""
            }
            is Polygon -> {
                val areaUnit = AreaUnit(AreaUnitId.SQUARE_FEET)
                GeometryEngine.areaGeodetic(geometry, areaUnit, GeodeticCurveType.GEODESIC)
                ""
            }
            else -> null
        }
    }

    open val nativeCentre: Geometry?
    get() {
        val geometry: Geometry? = nativeGeometry

        // A point is its own centre; other shapes use their extent centre, and a null geometry
        // gives null.
        return if (geometry is Point) {
            geometry
        } else {
            geometry?.extent?.center
        }
    }

    override fun hasSpatialReference(other: SpatialReference?): Boolean {
        // True if the base class check matches or the runtime spatial reference equals the
        // converted argument.
        return super.hasSpatialReference(other) || hasSpatialReference(nativeSpatialReference, EsriWktUtils.convert(other))
    }

    private fun hasSpatialReference(sr1: com.esri.arcgisruntime.geometry.SpatialReference?, sr2: com.esri.arcgisruntime.geometry.SpatialReference?): Boolean {
        return sr1 == sr2
    }
}
