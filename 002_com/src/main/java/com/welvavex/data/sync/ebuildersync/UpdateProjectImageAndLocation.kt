/*
 * Stores the results of an application's details sync in the local database, then inserts the
 * location attribute definition and returns the result of that insert.
 */
package com.welvavex.data.sync.ebuildersync

import app.cash.sqldelight.db.QueryResult
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.kmp.ebuilder.api.ApiResponse
import com.welvavex.kmp.ebuilder.gis.api.models.Location
import kotlinx.coroutines.Deferred
import kotlinx.datetime.Clock
import tables.forms.AttributeDefinition

suspend fun EBuilderProjectRepository.updateProjectImageAndLocation(
    projectImage: Deferred<ApiResponse<String?>>,
    applicationId: String,
    newValues: ValuesJson,
    locations: List<Location>,
    locationAttributeDefinition: AttributeDefinition
): QueryResult<Long> {
    val applicationQueries = configDatabase.applicationQueries
    // Waits for the concurrently started image download before storing its body as the image name.
    applicationQueries.updateApplicationImage(projectImage.await().body(), applicationId)
    configDatabase.applicationQueries.updateValuesJson(newValues, applicationId)
    // Geometry is supported only when at least one location was passed; an empty list stores
    // false.
    configDatabase.applicationQueries.updateSupportsGeometry(
        supportsGeometry = locations.isNotEmpty(),
        applicationId = applicationId
    )
    configDatabase.applicationQueries.updateSyncStatus(
        syncStatus = "SYNCED",
        applicationId = applicationId,
    )

    // The sync time is stored as ISO-8601 text taken from the system clock.
    configDatabase.applicationQueries.updateLastDetailsSync(
        lastDetailsSync = Clock.System.now().toString(),
        applicationId = applicationId,
    )

    return configDatabase.attributeDefinitionQueries.insertInto(locationAttributeDefinition)
}
