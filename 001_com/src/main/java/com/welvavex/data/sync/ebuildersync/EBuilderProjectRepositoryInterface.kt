/*
 * Declares the four suspend sync operations for e-Builder projects: the project list, project
 * statuses, one project's image and location, and one project's details.
 */
package com.welvavex.data.sync.ebuildersync

interface EBuilderProjectRepositoryInterface {
    suspend fun fetchAndStoreProjects()

    suspend fun fetchAndStoreProjectStatuses()

    suspend fun fetchProjectImageAndLocation(applicationId: String)

    suspend fun fetchProjectDetails(applicationId: String)
}
