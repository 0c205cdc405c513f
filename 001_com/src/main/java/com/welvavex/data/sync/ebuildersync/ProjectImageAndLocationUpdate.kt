/*
 * Writes a project's refreshed details into its application row: image path, values JSON, geometry
 * support, SYNCED status and a details-sync timestamp. Each is a separate query call.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.kmp.ebuilder.gis.api.models.Location
import kotlinx.coroutines.Deferred
import kotlinx.datetime.Clock

internal suspend fun EBuilderProjectRepository.updateProjectImageAndLocation(
    projectImage: Deferred<String?>,
    applicationId: String,
    newValues: ValuesJson,
    projectLocation: List<Location>
) {
    val applicationQueries = configDatabase.applicationQueries
    // Suspends until the image download finishes, and a null result is passed on as the image
    // path.
    val image = projectImage.await()
    applicationQueries.updateApplicationImage(
        imagePath = image,
        applicationId = applicationId,
    )

    configDatabase.applicationQueries.updateValuesJson(
        valuesJson = newValues,
        applicationId = applicationId,
    )

    // An empty location list records that the application has no geometry support.
    configDatabase.applicationQueries.updateSupportsGeometry(
        supportsGeometry = projectLocation.isNotEmpty(),
        applicationId = applicationId
    )

    configDatabase.applicationQueries
        .updateSyncStatus("SYNCED", applicationId)

    configDatabase.applicationQueries
        .updateLastDetailsSync(
            lastDetailsSync = Clock.System.now().toString(),
            applicationId = applicationId
        )
}
