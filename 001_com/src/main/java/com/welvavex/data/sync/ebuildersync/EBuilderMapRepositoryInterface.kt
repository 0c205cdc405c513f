/*
 * Declares suspending eBuilder map operations: fetching config and data, and saving geometry per
 * internal id.
 */
package com.welvavex.data.sync.ebuildersync

interface EBuilderMapRepositoryInterface {
    suspend fun fetchAndStoreMapConfig()
    suspend fun fetchAndStoreMapData()
    suspend fun saveGeometryData(internalId: Long)
}
