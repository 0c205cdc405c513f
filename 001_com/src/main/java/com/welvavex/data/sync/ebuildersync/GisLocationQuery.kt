/*
 * Requests eb.project GIS locations for an application; gives null when gisApi or gis is null.
 */
package com.welvavex.data.sync.ebuildersync

internal suspend fun EBuilderProjectRepository.fetchGisLocations(applicationId: String) =
    gisApi?.gis?.getLocation(
        itemId = applicationId,
        type = "eb.project"
    )
