/*
 * Contract for reading app chooser entries per user: top-level and child lists, each as a one-shot
 * result or a Flow, plus the count and web map lookups used to build them.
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
}
