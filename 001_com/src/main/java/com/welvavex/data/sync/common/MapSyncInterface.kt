/*
 * Declares the platform-specific contract for fetching feature layer tokens and definitions.
 */
package com.welvavex.data.sync.common

expect interface MapSyncInterface {
    suspend fun fetchTokenForEsriFeatureLayers(tempDb: Boolean = false, userId: String)
    suspend fun fetchFeatureLayerDefinitions(tempDb: Boolean, userId: String)
}
