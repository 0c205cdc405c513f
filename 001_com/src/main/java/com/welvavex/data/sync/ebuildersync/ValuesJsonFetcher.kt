/*
 * Reads the valuesJson of the stored application with the given id through the repository's config
 * database. It returns null when no such row exists or its valuesJson is null, and
 * fetchProjectImageAndLocation runs it as an async task.
 */
package com.welvavex.data.sync.ebuildersync

import com.welvavex.data.repository.domainitem.ValuesJson

internal class ValuesJsonFetcher(
    private val repository: EBuilderProjectRepository,
    private val applicationId: String,
) {
    suspend operator fun invoke(): ValuesJson? =
        with(repository) {
            configDatabase.applicationQueries
                .getApplicationsById(applicationId)
                .executeAsOneOrNull()
                ?.valuesJson
        }
}
