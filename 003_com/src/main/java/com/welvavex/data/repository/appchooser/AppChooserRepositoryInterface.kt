/*
 * Defines how the app chooser loads a user's applications, either as a one-time list or as a Flow
 * of lists. It also covers per-application item counts, the child applications under a short code,
 * web map configuration found by application id, and synced domain-item counts for one
 * application.
 */
package com.welvavex.data.repository.appchooser

import kotlinx.coroutines.flow.Flow
import tables.apps.Application_WebMapConfig

interface AppChooserRepositoryInterface {
    suspend fun getApplicationsListFLow(userId: String): Flow<List<AppListDisplayItem>>

    suspend fun getApplicationsList(userId: String): List<AppListDisplayItem>
    suspend fun getApplicationCountsMap(): Map<String, Int>
    suspend fun getApplicationCountsMapFlow(): Flow<Map<String, DomainItemCountsByApplication>>
    fun findApplicationWebMapConfigForApplicationId(id: String): Application_WebMapConfig?
    suspend fun getChildApplications(userId: String, shortCode: String): List<AppListDisplayItem>
    suspend fun getChildApplicationsFlow(
        userId: String,
        shortCode: String,
        imageDir: String? = null
    ): Flow<List<AppListDisplayItem>>

    /**
     * The return type allows null instead of a Flow, so callers must handle both cases.
     */
    suspend fun getSyncedDomainItemCountForApplicationId(applicationId: String): Flow<Map<String, Int>>?
}
