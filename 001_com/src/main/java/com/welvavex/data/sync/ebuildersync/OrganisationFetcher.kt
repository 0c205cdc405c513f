/*
 * Returns the stored Organisation, or null, by running queryOrganisation on the repository's
 * globalDataRepository.
 */
package com.welvavex.data.sync.ebuildersync

import tables.Organisation

internal class OrganisationFetcher(
    private val repository: EBuilderProjectRepository,
) {
    suspend operator fun invoke(): Organisation? =
        with(repository.globalDataRepository) {
            queryOrganisation()
        }
}
