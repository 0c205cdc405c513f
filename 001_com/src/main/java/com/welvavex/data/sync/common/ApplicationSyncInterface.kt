/*
 * Declares suspending sync calls for applications, map layers and online base map definitions,
 * each taking a tempDb flag and a user id.
 */
package com.welvavex.data.sync.common

interface ApplicationSyncInterface {
    suspend fun fetchAndStoreApplications(tempDb: Boolean, userId: String)

    suspend fun fetchAndStoreMapLayers(tempDb: Boolean, userId: String)

    suspend fun fetchOnlineBaseMapDefinitions(tempDb: Boolean, userId: String)
}
