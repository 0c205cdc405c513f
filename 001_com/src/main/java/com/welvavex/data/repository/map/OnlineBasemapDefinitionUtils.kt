/*
 * Extension properties turn an OnlineBaseMapDefinition's stored bounds and spatial reference into
 * Esri geometry objects. fullExtent pairs an Envelope of the four min/max values with
 * spatialReferenceModel. createSpatialReferenceModel applies the same rule to a nullable
 * definition and returns null for null input.
 */
package com.welvavex.data.repository.map

import com.esri.core.geometry.Envelope
import com.esri.core.geometry.Geometry
import com.esri.core.geometry.MapGeometry
import com.esri.core.geometry.SpatialReference
import tables.map.OnlineBaseMapDefinition

val OnlineBaseMapDefinition.fullExtent: MapGeometry
    get() {
        val fullExtentEnvelope = Envelope(
            this.fullextentxmin,
            this.fullextentymin,
            this.fullextentxmax,
            this.fullextentymax
        )
        val sr = this.spatialReferenceModel
        val envelopeWithSpatialReference =
            MapGeometry(fullExtentEnvelope as Geometry, sr)

        return envelopeWithSpatialReference
    }

/**
 * A nonzero numeric ID wins, so 4326 gives create(4326). Only when the ID is 0 is the WKT string
 * used.
 */
val OnlineBaseMapDefinition.spatialReferenceModel: SpatialReference
    get() =
        if (this.spatialreference != 0L) {
            SpatialReference.create(this.spatialreference.toInt())
        } else {
            SpatialReference.create(this.spatialreference_wkt)
        }

fun createSpatialReferenceModel(def: OnlineBaseMapDefinition?): SpatialReference? {
    val sr: SpatialReference? = def?.let {
        if (it.spatialreference != 0L) {
            SpatialReference.create(it.spatialreference.toInt())
        } else {
            SpatialReference.create(it.spatialreference_wkt)
        }
    }
    return sr
}
