/*
 * Declares how the app chooser reads its data: a user's applications as a one-shot list or a Flow,
 * child applications per shortCode, per-application counts and web map config lookups.
 */
package com.welvavex.data.repository.appchooser

import kotlinx.coroutines.flow.Flow
import tables.apps.Application_WebMapConfig

interface AppChooserRepositoryInterface {

    fun getApplicationsListFLow(userId: String): Flow<List<AppListDisplayItem>>

    suspend fun getApplicationsList(userId: String): List<AppListDisplayItem>

    fun getApplicationCountsMap(): Map<String, Int>

    fun findApplicationWebMapConfigForApplicationId(id: String): Application_WebMapConfig?

    fun getChildApplications(userId: String, shortCode: String): List<AppListDisplayItem>

    suspend fun getChildApplicationsFlow(
        userId: String,
        shortCode: String,
        imageDir: String? = null,
    ): Flow<List<AppListDisplayItem>>


    suspend fun getSyncedDomainItemCountForApplicationId(applicationId: String): Flow<Map<String, Int>>

}
