package com.welvavex.data.sync.common

/**
 * Map sync operations used by [ApplicationSync].
 */
interface MapSyncInterface {
    /**
     * Fetches the feature layer definitions.
     * @param userId current logged-in user
     */
    suspend fun fetchFeatureLayerDefinitions(tempDb: Boolean, userId: String)

    /**
     * Fetches the tokens for ESRI feature layers.
     * @param userId current logged-in user
     */
    suspend fun fetchTokenForEsriFeatureLayers(tempDb: Boolean = false, userId: String)
}
