/*
 * Gathers an application's GIS location, project image and stored values, then passes them to
 * updateLocationValues. It stops early if prerequisites are missing or details were synced
 * recently. The first location is written into the values under LOCATION.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.repository.newAttributeDisplayGroup
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonPrimitive

private suspend fun CoroutineScope.fetchProjectImageAndLocation(
    repository: EBuilderProjectRepository,
    applicationId: String,
) {
    // Returns without doing anything when the application row or its form definition id is absent.
    val application = repository.configDatabase.applicationQueries.getApplicationsById(applicationId).executeAsOneOrNull()
        ?: return
    val defId = application.formDefinitionId ?: return
    application.lastDetailsSync?.let {
        // Milliseconds elapsed since the ISO timestamp in lastDetailsSync; with no timestamp,
        // nothing is skipped.
        val duration = Clock.System.now().toEpochMilliseconds() - Instant.parse(it).toEpochMilliseconds()
        // Skip when the details were synced less than 10 days ago
        if (duration < 864000000L) return
    }

    // The three loads run concurrently; the image deferred is handed on to updateLocationValues
    // without being awaited here.
    val gisLocations = async { loadGisLocations(repository, applicationId) }
    val projectImage = async { loadProjectImage(repository, applicationId) }
    val valuesJsonFuture = async { loadValuesJson(repository, applicationId) }
    // A null response body counts as no locations; only the first location is stored.
    val projectLocation = gisLocations.await().body() ?: emptyList()
    val valuesJson = valuesJsonFuture.await()
    val currentValuesJson = valuesJson?.copy(
        valuesJson.valuesMap?.apply {
            put("LOCATION", JsonPrimitive(projectLocation.firstOrNull()?.toGeometry()))
        },
    ) ?: ValuesJson(
        mutableMapOf("LOCATION" to JsonPrimitive(projectLocation.firstOrNull()?.toGeometry())),
    )
    // Reuses the form definition's display group, or creates one with order 0 and inserts it, so
    // its _id exists for the location attribute.
    val displayGroup = repository.configDatabase.attributeDisplayGroupQueries.getByFormDefinition(defId).executeAsOneOrNull()
        ?: newAttributeDisplayGroup(applicationId, text(SharedRes.strings.dpd_workflow_main_section_attribute_display_group_description), 0L, defId).apply {
            repository.configDatabase.attributeDisplayGroupQueries.insertInto(this)
        }
    val locationAttr = repository.createLocationAttributeDefinition(defId, displayGroup._id)

    async {
        updateLocationValues(
            repository,
            projectImage,
            applicationId,
            currentValuesJson,
            projectLocation,
            locationAttr,
        )
    }.await()
}
