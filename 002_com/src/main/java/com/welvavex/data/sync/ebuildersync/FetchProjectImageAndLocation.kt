/*
 * Refreshes a project application's location and image. It returns early for unknown applications,
 * for ones without a form definition and for ones synced within UPDATE_SKIP_PERIOD. Otherwise it
 * fetches the GIS result, the image and the stored values concurrently, and writes the first
 * location into the values under LOCATION. It then finds or creates an attribute display group and
 * a location attribute definition, and stores the image only when its response has a body.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.data.repository.newAttributeDisplayGroup
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun EBuilderProjectRepository.fetchProjectImageAndLocation(applicationId: String) = coroutineScope{
    val application = configDatabase.applicationQueries.getApplicationsById(applicationId)
        .executeAsOneOrNull() ?: return@coroutineScope
    val formDefId = application.formDefinitionId ?: return@coroutineScope

    // Skip the fetch if the details were synced recently
    if (application.lastDetailsSync != null) {
        // For example, a sync five days ago gives about 432000000 ms, which is below 864000000, so
        // the fetch is skipped.
        val diff = Clock.System.now().toEpochMilliseconds() -
                Instant.parse(application.lastDetailsSync!!).toEpochMilliseconds()
        if (diff < UPDATE_SKIP_PERIOD) {
            return@coroutineScope
        }
    }

    val locationDef = async { fetchProjectGisResult(applicationId) }
    val imageDef = async { fetchProjectImage(applicationId) }
    val valuesJsonDef = async { originalValuesJson(applicationId) }

    val locationResponse = locationDef.await()
    // A missing body becomes an empty list, so loc is null and LOCATION is built from a null
    // geometry.
    val location = locationResponse.body() ?: emptyList()
    val valuesJsonOrig = valuesJsonDef.await()
    val loc = location.firstOrNull()
    // If stored values exist but their valuesMap is null, apply is skipped and no LOCATION is
    // added; only a null valuesJsonOrig gets a fresh map.
    val valuesJson = valuesJsonOrig?.run {
        copy(valuesMap = valuesMap?.apply { put("LOCATION", JsonPrimitive(loc?.toGeometry())) })
    } ?: ValuesJson(mutableMapOf("LOCATION" to JsonPrimitive(loc?.toGeometry())))

    val attributeGroup = configDatabase.attributeDisplayGroupQueries.getByFormDefinition(formDefId)
        .executeAsOneOrNull() ?: newAttributeDisplayGroup(
        applicationId = applicationId,
        description = text(SharedRes.strings.dpd_workflow_main_section_attribute_display_group_description),
        ord = 0,
        formDefinitionId = formDefId
    ).also {
        // The group is inserted only when the lookup finds none, so later runs find and reuse it.
        configDatabase.attributeDisplayGroupQueries.insertInto(it)
    }
    val attr = createLocationAttributeDefinition(formDefId, attributeGroup._id)

    // Returning here still leaves the group and location attribute created above.
    if (imageDef.await().body() == null) {
        return@coroutineScope
    }
    async {
        attachAndStoreProjectImage(
            imageDef.await().body()!!,
            applicationId,
            valuesJson,
            location,
            attr
        )
    }.await()
}
