/*
 * Declares map holder operations: reset, switching to a temporary map, and a map-view check.
 */
package com.welvavex.data.repository.map

interface MapHolderInterface {
    fun reset()

    suspend fun setMapToTempInstance()

    fun isMapSetToMapView(): Boolean
}
