/*
 * Reads an application's stored values JSON from the local database.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.domainitem.ValuesJson

suspend fun EBuilderProjectRepository.fetchApplicationValuesJson(applicationId: String): ValuesJson? {
    // Null when no row has this id or when its valuesJson column is null.
    return configDatabase.applicationQueries.getApplicationsById(applicationId).executeAsOneOrNull()?.valuesJson
}
